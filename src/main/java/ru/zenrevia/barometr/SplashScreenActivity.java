package ru.zenrevia.barometr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: opens the main screen and closes itself.
 */
public class SplashScreenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, StartActyvity.class));
        // Finishing here keeps Back on the main screen from returning to this empty launcher.
        finish();
    }
}
