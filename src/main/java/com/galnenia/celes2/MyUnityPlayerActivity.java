/*
 * Starts the game by making a new MyUnityPlayer, built with this activity, the activity's whole
 * content view.
 */
package com.galnenia.celes2;

import android.app.Activity;
import android.os.Bundle;

/**
 * ゲーム起動Activity（MyUnityPlayerを画面に表示する）
 */
public class MyUnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new MyUnityPlayer(this));
    }
}
