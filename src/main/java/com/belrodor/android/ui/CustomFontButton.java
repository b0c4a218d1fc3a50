package com.belrodor.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button in one of the app's fonts, chosen as for CustomFontTextView.
 */
public class CustomFontButton extends Button {

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(CustomFontTextView.typeface(context, attrs));
    }
}
