/*
 * Forwards window-inset events of the current Unity activity to a NotchScreenListener and switches
 * cutout mode through NotchScreen. The constructor registers the listener, destroy unregisters it
 * by passing null, and setCutoutMode runs on the UI thread.
 */
package com.galnenia.unity;

import android.view.Window;

import com.galnenia.notch.NotchScreen;
import com.galnenia.notch.NotchScreenListener;
import com.unity3d.player.UnityPlayer;

public class UnityNotchScreenPlugin {

	private NotchScreen _notchScreen = null;

	public UnityNotchScreenPlugin(NotchScreenListener listener) {
		Window w = UnityPlayer.currentActivity.getWindow();

		_notchScreen = new NotchScreen();
		_notchScreen.setWindowInsetsListener(w, listener);
	}

	public void destroy() {
		if (_notchScreen != null) {
			Window w = UnityPlayer.currentActivity.getWindow();

			_notchScreen.setWindowInsetsListener(w, null);
			_notchScreen = null;
		}
	}

	public void setCutoutMode(final boolean cutoutMode) {
        runOnUiThread
                ( new Runnable()
                  {
                      public void run()
                      {
                    	  // The field is read when the runnable runs, so a destroy between posting
                    	  // and running turns it into a no-op.
                    	  NotchScreen notchScreen = _notchScreen;
                    	  if (notchScreen != null) {
                              Window w = UnityPlayer.currentActivity.getWindow();
                              notchScreen.setCutoutMode(w, cutoutMode);
                          }
                      }
                  });
    }

    private void runOnUiThread(Runnable runnable) {
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }
}
