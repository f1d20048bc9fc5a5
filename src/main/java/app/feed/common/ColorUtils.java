package app.feed.common;

import android.graphics.Color;

/**
 * Colour strings from the theme settings.
 */
public class ColorUtils {

    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /**
     * The text colour that reads best on the given background: white (-1) on dark colours, black
     * on light ones.
     */
    public static int getContrastColor(String background) {
        int c = parseColor(background);
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
