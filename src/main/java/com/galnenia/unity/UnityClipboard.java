/*
 * Copies plain text to and from the Android system clipboard for code running through UnityPlayer,
 * reaching the clipboard service through the current activity. Both methods do their clipboard
 * work on the UI thread: setText posts the write and returns at once, while getText waits for the
 * read to finish.
 */
package com.galnenia.unity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class UnityClipboard {

	public static void setText(final String text)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData.Item item = new ClipData.Item(text);
				String[] mimeType = new String[1];
				mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
				// The clip holds one item, labelled "text_data" and typed as plain text.
				ClipData cd = new ClipData(new ClipDescription("text_data", mimeType), item);
				clipboard.setPrimaryClip(cd);
			}
		});
	}

	public static String getText()
	{
		final Activity activity = UnityPlayer.currentActivity;
		FutureTask<String> task = new FutureTask<>(new Callable<String>() {
			@Override
			public String call() throws Exception {
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData cd = clipboard.getPrimaryClip();
				if (cd != null) {
					// Only the first item of the clip is read.
					return cd.getItemAt(0).getText().toString();
				} else {
					return "";
				}
			}
		});

		activity.runOnUiThread(task);

		try {
			// Blocks the caller until the UI thread has run the task. An exception inside the
			// task, or an interrupt while waiting, ends in the empty string below, the same result
			// as an empty clipboard.
			return task.get();
		} catch (ExecutionException e) {
		} catch (InterruptedException e) {
		}
		return "";
	}
}
