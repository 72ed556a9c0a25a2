package com.uzmap.pkg.uzkit;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stands in for the engine SDK's utilities: dip to pixels, CSS colours and local images.
 */
public class UZUtility {

    public static int dipToPix(int dip) {
        return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Reads #rgb, #rrggbb, rgb(r,g,b) and rgba(r,g,b,a) with a from 0 to 1, into ARGB.
     */
    public static int parseCssColor(String css) {
        String color = css.trim();
        if (color.startsWith("rgb")) {
            String[] parts = color.substring(color.indexOf('(') + 1, color.indexOf(')')).split(",");
            int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
            return Color.argb(alpha, Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
        }
        if (color.length() == 4) {
            color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2)
                    + color.charAt(3) + color.charAt(3);
        }
        return Color.parseColor(color);
    }

    /**
     * The decoded image file at path, or null when it can't be read.
     */
    public static Bitmap getLocalImage(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
