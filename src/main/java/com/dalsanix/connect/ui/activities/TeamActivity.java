/*
 * Shows a static team screen; it only inflates its layout, with no listeners, data loading or
 * navigation of its own.
 */
package com.dalsanix.connect.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.anywhere.link.R;

public class TeamActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team);
    }
}
