package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;

/**
 * Stands in for the engine SDK's call context: one call from the page's script, with its JSON
 * arguments and its callback.
 */
public class UZModuleContext {

    /** The script's callback. */
    public interface Callback {
        void onResult(JSONObject ret);
    }

    private final Context context;
    private final JSONObject args;
    private Callback callback;

    public UZModuleContext(Context context, JSONObject args, Callback callback) {
        this.context = context;
        this.args = args;
        this.callback = callback;
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public String optString(String name, String fallback) {
        return args.optString(name, fallback);
    }

    public int optInt(String name) {
        return args.optInt(name);
    }

    public boolean optBoolean(String name) {
        return args.optBoolean(name);
    }

    public JSONObject optJSONObject(String name) {
        return args.optJSONObject(name);
    }

    /**
     * Hands ret to the callback. When delete is false the callback stays for later results.
     */
    public void success(JSONObject ret, boolean delete) {
        if (callback != null) {
            callback.onResult(ret);
        }
        if (delete) {
            callback = null;
        }
    }

    /**
     * fs:// is the app's files folder and cache:// its cache folder; other paths stay as given.
     */
    public String makeRealPath(String path) {
        if (path.startsWith("fs://")) {
            return new File(context.getFilesDir(), path.substring(5)).getAbsolutePath();
        }
        if (path.startsWith("cache://")) {
            return new File(context.getCacheDir(), path.substring(8)).getAbsolutePath();
        }
        return path;
    }
}
