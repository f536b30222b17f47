/*
 * Borderless dialog with an edit field and an OK button that serves as native text input for Unity
 * and reports to a UnityEditTextDialogListener. The constructor builds the views in code,
 * configures the field from the caller's keyboard options and focuses it so the soft keyboard
 * appears. Each edit reports status 0 with the full text. OK, the IME done action and the back key
 * report status 1 with the trimmed text, and back marks it as cancelled. The public setters find
 * the field by its fixed id and act only when it exists.
 */
package com.galnenia.unity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class UnityEditTextDialog extends Dialog implements TextWatcher, View.OnClickListener {

	/**
	 * Fixed ids for the field and the button. findViewById uses them to look the views up later,
	 * and the relative layout uses the button's id to place the field to its left.
	 */
	private static final int VIEW_ID_EDIT_TEXT = 0x3f050001;
	private static final int VIEW_ID_BUTTON = 0x3f050002;
	
	private Context _context = null;
	private UnityEditTextDialogListener _listener = null;
	
	public UnityEditTextDialog(Context context, UnityEditTextDialogListener listener, String text, int inputType, boolean autocorrection, boolean multiline, boolean password, String hint, int characterLimit, boolean hideInput)
	{
		super(context);

		// The context and listener are assigned before the view is built because
		// createSoftInputView and the field's selection callback both use them.
		_context = context;
		_listener = listener;

		setHideInputField(hideInput);

		// Window features must be requested before setContentView, so the no-title request comes
		// first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(createSoftInputView());
		// After the content is set, the window spans the full width at the height of its content
		// and does not dim what lies behind it. On KitKat and later the translucent status and
		// navigation flags are cleared as well.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		EditText editText = findViewById(VIEW_ID_EDIT_TEXT);
		Button button = findViewById(VIEW_ID_BUTTON);
		init(editText, text, inputType, autocorrection, multiline, password, hint, characterLimit);
		button.setOnClickListener(this);

		// When the field gains focus, the window asks for the soft keyboard to stay visible. The
		// requestFocus call below triggers this once the dialog is built.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public final void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		editText.requestFocus();
	}

	/**
	 * With enable set, the gravity and both offsets take fixed values instead of bottom docking.
	 * Otherwise the window sits on the bottom edge with zero offset. The plugin can also call this
	 * after construction.
	 */
	public final void setHideInputField(boolean enable)
	{
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		if (enable)
		{
			params.gravity = Gravity.CLIP_HORIZONTAL;
			params.x = 20000;
			params.y = 20000;
		}
		else
		{
			params.gravity = Gravity.BOTTOM;
			params.x = 0;
			params.y = 0;
		}
		window.setAttributes(params);
	}
	
	private void init(EditText editText, String text, int inputType, boolean autocorrection, boolean multiline, boolean password, String hint, int characterLimit)
	{
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setText(text);
        editText.setHint(hint);
        editText.setHintTextColor(0x61000000);
        editText.setInputType(getInputType(inputType, autocorrection, multiline, password));
        // This call reads back the done action set above, so it adds the no-fullscreen flag
        // without losing that action.
        editText.setImeOptions(editText.getImeOptions() | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        
        {
			// A limit of zero or less leaves the field without a length filter. A limit of 10
			// drops any input past the tenth character.
			if(0 < characterLimit)
			{
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(characterLimit);
				editText.setFilters(FilterArray);
			}
        }

		// The watcher is attached after the initial text is set, so the starting text is not
		// reported as an edit.
		editText.addTextChangedListener(this);

        // Places the caret after the initial text.
        editText.setSelection(editText.getText().length());
		editText.setClickable(true);
	}
	
	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	public final void afterTextChanged(Editable s)
	{
		// Each change reports the whole untrimmed text with status 0 and no cancel flag.
		_listener.onReportSoftInputStr(s.toString(), 0, false);
	}

	// Maps the keyboard type index to an Android input type; number and phone classes ignore the text flags.
	private static int getInputType(int inputType, boolean autocorrection, boolean multiline, boolean password)
	{
		int type = 0;
		type |= (autocorrection ? EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT : EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		type |= (multiline ? EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE : 0);
		type |= (password ? EditorInfo.TYPE_TEXT_VARIATION_PASSWORD : 0);
		
		// Example: index 0 with autocorrection and multiline off gives TYPE_CLASS_TEXT plus
		// TYPE_TEXT_FLAG_NO_SUGGESTIONS. Index 4 gives TYPE_CLASS_NUMBER alone. An index outside 0
		// to 11 returns only the flag bits, with no class.
		if (inputType >= 0 && inputType <= 11)
		{
			final int types[] = {
					InputType.TYPE_CLASS_TEXT,
					InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT,
					InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
					InputType.TYPE_CLASS_NUMBER,
					InputType.TYPE_CLASS_PHONE,
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
					InputType.TYPE_CLASS_TEXT,
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
					InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
			};
			if ((types[inputType] & InputType.TYPE_CLASS_NUMBER) != 0) return types[inputType];
			else return types[inputType] | type;
		}
		else
		  return type;
	}

	/**
	 * Collapses the selection to the start, then reports the text with status 1. The dialog is not
	 * dismissed here; the listener decides that.
	 */
	private void clearEditText(String text,boolean iscancelled)
	{
		EditText editText = findViewById(VIEW_ID_EDIT_TEXT);
		editText.setSelection(0, 0);
		_listener.onReportSoftInputStr(text,1,iscancelled);
	}

	public final void onClick(View v)
	{
		// The OK button finishes input without the cancel flag.
		clearEditText(getContent(),false);
	}

	@Override
	public final void onBackPressed()
	{
		// Super is not called, so back on the dialog does not run the default cancel. It reports
		// the trimmed text as cancelled instead.
		clearEditText(getContent(),true);
	}
		
	protected final View createSoftInputView()
	{
		final RelativeLayout layout =  new RelativeLayout(_context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); 
		layout.setBackgroundColor(Color.WHITE);

		final EditText editText = new EditText(_context){
			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event) {
				// BackKeyを認識できるようにOnKeyPreImeのイベント取得できるようにした
				// このまま無理やりEditTextを消してしまう
				if (keyCode == KeyEvent.KEYCODE_BACK ) { 
					// The trimmed text is still reported, with the cancel flag set. Returning true
					// keeps the key away from the IME.
					clearEditText(getContent(),true);
						return true;
				} else if(keyCode == KeyEvent.KEYCODE_SEARCH ) {
					// SEARCHキーがきたときもそのままEditTextに流さない
					return true;
				} else {
					return super.onKeyPreIme(keyCode, event);
				}
			}

			public void onWindowFocusChanged(boolean hasWindowFocus) {
				super.onWindowFocusChanged(hasWindowFocus);
				if(hasWindowFocus){
					InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is requested again each time the field's window regains focus.
					imm.showSoftInput(this, 0);
				}
			}

			// 選択範囲を通知する
			protected void onSelectionChanged(int selStart, int selEnd ) {
				// Reported as start and length: a selection from 2 to 5 becomes (2, 3).
				_listener.onReportSoftInputSelection(selStart, (selEnd - selStart));
			}
			
		};
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.LEFT_OF, VIEW_ID_BUTTON);
		editText.setLayoutParams(lp);
		{
			editText.setId(VIEW_ID_EDIT_TEXT);
			layout.addView(editText);
		}

		final Button button =  new Button(_context);
		// getIdentifier resolves the platform's own "ok" string resource id, and setText then
		// loads that string.
		button.setText(_context.getResources().getIdentifier("ok", "string", "android"));
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		button.setLayoutParams(lp);
		{
			button.setId(VIEW_ID_BUTTON);
			button.setBackgroundColor(Color.TRANSPARENT);
			layout.addView(button);
		}

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
			{
				// Done ends input the same way as OK. Returning false lets the default editor
				// action handling run as well.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					clearEditText(getContent(),false);
				}
				return false;
			}
		});

		// setPadding takes pixels, so the 16 on each side is not scaled for screen density.
		layout.setPadding(16, 16, 16, 16);

		return layout;
	}

	private String getContent() {
		final EditText editText = findViewById(VIEW_ID_EDIT_TEXT);
		// Null when the field is missing. Otherwise the text with leading and trailing whitespace
		// removed.
		if (null == editText) {
			return null;
		}
		Editable editable = editText.getText();
		return editable.toString().trim();
	}
	
	public final void setSoftInputStr(String text) {
		final EditText editText = findViewById(VIEW_ID_EDIT_TEXT);
		if (null != editText) {
			editText.setText(text);
			// Moves the caret to the end of the new text, which also fires a selection report.
			editText.setSelection(text.length());
		}
	}

	public final void setCharacterLimit(int limit) {
		final EditText editText = findViewById(VIEW_ID_EDIT_TEXT);
		if (null != editText) {
			// Unlike init, a non-positive limit here removes any existing filters, so a limit can
			// be lifted after creation.
			if(0 < limit)
			{
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(limit);
				editText.setFilters(FilterArray);
			}
			else
			{
				InputFilter[] FilterArray = new InputFilter[0];
				editText.setFilters(FilterArray);
			}
		}
	}

	public final void setSelection(int start,int count) {
		final EditText editText = findViewById(VIEW_ID_EDIT_TEXT);
		if (null != editText) {
			Editable editable = editText.getText();
			// Applied only when the range fits. With 5 characters, start 2 and count 3 select 2 to
			// 5, while count 4 is ignored.
			if(editable.length() >= (start + count)){
				editText.setSelection(start, (start + count));
			}
		}
	}
}
