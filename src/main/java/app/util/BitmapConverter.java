/*
 * Renders a BitMatrix into a bitmap pixel by pixel. Set bits take the scheme's foreground color
 * and clear bits take its background. The bitmap uses the scheme's config, and the one-argument
 * form uses the default black-on-white scheme.
 */
package app.util;

import android.graphics.Bitmap;

import com.google.zxing.common.BitMatrix;

/**
 * Convert {@link BitMatrix} to a {@link Bitmap} optionally with custom color scheme.
 */
public class BitmapConverter {

    private static final ColorScheme defaultScheme = new ColorScheme();

    public static Bitmap toBitmap(BitMatrix matrix) {
        return toBitmap(matrix, defaultScheme);
    }

    public static Bitmap toBitmap(BitMatrix matrix, ColorScheme scheme) {
        final int foreground = scheme.getForeground();
        final int background = scheme.getBackground();

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Pixels are stored row by row, so (x, y) sits at y * width + x. With width 21, the point
        // (3, 2) is index 45.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; ++y) {
            int offset = y * width;
            for (int x = 0; x < width; ++x) {
                final int color = matrix.get(x, y) ? foreground : background;
                pixels[offset + x] = color;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, scheme.getConfig());
        // The stride equals width because the rows in the array are packed with no padding.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
