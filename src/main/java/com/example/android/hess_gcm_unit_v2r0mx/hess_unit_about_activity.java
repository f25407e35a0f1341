/*
 * Shows a fixed page under a toolbar used as the action bar, whose Up arrow simply closes the
 * screen.
 */
package com.example.android.hess_gcm_unit_v2r0mx;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

/**
 * Screen that tells what the unit is, opened from the main screen's menu.
 */
public class hess_unit_about_activity extends ActionBarActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.hess_unit_about_page);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing returns to whichever screen started this one instead of launching a parent,
        // and returning true tells the framework that Up was handled.
        finish();
        return true;
    }
}
