/*
 * Adds no behaviour to EditText and has only the constructor that layout inflation uses, so it is
 * created from XML.
 */
package com.mivitra.taxidriver.client.core.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The card number field of the card form.
 */
public class CardEditText extends EditText {

    public CardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
