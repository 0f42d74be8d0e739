/*
 * Keeps the running activity in a static field so that other code can reach a Context through
 * getInstance(), shows the game layout, and on destroy stops the shared sound manager and drops
 * it.
 */
package com.ralledex.armyvszombies;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity. It shows GameScreen and is the Context that SoundManager and the saved
 * progress use through getInstance().
 */
public class MainActivity extends Activity {
    private static MainActivity instance = null;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set before setContentView, so code that runs while the layout is inflated can
        // already find this activity.
        instance = this;
        setContentView(R.layout.activity_main);
    }

    /**
     * Stops the music and releases the sound players, so that the next launch loads new ones.
     */
    @Override
    protected void onDestroy() {
        if (SoundManager.instance != null) {
            SoundManager.instance.stopBGM();
            SoundManager.instance.stop(true);
            SoundManager.instance = null;
        }
        super.onDestroy();
    }
}
