package app.core.common;

import android.graphics.Color;

public class ColorUtils {
    /** The colour with each channel lowered by the given fraction. */
    public static int darken(int color, double fraction) {
        double f = 1 - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * f), (int) (Color.green(color) * f), (int) (Color.blue(color) * f));
    }
}
