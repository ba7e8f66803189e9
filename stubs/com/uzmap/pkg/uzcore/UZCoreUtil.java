/*
 * Stand-in for the APICloud engine (the host program, not to be had here): its unit helper.
 */
package com.uzmap.pkg.uzcore;

import android.content.res.Resources;

public class UZCoreUtil {

    public static int pixToDip(int pix) {
        return Math.round(pix / Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dipToPix(int dip) {
        return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
    }
}
