/*
 * Adds no behaviour to EditText; its only constructor is the one layout inflation calls, so it
 * comes from XML.
 */
package com.mivitra.taxidriver.client.core.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The card holder field of the card form.
 */
public class CardHolderEditText extends EditText {

    public CardHolderEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
