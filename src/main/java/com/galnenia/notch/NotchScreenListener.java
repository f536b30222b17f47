package com.galnenia.notch;

/**
 * ノッチ搭載画面に対する処理が実行された通知を受け取るリスナー
 */
public interface NotchScreenListener {
    /**
     * Insets 領域変動通知が呼び出される
     *
     * @param left    左のPadding
     * @param top    上のPadding
     * @param right  右のPadding
     * @param bottom 下のPadding
     */
    void onApplyWindowInsets(int left, int top, int right, int bottom);
}
