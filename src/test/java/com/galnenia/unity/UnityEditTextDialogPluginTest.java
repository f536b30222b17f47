package com.galnenia.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.InputFilter;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.galnenia.celes2.MyUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives UnityEditTextDialogPlugin, a text-input dialog whose status and text a script reads back
 * by polling. setUp shows the dialog, runs the main looper so the show completes, and finds the
 * dialog and its EditText. Each test ends the dialog by OK, the done action, back, cancel or
 * pause, or changes its settings, and checks the status, the text and whether the dialog still
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityEditTextDialogPluginTest {
    /**
     * The status codes getKeyboardStatus returns: shown, ended by OK or done, canceled by back or
     * pause, and lost focus after the dialog is canceled.
     */
    private static final int VISIBLE = 0, DONE = 1, CANCELED = 2, LOSTFOCUS = 3;

    private final UnityEditTextDialogPlugin plugin = new UnityEditTextDialogPlugin();
    private Dialog dialog;
    private EditText editText;

    @Before
    public void setUp() {
        Robolectric.setupActivity(MyUnityPlayerActivity.class);
        plugin.show("name", 0, false, false, false, "hint", 0, false);
        // The dialog only appears after the main looper runs, so getLatestDialog must be called
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        // 0x3f050001 is the id the tests use for the text field and 0x3f050002 the one they use
        // for the OK button.
        editText = dialog.findViewById(0x3f050001);
    }

    @Test
    public void okEndsWithTheTrimmedText() {
        assertEquals(VISIBLE, plugin.getKeyboardStatus());
        editText.setText("  Celes  ");
        // While the dialog is open getText returns the raw text, spaces included; trimming happens
        // only when it ends by OK or done.
        assertEquals("  Celes  ", plugin.getText());
        // Clicking OK ends the dialog with DONE and leaves the trimmed text, "  Celes  " becoming
        // "Celes".
        dialog.findViewById(0x3f050002).performClick();
        assertEquals(DONE, plugin.getKeyboardStatus());
        assertEquals("Celes", plugin.getText());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void doneActionEndsLikeOk() {
        editText.setText("x ");
        // The IME done action ends the dialog the same way as OK, "x " becoming "x".
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(DONE, plugin.getKeyboardStatus());
        assertEquals("x", plugin.getText());
    }

    @Test
    public void backCancelsAndKeepsTheText() {
        editText.setText("typed");
        // Back ends the dialog as canceled and keeps what was typed.
        dialog.onBackPressed();
        assertEquals(CANCELED, plugin.getKeyboardStatus());
        assertEquals("typed", plugin.getText());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancellingTheDialogLosesFocus() {
        // Cancelling the dialog differs from back: once the looper runs, the status is lost focus
        // rather than canceled.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LOSTFOCUS, plugin.getKeyboardStatus());
    }

    @Test
    public void pauseCancels() {
        // Pausing closes the dialog as canceled at once, with no looper step needed.
        plugin.onPause();
        assertEquals(CANCELED, plugin.getKeyboardStatus());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settersReachTheDialog() {
        plugin.setText("abcd");
        plugin.setSelection(1, 2);
        assertArrayEquals(new int[] { 1, 2 }, plugin.getSelection());
        plugin.setSelection(2, 3);
        plugin.setCharacterLimit(3);
        plugin.setInputHidden(true);
        // A length filter set later does not shorten text already present, so "abcd" keeps four
        // characters under a limit of 3.
        assertEquals("abcd", editText.getText().toString());
        assertEquals(1, editText.getSelectionStart());
        assertEquals(3, editText.getSelectionEnd());
        assertEquals(3, ((InputFilter.LengthFilter) editText.getFilters()[0]).getMax());
        // Hidden input leaves the dialog showing but places its window at x 20000, well beyond a
        // screen's width.
        assertEquals(20000, dialog.getWindow().getAttributes().x);
        assertTrue(dialog.isShowing());
    }
}
