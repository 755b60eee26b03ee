/*
 * Stand-in for the game engine's activity (the host program, not rebuilt here).
 * It does the host's part and no more: it shows a plain game view, calls the SDK entry points the game
 * calls at start, and forwards activity results, permission results and new intents to them.
 */
package com.epicgames.ue4;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.peldavio.core.GLPlatform;
import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.ScreenRecordAssistant;

public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout game = new FrameLayout(this);
        game.setBackgroundColor(Color.rgb(24, 48, 72));
        setContentView(game);
        GLPlatform.initialize(this);
        ScreenRecordAssistant.initScreenRecord(this, new OnRecordListener() {
            @Override
            public void onRecordStatus(int type, int state, String result) {
                Log.i("GameActivity", "record status " + type + " " + state + " " + result);
            }
        });
    }

    @Override
    protected void onDestroy() {
        GLPlatform.releaseActivity();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ScreenRecordAssistant.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ScreenRecordAssistant.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
