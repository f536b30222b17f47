/*
 * Facade Unity calls to open, update and close one UnityEditTextDialog at a time, and the dialog's
 * listener. Calls that touch the dialog are posted to the UI thread. Text, selection and status
 * are kept in fields that the getters return at once, so the caller polls them rather than getting
 * callbacks. Status starts as visible and moves to done, canceled or lost focus as reports arrive.
 */
package com.galnenia.unity;

import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

public class UnityEditTextDialogPlugin implements UnityEditTextDialogListener {

	public UnityEditTextDialogPlugin() {
	}

	public void show(final String text, final int inputType, final boolean autocorrection, final boolean multiline, final boolean password, final String hint, final int characterLimit, final boolean hideInput)
	{
		// State is reset on the caller's thread before the dialog exists, so getKeyboardStatus
		// reports visible at once. A null text keeps the previously stored text.
		_status = STATUS_VISIBLE;
		if(null != text){ _text = text; }
		_selectionStart = 0;
		_selectionCount = 0;

		runOnUiThread(new Runnable() {
			public final void run() {
				// Any dialog still open is dismissed first, so only one is shown at a time.
				if(null != _editTextDialog){ _editTextDialog.dismiss(); }
				_editTextDialog = new UnityEditTextDialog(UnityPlayer.currentActivity, UnityEditTextDialogPlugin.this, text, inputType, autocorrection, multiline, password, hint, characterLimit, hideInput);
				_editTextDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

					public final void onCancel(DialogInterface dialog) {
						// Lost focus is set before the report, so the done check in
						// onReportSoftInputStr leaves it unchanged while still hiding the dialog.
						_status = STATUS_LOSTFOCUS;
						onReportSoftInputStr(null, STATUS_DONE,false);
					}
				});
				_editTextDialog.show();
			}
		});
	}

	public void hide()
	{
		runOnUiThread(new Runnable() {
			public final void run() {
				if(null != _editTextDialog)
				{
					_editTextDialog.dismiss();
					// With the reference cleared, the setters below do nothing until the next
					// show.
					_editTextDialog = null;
				}
			}
		});
	}

	public void setText(final String text)
	{
		// Stored even when no dialog is open. Updating the dialog fires afterTextChanged, which
		// stores the same text again.
		if(null != text){ _text = text; }
		runOnUiThread(new Runnable() {
			public final void run() {
				if(null != _editTextDialog && null != text)
				{
					_editTextDialog.setSoftInputStr(text);
				}
			}
		});
	}
	
	public String getText()
	{
		return _text;
	}

	public void setCharacterLimit(final int limit)
	{
		runOnUiThread(new Runnable() {
			public final void run() {
				if(null != _editTextDialog)
				{
					_editTextDialog.setCharacterLimit(limit);
				}
			}
		});
	}

	public void setInputHidden(final boolean hideInput)
	{
		runOnUiThread(new Runnable() {
			public final void run() {
				if(null != _editTextDialog)
				{
					_editTextDialog.setHideInputField(hideInput);
				}
			}
		});
	}

	public void setSelection(final int start,final int count)
	{
		_selectionStart = start;
		_selectionCount = count;

		runOnUiThread(new Runnable() {
			public final void run() {
				if(null != _editTextDialog)
				{
					_editTextDialog.setSelection(start,count);
				}
			}
		});
	}
	
	public int[] getSelection()
	{
		int[] selection = new int[2];
		selection[0] = _selectionStart;
		selection[1] = _selectionCount;

		return selection;
	}

	public int getKeyboardStatus()
	{
		return _status;
	}

	public void onPause()
	{
		// Counts as a cancelled finish: it hides the dialog and sets canceled, keeping the stored
		// text.
		onReportSoftInputStr(null, STATUS_DONE, true);
	}

	private static final int STATUS_VISIBLE = 0;
	private static final int STATUS_DONE = 1;
	private static final int STATUS_CANCELED = 2;
	private static final int STATUS_LOSTFOCUS = 3;

	/**
	 * Trace: the OK report (text, 1, false) hides the dialog, stores the text and moves visible to
	 * done. The back report (text, 1, true) hides the dialog, sets canceled and keeps the old
	 * text. An edit report (text, 0, false) only stores the text.
	 */
	public void onReportSoftInputStr(String str, int status,boolean cancel)
	{
		if(STATUS_DONE == status) { hide(); }
		if(cancel) { _status = STATUS_CANCELED; }
		else if(null != str){ _text = str; }
		if(STATUS_DONE == status && STATUS_VISIBLE == _status) { _status = STATUS_DONE; }
	}

	public void onReportSoftInputSelection(final int start,final int count)
	{
		_selectionStart = start;
		_selectionCount = count;
	}

	private void runOnUiThread(Runnable action)
	{
		UnityPlayer.currentActivity.runOnUiThread(action);
	}

	private UnityEditTextDialog _editTextDialog = null;
	private int		_status = STATUS_VISIBLE;
	private String	_text = "";
	private int		_selectionStart = 0;
	private int		_selectionCount = 0;
}
