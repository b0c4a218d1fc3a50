package com.belrodor.android.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Keeps an amount field to a money value: an optional leading minus, digits, one point and at most
 * two decimals. Grouping commas before the point pass, since the adapters fill these fields from a
 * US formatter ("1,234.50") and strip the commas when they read them. "-" and "." alone pass while
 * typing. Of inserted text that doesn't fit, the longest start that fits is kept, so "12.345"
 * becomes "12.34".
 */
public class MoneyValueFilter implements InputFilter {

    private static final Pattern MONEY = Pattern.compile("-?[0-9,]*(\\.[0-9]{0,2})?");

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String before = dest.subSequence(0, dstart).toString();
        String after = dest.subSequence(dend, dest.length()).toString();
        for (int i = end; i > start; i--) {
            if (MONEY.matcher(before + source.subSequence(start, i) + after).matches()) {
                return i == end ? null : source.subSequence(start, i);
            }
        }
        return start == end ? null : "";
    }
}
