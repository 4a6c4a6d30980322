/*
 * Opens the soft keyboard for an EditText through a lazily created singleton that holds no state.
 */
package com.melvovel.ih5tobapp.util.git.singleton;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {

    private static KeyboardUtils sInstance;

    private KeyboardUtils() {
    }

    public static KeyboardUtils getInstance() {
        if (sInstance == null) {
            synchronized (KeyboardUtils.class) {
                if (sInstance == null) {
                    sInstance = new KeyboardUtils();
                }
            }
        }
        return sInstance;
    }

    /**
     * Focuses the field and opens the soft keyboard for it.
     */
    public void showSoftInput(EditText edit) {
        // The input method only attaches to the focused view, and a view that isn't focusable
        // can't take focus. Both flags are therefore set before requestFocus.
        edit.setFocusable(true);
        edit.setFocusableInTouchMode(true);
        edit.requestFocus();
        InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT is a request the system may ignore, for example while a hardware
            // keyboard is attached.
            imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
