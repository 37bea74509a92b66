/*
 * Holds the foreground and background ARGB colors used for bitmap rendering, black on white by
 * default, and names the bitmap config to create.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ColorScheme {

    private final int foreground;

    private final int background;

    public ColorScheme() {
        this(Color.BLACK, Color.WHITE);
    }

    public ColorScheme(int foreground, int background) {
        this.foreground = foreground;
        this.background = background;
    }

    /**
     * Package-private and overridable. ARGB_8888 keeps each color's alpha channel.
     */
    Bitmap.Config getConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    public int getBackground() {
        return this.background;
    }

    public int getForeground() {
        return this.foreground;
    }
}
