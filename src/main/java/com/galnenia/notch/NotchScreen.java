package com.galnenia.notch;

import android.os.Build;
import android.view.Window;

/**
 * ノッチ処理クラス
 */
public class NotchScreen {
    /**
     * ノッチ搭載画面の管理クラス
     */
    private INotchScreen _notchScreen = null;

    /**
     * コンストラクタ
     */
    public NotchScreen() {
        // SDKバージョン別の適するクラスを生成する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Below API 28 this stays null and every method falls back: hasNotch is false, the
            // rect is zeros, and the setters do nothing, so the listener is never called.
            _notchScreen = new GooglePVersionNotchScreen();
        }
    }

    /**
     * ノッチの有るデバイスかどうか
     * @param window この周りがあるWindowオブジェクト
     * @return ノッチが有るデバイスか無いか
     */
    public boolean hasNotch(Window window) {
        if (_notchScreen != null) {
            return _notchScreen.hasNotch(window);
        }
        return false;
    }

    /**
     * ノッチのRECTを取得する
     * @param window この周りがあるWindowオブジェクト
     * @return ノッチのRECT
     */
    public int[] getNotchSize(Window window) {
        if (_notchScreen != null) {
            return _notchScreen.getNotchSize(window);
        }
        // A new four-element array is returned on each call, so a caller may modify it without
        // affecting later results.
        return new int[] { 0,0,0,0 };
    }

    /**
     * ノッチの座標が返却されるよう設定する
     * @param window この周りがあるWindowオブジェクト
     * @param flag ノッチの座標が返却されるようにするか
     */
    public void setCutoutMode(Window window, boolean flag) {
        if (_notchScreen != null) {
            _notchScreen.setCutoutMode(window, flag);
        }
    }
    /**
     * センサーやナビ等のUI領域の設定が変更された場合のリスナー設定
     * @param window この周りがあるWindowオブジェクト
     * @param listener 通知コールバック
     */
    public void setWindowInsetsListener(Window window, NotchScreenListener listener) {
        if (_notchScreen != null) {
            _notchScreen.setWindowInsetsListener(window, listener);
        }
    }
}
