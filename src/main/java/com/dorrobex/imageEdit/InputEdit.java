/*
 * An EditText that adds nothing; its Context and AttributeSet constructor lets a layout inflate
 * it.
 */
package com.dorrobex.imageEdit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The edit box of the text input layer.
 */
public class InputEdit extends EditText {

    public InputEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
