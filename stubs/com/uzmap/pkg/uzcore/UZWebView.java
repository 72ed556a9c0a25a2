package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Stands in for the engine SDK's page view, which no registry serves: the page that a module is
 * created for. Modules insert their views into it.
 */
public class UZWebView extends RelativeLayout {

    public UZWebView(Context context) {
        super(context);
        UZResourcesIDFinder.context = context.getApplicationContext();
    }
}
