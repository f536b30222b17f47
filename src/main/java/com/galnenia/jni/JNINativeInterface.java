/*
 * Exposes native methods that return a direct buffer's address and capacity, after trying once,
 * during class initialisation, to load the celes2util library.
 */
package com.galnenia.jni;

import java.nio.Buffer;

public class JNINativeInterface {

    static {
        loadLibrary("celes2util");
    }

    private static boolean loadLibrary(String libName) {
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static native long getDirectBufferAddress(Buffer buffer);
    public static native long getDirectBufferCapacity(Buffer buffer);
}
