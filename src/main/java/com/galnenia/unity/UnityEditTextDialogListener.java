/*
 * Callbacks through which the edit dialog reports text, status and selection.
 */
package com.galnenia.unity;

public interface UnityEditTextDialogListener
{
	public void onReportSoftInputStr(String content,int status,boolean iscancelled);

	public void onReportSoftInputSelection(int start,int count);
}
