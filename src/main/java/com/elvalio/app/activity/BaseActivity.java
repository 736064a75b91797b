package com.elvalio.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elvalio.app.app.FDTheme;

/**
 * Base of the app's support-library screens. The light or dark style chosen in the settings is
 * applied before the window is built, so getSupportActionBar() returns the style's action bar and
 * FDTheme's colour lookups match the screen. Screens that need another style (MainActivity,
 * WorkoutActivity) set it again after this onCreate and before setContentView.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(FDTheme.getCurrentTheme());
        super.onCreate(savedInstanceState);
    }

}
