/*
 * Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which no registry serves.
 * It holds only what this project uses: the current activity and the call-state listener that
 * the engine registers. It renders nothing; the build and the tests compile it, the jar leaves
 * it out, and the game's Unity build supplies the real class.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        addPhoneCallListener();
    }

    protected void addPhoneCallListener() {
        TelephonyManager telephony = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The engine mutes its sound while a call is active; this stand-in has no sound to mute.
        telephony.listen(new PhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
    }
}
