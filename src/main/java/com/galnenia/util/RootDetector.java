/*
 * Exposes single RootBeer checks as static methods, each building a new RootBeer and returning the
 * result of one check. The checks on installed apps are given the caller's context; the checks on
 * binaries and the su command are given null. Callers combine the results themselves.
 */
package com.galnenia.util;

import android.content.Context;

import com.scottyab.rootbeer.RootBeer;

/**
 * root化判定（RootBeerの各チェックを呼び出す）
 */
public class RootDetector {
    /**
     * root管理アプリがインストールされているか
     */
    public static boolean hasRootApps(Context context) {
        return new RootBeer(context).detectRootManagementApps();
    }

    /**
     * 危険なアプリがインストールされているか
     */
    public static boolean hasDangerousApps(Context context) {
        return new RootBeer(context).detectPotentiallyDangerousApps();
    }

    /**
     * suバイナリが既知のパスにあるか
     */
    public static boolean hasSuBinary() {
        // The file checks read no context.
        return new RootBeer(null).checkForSuBinary();
    }

    /**
     * suコマンドが実行可能か
     */
    public static boolean hasSuExists() {
        // Like the binary checks, this one is given no context.
        return new RootBeer(null).checkSuExists();
    }

    /**
     * magiskバイナリが既知のパスにあるか
     */
    public static boolean hasMagiskBinary() {
        return new RootBeer(null).checkForMagiskBinary();
    }

    /**
     * root隠蔽アプリがインストールされているか
     */
    public static boolean hasRootCloakingApps(Context context) {
        return new RootBeer(context).detectRootCloakingApps();
    }
}
