package com.galnenia.notch;

import android.view.Window;

/**
 * ノッチ搭載画面の対応メソッド
 */
public interface INotchScreen {
    /**
     * ノッチの有るデバイスかどうか
     *
     * @param window この周りがあるWindowオブジェクト
     * @return ノッチが有るデバイスか無いか
     */
    public boolean hasNotch(Window window);

    /**
     * ノッチのRECTを取得する
     * @param window この周りがあるWindowオブジェクト
     * @return ノッチのRECT
     */
    public int[] getNotchSize(Window window);
    /**
     * ノッチの座標が返却されるよう設定する
     * @param window この周りがあるWindowオブジェクト
     * @param flag ノッチの座標が返却されるようにするか
     */
    public void setCutoutMode(Window window, boolean flag);
    /**
     * センサーやナビ等のUI領域の設定が変更された場合のリスナー設定
     * @param window この周りがあるWindowオブジェクト
     * @param listener 通知コールバック
     */
    public void setWindowInsetsListener(Window window, NotchScreenListener listener);
}
