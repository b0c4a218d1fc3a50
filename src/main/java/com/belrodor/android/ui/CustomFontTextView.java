package com.belrodor.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belrodor.android.R;

import java.util.HashMap;

/**
 * TextView in one of the app's fonts in assets/fonts, named by the layout's app:customFont
 * (for example "fontawesome-webfont.ttf" for the icon_* glyphs); DINNextLTPro_Regular.ttf when
 * none is named.
 */
public class CustomFontTextView extends TextView {

    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(typeface(context, attrs));
    }

    /**
     * The font the attributes name, loaded once per font.
     */
    static Typeface typeface(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        String font = a.getString(R.styleable.CustomFont_customFont);
        a.recycle();
        if (font == null) {
            font = "DINNextLTPro_Regular.ttf";
        }
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(font);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
                typefaces.put(font, typeface);
            }
            return typeface;
        }
    }
}
