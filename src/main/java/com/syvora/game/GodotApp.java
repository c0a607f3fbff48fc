/*
 * Starts the keep-alive service each time the activity leaves the screen and stops it each time
 * the activity becomes visible, so the service runs only while the game is hidden.
 */
package com.syvora.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * Stand-in for the Godot engine's activity, which is not rebuilt here: it only keeps
 * L2KeepAliveService running while the game is in the background.
 */
public class GodotApp extends Activity {
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including the first, when no service is running yet.
        stopService(new Intent(this, L2KeepAliveService.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
        Intent keepAlive = new Intent(this, L2KeepAliveService.class);
        // From API 26 a background start must go through startForegroundService, which obliges the
        // service to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(keepAlive);
        } else {
            startService(keepAlive);
        }
    }
}
