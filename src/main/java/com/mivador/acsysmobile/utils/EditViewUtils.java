package com.mivador.acsysmobile.utils;

import android.graphics.Typeface;
import android.widget.EditText;

/**
 * EditText helpers.
 */
public class EditViewUtils {

    /**
     * A password-type field shows its hint in a monospace face; this keeps the normal face.
     */
    public static void changePasswordHintStyle(EditText editText) {
        editText.setTypeface(Typeface.DEFAULT);
    }
}
