/*
 * Draws a CircleView at exactly 100 x 100 pixels into a bitmap under Robolectric's native graphics
 * and reads single pixels to tell which colour each ring segment got: draw lays out and renders,
 * and ringAt turns a clockwise angle into a pixel. The font test checks that both custom-font
 * widgets share one typeface that is not the default.
 */
package com.belrodor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The ring's two scales (widget percentages, calendar day fractions) and the fonts from assets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static Bitmap draw(View view) {
        // EXACTLY specs fix the size at 100 px whatever the view asks for, which the fixed centre
        // (50, 50) in ringAt relies on.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Colour on the middle of the ring, degrees clockwise from the top. */
    private static int ringAt(Bitmap bitmap, double degrees) {
        double a = Math.toRadians(degrees);
        // Screen y grows downward, so the cosine is subtracted: 90 degrees gives pixel (95, 50)
        // and 0 degrees gives (50, 5).
        return bitmap.getPixel((int) Math.round(50 + 45 * Math.sin(a)), (int) Math.round(50 - 45 * Math.cos(a)));
    }

    @Test
    public void twoValuesArePercentagesThreeValuesFractions() {
        float density = activity.getResources().getDisplayMetrics().density;
        CircleView circle = new CircleView(activity, null);
        circle.setLineWidth(10 / density);
        circle.setRingBackgroundColor(Color.GRAY);
        circle.setCircleColor(Color.WHITE);

        circle.setFillColor(Color.RED, Color.BLUE);
        // Two values are percentages: red covers 75%, 0 to 270 degrees, so 90 and 225 are red, and
        // blue takes the last 25%, where 315 lies.
        circle.setPercentage(75, 25);
        Bitmap widget = draw(circle);
        assertEquals(Color.RED, ringAt(widget, 90));
        assertEquals(Color.RED, ringAt(widget, 225));
        assertEquals(Color.BLUE, ringAt(widget, 315));
        assertEquals(Color.WHITE, widget.getPixel(50, 50));

        circle.setFillColor(Color.RED, Color.BLUE, Color.GREEN);
        // Three values are fractions of the full turn: red 0 to 180, blue 180 to 270 and green 270
        // to 315, leaving 315 to 360 grey, hence the check at 337.
        circle.setPercentage(0.5f, 0.25f, 0.125f);
        Bitmap day = draw(circle);
        assertEquals(Color.RED, ringAt(day, 90));
        assertEquals(Color.BLUE, ringAt(day, 225));
        assertEquals(Color.GREEN, ringAt(day, 292));
        assertEquals(Color.GRAY, ringAt(day, 337));
    }

    @Test
    public void fontsLoadFromAssets() {
        Typeface text = new CustomFontTextView(activity, null).getTypeface();
        Typeface button = new CustomFontButton(activity, null).getTypeface();
        assertNotEquals(Typeface.DEFAULT, text);
        assertEquals(text, button);
    }
}
