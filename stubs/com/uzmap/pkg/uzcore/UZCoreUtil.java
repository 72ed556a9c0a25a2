package com.uzmap.pkg.uzcore;

import android.content.res.Resources;

/**
 * Stands in for the engine SDK's core utilities: the display's pixels back to dip.
 */
public class UZCoreUtil {

    public static int pixToDip(int pix) {
        return Math.round(pix / Resources.getSystem().getDisplayMetrics().density);
    }
}
