/*
 * Collects the editor's options from an open call's parameters, with defaults: rect position 0,0,
 * size 300×300, background #fff and content mode scaleToFill.
 */
package com.dorrobex.imageEdit;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

public class Config {
    public int x = 0;
    public int y = 0;
    public int w = 300;
    public int h = 300;
    public String bgColor = "#fff";
    public String path;
    public String fixedOn;
    public boolean fixed;
    public String contentMode = "scaleToFill";
    public Config(UZModuleContext moduleContext) {
        JSONObject rectJson = moduleContext.optJSONObject("rect");
        // Without a rect object the initial values stay; with one, a missing x or y becomes 0 and
        // a missing w or h becomes 300.
        if (rectJson != null) {
            x = rectJson.optInt("x");
            y = rectJson.optInt("y");
            w = rectJson.optInt("w", 300);
            h = rectJson.optInt("h", 300);
        }
        bgColor = moduleContext.optString("bgColor", "#fff");
        path = moduleContext.optString("path");
        contentMode = moduleContext.optString("contentMode", "scaleToFill");
        fixedOn = moduleContext.optString("fixedOn");
        fixed = moduleContext.optBoolean("fixed");
    }
}
