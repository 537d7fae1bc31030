/*
 * Turns text and images into one-bit printer bytes. renderText draws text into a bitmap 384 dots
 * wide, and binarizeImage can reduce any bitmap to black and white. The pack methods then read
 * dark dots into rows (bitmapToImageBytes, bitmapToLogoBytes) or into columns of 8-row bands
 * (bitmapToUnicodeLogoBytes). Every pack method decides dark with isDark's fixed mid-grey cut, so
 * binarizeImage's threshold and dithering count only when it runs before packing.
 */
package com.bluetooth.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Turns text and image files into the one-bit dot rows that the printer takes.
 */
final class NgxImageFactory {
    // printImage sends 48 bytes a row: 384 dots
    private static final int PRINT_WIDTH = 48 * 8;

    private NgxImageFactory() {
    }

    /**
     * Draws the text on white, as wide as the paper and as tall as the laid-out text.
     */
    static Bitmap renderText(String text, Layout.Alignment alignment, TextPaint textPaint) {
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, PRINT_WIDTH)
                .setAlignment(alignment).build();
        // createBitmap rejects a height of 0, so an empty layout still yields one white row.
        Bitmap image = Bitmap.createBitmap(PRINT_WIDTH, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        // A new bitmap is all transparent zeros, which isDark would read as black.
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);
        return image;
    }

    /**
     * @return 48 bytes a row, rows top to bottom, the leftmost dot in the high bit, a dark dot set
     */
    static byte[] bitmapToImageBytes(Bitmap image) {
        return packRows(image, 48);
    }

    /**
     * @return the image file at that path, decoded, or null when it cannot be read
     */
    static Bitmap loadLogo(String imageFile) {
        return BitmapFactory.decodeFile(imageFile);
    }

    /**
     * Makes a black and white copy of the image: a dot darker than the threshold (0 means the middle
     * grey) turns black. Dithering spreads each dot's error onto its neighbours (Floyd-Steinberg).
     */
    static Bitmap binarizeImage(Bitmap image, boolean bInvertColors, boolean bDither, int threshold) {
        // Only 0 maps to the default; any other value is used as given.
        if (threshold == 0) threshold = 128;
        int width = image.getWidth(), height = image.getHeight();
        int[] grey = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = image.getPixel(x, y);
                // Weighted grey from 0 to 255: pure red gives 255*299/1000 = 76, below 128, so it
                // turns black.
                grey[y * width + x] = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int old = grey[y * width + x];
                boolean black = old < threshold;
                if (bDither) {
                    // Grey 100 turns black with error 100: 43 goes right, 18 down-left, 31 down
                    // and 6 down-right; integer division drops 2.
                    int error = old - (black ? 0 : 255);
                    spread(grey, width, height, x + 1, y, error * 7 / 16);
                    spread(grey, width, height, x - 1, y + 1, error * 3 / 16);
                    spread(grey, width, height, x, y + 1, error * 5 / 16);
                    spread(grey, width, height, x + 1, y + 1, error / 16);
                }
                // The black or white choice is made before inverting, so dithering is the same
                // either way.
                result.setPixel(x, y, black != bInvertColors ? Color.BLACK : Color.WHITE);
            }
        }
        return result;
    }

    private static void spread(int[] grey, int width, int height, int x, int y, int error) {
        // Targets lie on this row or the next, so y never needs a lower bound.
        if (x >= 0 && x < width && y < height) grey[y * width + x] += error;
    }

    /**
     * @return width/8 bytes a row, rows top to bottom, the leftmost dot in the high bit
     */
    static byte[] bitmapToLogoBytes(Bitmap image) {
        // Width 100 gives 12 bytes a row, which is 96 dots; the last 4 columns are dropped.
        return packRows(image, image.getWidth() / 8);
    }

    /**
     * rowBytes bytes a row, rows top to bottom, the leftmost dot in the high bit, a dark dot set;
     * dots past the image's width stay clear.
     */
    private static byte[] packRows(Bitmap image, int rowBytes) {
        // Cuts a wider image at the right edge: for bitmapToImageBytes, dots past 384 are lost.
        int width = Math.min(image.getWidth(), rowBytes * 8);
        byte[] bytes = new byte[rowBytes * image.getHeight()];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < width; x++) {
                // Dot x = 10 sets 0x20 (0x80 >> 2) in byte 1 of its row.
                if (isDark(image.getPixel(x, y))) bytes[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return bytes;
    }

    /**
     * @return the dots column by column: for each column one byte for each band of 8 rows, the top
     *         dot in the high bit
     */
    static byte[] bitmapToUnicodeLogoBytes(Bitmap image) {
        // Rows past the last full band are dropped: height 20 gives 2 bands, covering rows 0 to
        // 15.
        int bands = image.getHeight() / 8;
        byte[] bytes = new byte[image.getWidth() * bands];
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < bands * 8; y++) {
                // With 2 bands, dot (3, 9) sets 0x40 in byte 3*2 + 9/8 = 7.
                if (isDark(image.getPixel(x, y))) bytes[x * bands + y / 8] |= (byte) (0x80 >> (y % 8));
            }
        }
        return bytes;
    }

    private static boolean isDark(int pixel) {
        // True when the average channel is below 128; alpha is ignored, so a transparent dot
        // counts as dark.
        return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 128;
    }
}
