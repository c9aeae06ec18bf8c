/*
 * Adds no behaviour to EditText and keeps only the constructor used when a layout inflates it, so
 * it is declared in XML.
 */
package com.mivitra.taxidriver.client.core.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The expiry (month and year) field of the card form.
 */
public class MonthYearEditText extends EditText {

    public MonthYearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
