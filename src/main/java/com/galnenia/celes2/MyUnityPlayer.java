/*
 * Extends the Unity player so that on Android 12 (API S) and later the phone-call listener is
 * never registered, while older versions keep the base registration.
 */
package com.galnenia.celes2;

import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

/**
 * Unityのプレイヤークラス拡張
 */
public class MyUnityPlayer extends UnityPlayer {

    public MyUnityPlayer(Context context) {
        super(context);
    }

    @Override
    protected void addPhoneCallListener() {
        // Android12以上の場合は電話待ち受けを登録しない
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return;
        }
        // 既存の電話待ち受けを実行する
        super.addPhoneCallListener();
    }
}
