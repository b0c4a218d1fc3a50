package com.belrodor.android.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a minutes field to a whole number from 0 to 59. Input that would make the field anything
 * else is refused.
 */
public class MinutesInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return HoursInputFilter.inRange(source, start, end, dest, dstart, dend, 59) ? null : "";
    }
}
