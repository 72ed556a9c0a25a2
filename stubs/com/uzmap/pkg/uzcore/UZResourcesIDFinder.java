package com.uzmap.pkg.uzcore;

import android.content.Context;

/**
 * Stands in for the engine SDK's resource finder: the id of the app's resource of a name and
 * kind, or 0 when there is none.
 */
public class UZResourcesIDFinder {

    static Context context;

    public static int getResLayoutID(String name) {
        return getId(name, "layout");
    }

    public static int getResIdID(String name) {
        return getId(name, "id");
    }

    public static int getResDrawableID(String name) {
        return getId(name, "drawable");
    }

    private static int getId(String name, String kind) {
        return context.getResources().getIdentifier(name, kind, context.getPackageName());
    }
}
