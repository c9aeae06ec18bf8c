/*
 * Adds nothing to EditText and only has the inflation constructor, so it is created from a layout.
 */
package com.mivitra.taxidriver.client.core.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The CVV field of the card form.
 */
public class CvvEditText extends EditText {

    public CvvEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
