package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzkit.UZUtility;

/**
 * Stands in for the engine SDK's module base class. The engine creates a module for a page and
 * calls its jsmethod_ methods.
 */
public class UZModule {

    protected Context mContext;
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
        mContext = webView.getContext();
    }

    /**
     * Adds the view to the page. The params' size and left and top margins are in the page's
     * dip, as the script gives them. The stand-in has one page, which every fixedOn names, and
     * nothing scrolls, so fixed changes nothing.
     */
    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams lp, String fixedOn, boolean fixed) {
        lp.width = UZUtility.dipToPix(lp.width);
        lp.height = UZUtility.dipToPix(lp.height);
        lp.leftMargin = UZUtility.dipToPix(lp.leftMargin);
        lp.topMargin = UZUtility.dipToPix(lp.topMargin);
        webView.addView(view, lp);
    }
}
