/*
 * Builds, on Robolectric, an activity whose content is a UZWebView page, plus an ImageEditModule
 * made for that page, then plays script steps against them. run sends each step to call, touch or
 * type. Each of these ends by idling the main looper, so any work it posted has run before the
 * next step. results gathers every callback of every call in arrival order, each prefixed with the
 * name of the call whose context produced it.
 */
package com.dorrobex.imageEdit.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.dorrobex.imageEdit.ImageEditModule;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the engine's part on Robolectric: an activity whose content is the page, the module
 * created for that page, and a script's calls, touches and typing delivered to them.
 */
public class Host {

    public final Activity activity;
    public final UZWebView page;
    public final ImageEditModule module;
    /** Every result the module has handed back, as "method {json}". */
    public final List<String> results = new ArrayList<>();

    public Host() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new UZWebView(activity);
        activity.setContentView(page);
        module = new ImageEditModule(page);
        // Creates external DCIM/Camera, where the tests expect the album copy of a save to land.
        new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").mkdirs();
        idle();
    }

    /** Runs one step of a script: {"call": name, "args": {...}}, {"touch": [[x, y], ...]} or {"type": text}. */
    public void run(JSONObject step) throws Exception {
        // call wins over touch and touch over type; a step with none of these keys does nothing.
        if (step.has("call")) {
            call(step.getString("call"), step.optJSONObject("args"));
        } else if (step.has("touch")) {
            JSONArray points = step.getJSONArray("touch");
            int[][] finger = new int[points.length()][];
            for (int i = 0; i < finger.length; i++) {
                finger[i] = new int[] {points.getJSONArray(i).getInt(0), points.getJSONArray(i).getInt(1)};
            }
            touch(finger);
        } else if (step.has("type")) {
            type(step.getString("type"));
        }
    }

    /** Calls jsmethod_name as the engine does, with a callback that records each result. */
    public void call(final String name, JSONObject args) throws Exception {
        // Missing args become an empty object, so the module's opt reads get their defaults
        // instead of meeting a null.
        UZModuleContext context = new UZModuleContext(activity, args == null ? new JSONObject() : args,
                ret -> results.add(name + " " + ret));
        // Only a public jsmethod_ taking one UZModuleContext is found. An unknown name throws
        // NoSuchMethodException, and errors inside the method arrive wrapped in
        // InvocationTargetException.
        ImageEditModule.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
        idle();
    }

    /** A finger at the page's points: down at the first, moving through the middle ones, up at the last. */
    public void touch(int[]... points) {
        int[] origin = new int[2];
        // Script points are relative to the page, so the page's offset in the window is added to
        // each.
        page.getLocationInWindow(origin);
        View window = activity.getWindow().getDecorView();
        long downTime = SystemClock.uptimeMillis();
        // Sends points.length + 1 events. For [a, b] that is DOWN at a, MOVE at b and UP at b; a
        // single point gives DOWN and UP on the spot, a tap. An empty points array makes the index
        // -1 and throws.
        for (int i = 0; i <= points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int[] point = points[Math.min(i, points.length - 1)];
            // Events are 20 ms apart from the shared down time, and the touchscreen source marks
            // them as finger input.
            MotionEvent event = MotionEvent.obtain(downTime, downTime + 20 * i, action,
                    origin[0] + point[0], origin[1] + point[1], 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            window.dispatchTouchEvent(event);
            event.recycle();
            idle();
        }
    }

    /** Types text into the focused edit box, as the keyboard does. */
    public void type(String text) {
        // Needs a focused view, or findFocus gives null. commitText inserts at the cursor and
        // leaves the cursor after the new text.
        activity.getWindow().getDecorView().findFocus().onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
