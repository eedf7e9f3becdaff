package app.core.util;

import android.graphics.Color;

/** Colour strings of the theme ("#RRGGBB") to colour ints. */
public class ColorParser {
    /** The colour of the string; white when it is missing or not a colour. */
    public static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException ex) {
            return Color.WHITE;
        }
    }

    /** The readable foreground on the given background: white on dark colours, black on light ones. */
    public static int getForegroundColor(String bgColor) {
        int c = parseColor(bgColor);
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
