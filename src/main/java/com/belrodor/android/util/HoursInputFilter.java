package com.belrodor.android.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps an hours field to a whole number from 0 to 24. Input that would make the field anything
 * else is refused.
 */
public class HoursInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return inRange(source, start, end, dest, dstart, dend, 24) ? null : "";
    }

    /**
     * True when the field's text after the change is empty or one or two digits no greater than max.
     */
    static boolean inRange(CharSequence source, int start, int end, Spanned dest, int dstart, int dend, int max) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        return result.isEmpty() || (result.matches("\\d{1,2}") && Integer.parseInt(result) <= max);
    }
}
