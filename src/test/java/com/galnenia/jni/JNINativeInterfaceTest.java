package com.galnenia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Checks the native helpers on a 64-byte direct buffer: its address must be nonzero and its
 * reported capacity exactly 64.
 */
public class JNINativeInterfaceTest {
    @Test
    public void directBufferAddressAndCapacity() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(64);
        assertNotEquals(0, JNINativeInterface.getDirectBufferAddress(buffer));
        assertEquals(64, JNINativeInterface.getDirectBufferCapacity(buffer));
    }
}
