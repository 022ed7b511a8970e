/*
 * Shows the home screen by inflating its layout when created, with no state or logic of its own.
 */
package com.dalsanix.connect.mvp.home;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.anywhere.link.R;

public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }

}
