package com.belvedex.keyboard.app;

import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/** Counts the input-method pickers that the app asks the system for. */
@Implements(InputMethodManager.class)
public class PickerShadow extends ShadowInputMethodManager {
    static int shown;

    @Implementation
    protected void showInputMethodPicker() {
        shown++;
    }
}
