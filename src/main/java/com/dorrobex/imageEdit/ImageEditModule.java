/*
 * Exposes an image-editing view to the script layer. open loads the image at config.path into a
 * PaintView, puts it in a RelativeLayout container and inserts that into the current window.
 * setBrush, addEventListener, save, resetRect and clearCache act on that view and do nothing while
 * it is absent. Text entry lays an inflated input layout over the container, and tapping that
 * overlay hands the typed text back to the PaintView and removes the overlay. Results reach the
 * script as JSON objects through the cb and saveCallback helpers.
 */
package com.dorrobex.imageEdit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageEditModule extends UZModule {

    /**
     * Replaced on every open, even when a container already exists and open builds nothing, so
     * resetRect reloads the image from the latest path.
     */
    private Config config;
    private RelativeLayout container;
    private PaintView paintView;
    /**
     * Context from the addEventListener call for click; every later click event is delivered
     * through it.
     */
    private UZModuleContext clickModuleContext;
    /**
     * Context from the addEventListener call for drag; it is used for starting, dragging and
     * ending events.
     */
    private UZModuleContext dragModuleContext;
    View inputLayout;
    InputEdit inputEdit;
    /**
     * Position of the text being entered, set when an overlay is shown and read by that overlay's
     * click handler when the text is committed.
     */
    private int startX;
    private int startY;

    public ImageEditModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Builds the editor only when none exists and path is non-empty, so a repeated open while the
     * view is alive only updates config.
     */
    public void jsmethod_open(final UZModuleContext uzContext) {
        config = new Config(uzContext);
        if (container == null && !TextUtils.isEmpty(config.path)) {
            // The container is placed by margins, while the PaintView inside gets the same w and h
            // converted from dip to pixels.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(config.w, config.h);
            lp.leftMargin = config.x;
            lp.topMargin = config.y;
            container = new RelativeLayout(mContext);
            container.setBackgroundColor(UZUtility.parseCssColor(config.bgColor));
            paintView = new PaintView(mContext, UZUtility.dipToPix(config.w), UZUtility.dipToPix(config.h));
            Bitmap localBmp = UZUtility.getLocalImage(uzContext.makeRealPath(config.path));
            // The success callback fires only when the image loads and the view is inserted;
            // otherwise open reports nothing and keeps no view, so a later open tries again.
            if (localBmp != null) {
                paintView.setImageBitmap(localBmp);
                RelativeLayout.LayoutParams paintViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                container.addView(paintView, paintViewLp);

                // Called for new text at (x, y); shows an input box there and draws the typed text
                // when the overlay is tapped.
                paintView.setOnTextInputListener(new PaintView.OnTextInputListener() {
                    @Override
                    public void onTextInput(int x, int y, int textSize,
                            final int textColor) {
                        int inputLayoutId = UZResourcesIDFinder.getResLayoutID("mo_image_edit_input_layout");
                        // A fresh overlay is inflated on every call, and inputLayout and inputEdit
                        // are pointed at it, dropping the references to any earlier one.
                        inputLayout = View.inflate(mContext, inputLayoutId, null);
                        RelativeLayout.LayoutParams  inputLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                        inputLayout.setLayoutParams(inputLayoutParams);
                        int inputEditId = UZResourcesIDFinder.getResIdID("input");
                        inputEdit = inputLayout.findViewById(inputEditId);
                        // Kept in fields so the click handler below commits the text at the same
                        // point.
                        startX = x;
                        startY = y;
                        container.addView(inputLayout);
                        // This cast requires the input view's parent in the inflated layout to be
                        // a FrameLayout, and its margins place the box at the touch point.
                        FrameLayout.LayoutParams inputEditLayoutParams= (FrameLayout.LayoutParams) inputEdit.getLayoutParams();
                        inputEditLayoutParams.topMargin = y;
                        inputEditLayoutParams.leftMargin = x;

                        // The view must be focusable in touch mode for requestFocus to succeed
                        // after a touch, so typing goes straight into the box.
                        inputEdit.setFocusable(true);
                        inputEdit.setFocusableInTouchMode(true);
                        inputEdit.requestFocus();
                        inputEdit.setTextColor(textColor);

                        inputLayout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                // Passes null for the shape, unlike the selected-text path, which
                                // passes the shape being edited.
                                paintView.setPaintText(inputEdit.getText().toString(),startX,startY,textColor, null);
                                container.removeView(inputLayout);
                            }
                        });
                    }
                });

                // Called with an existing text shape; reopens the overlay at the shape's start
                // point, filled with its current text and drawn in its color.
                paintView.setOnTextSelectedListener(new PaintView.OnTextSelectedListener() {

                    @Override
                    public void onTextSelected(final Shape shape) {
                        Log.i("debug", "shape text : "+shape.text+" shape text size : "+shape.textSize);
                        shape.isSelected = true;
                        if (shape.isSelected) {
                            shape.isEdit = true;
                        }
                        int inputLayoutId = UZResourcesIDFinder.getResLayoutID("mo_image_edit_input_layout");
                        inputLayout = View.inflate(mContext, inputLayoutId, null);
                        RelativeLayout.LayoutParams  inputLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                        inputLayout.setLayoutParams(inputLayoutParams);
                        int inputEditId = UZResourcesIDFinder.getResIdID("input");
                        inputEdit = inputLayout.findViewById(inputEditId);
                        // The shape's own start point positions the box and is reused when the
                        // edited text is committed.
                        startX = shape.startX;
                        startY = shape.startY;
                        container.addView(inputLayout);
                        FrameLayout.LayoutParams inputEditLayoutParams= (FrameLayout.LayoutParams) inputEdit.getLayoutParams();
                        inputEditLayoutParams.topMargin = shape.startY;
                        inputEditLayoutParams.leftMargin = shape.startX;

                        inputEdit.setFocusable(true);
                        inputEdit.setFocusableInTouchMode(true);
                        inputEdit.requestFocus();
                        inputEdit.setText(shape.text);
                        // Copied into a final local for the click handler below.
                        final int txColor = shape.color;
                        Log.i("debug", "shape.textSize : "+shape.textSize);
                        // While the overlay is open the shape's text is emptied and endX collapsed
                        // to startX; the click handler writes the box's text back.
                        shape.text = "";
                        shape.endX=shape.startX;
                        inputEdit.setTextColor(shape.color);

                        inputLayout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                shape.text = inputEdit.getText().toString();
                                // clearEmptyText runs after the text is written back, so it sees
                                // the committed text, which is empty if the user erased it.
                                paintView.setPaintText(inputEdit.getText().toString(),startX,startY,txColor, shape);
                                paintView.clearEmptyText();
                                container.removeView(inputLayout);
                            }
                        });

                        inputEdit.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence arg0, int arg1,
                                    int arg2, int arg3) {

                            }

                            @Override
                            public void beforeTextChanged(CharSequence arg0, int arg1,
                                    int arg2, int arg3) {

                            }

                            @Override
                            public void afterTextChanged(Editable arg0) {

                            }
                        });


                    }
                });

                // The container is attached only after both listeners are set, and status true is
                // reported once it is in the window.
                insertViewToCurWindow(container, lp, config.fixedOn, config.fixed);
                cb(uzContext, true);
            } else {
                container = null;
                paintView = null;
            }
        }
    }

    /**
     * Sends {"status": status}; if building the JSON fails, the error is only logged and no
     * callback is sent.
     */
    public void cb(UZModuleContext uzContext, boolean status) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jsmethod_setBrush(UZModuleContext uzContext) {
        // A missing color falls back to #FFF.
        int color = UZUtility.parseCssColor(uzContext.optString("color", "#FFF"));
        int width = uzContext.optInt("width");
        String type = uzContext.optString("type");
        if (paintView != null) {
            paintView.startPaint();
            paintView.setPaintColor(color);
            paintView.setPaintStrokeWidth(UZUtility.dipToPix(width));
            // The type is matched against fixed strings; an unknown or missing type leaves the
            // draw type as it was, while color, width and text size still change.
            if ("line".equals(type)) {
                paintView.setDrawType(PaintView.TYPE_LINE);
            }
            if ("rectangle".equals(type)) {
                paintView.setDrawType(PaintView.TYPE_RECT);
            }
            if ("circular" .equals(type)) {
                paintView.setDrawType(PaintView.TYPE_CIRCLE);
            }
            if ("text".equals(type)) {
                paintView.setDrawType(PaintView.TYPE_TEXT);
            }
            if ("arrow".equals(type)) {
                paintView.setDrawType(PaintView.TYPE_ARROW);
            }
            // Text size is converted from dip like the stroke width and is set for every type, not
            // only text.
            paintView.setDrawedTextSize(UZUtility.dipToPix(uzContext.optInt("size")));
        }
    }

    /**
     * A click or drag name stores its context and enables that event; any other name stores
     * nothing but still replaces the listener below.
     */
    public void jsmethod_addEventListener(UZModuleContext uzContext) {
        final String eventName = uzContext.optString("name");
        if ("click".equals(eventName) && paintView != null) {
            clickModuleContext = uzContext;
            paintView.enableClickEvent();
        }
        if ("drag".equals(eventName) && paintView != null) {
            dragModuleContext = uzContext;
            paintView.enableDragEvent();
        }
        if (paintView != null) {
            // A new listener is installed on each call, but it reads the context fields only when
            // an event fires, so registering click and then drag keeps both working.
            paintView.setOnEventListener(new PaintView.OnEventListener() {
                @Override
                public void onDragStart() {
                    // Drag events are reported as eventType starting, dragging and ending, with no
                    // brush object.
                    cb(dragModuleContext, "starting");
                }

                @Override
                public void onDragEnd() {
                    cb(dragModuleContext, "ending");
                }

                @Override
                public void onClick(int color, int strokeWidth, int shapeType,
                        int textSize) {
                    // Color and type go out as the integers PaintView passes, not as the CSS color
                    // and type strings setBrush accepts.
                    JSONObject brushObj = new JSONObject();
                    try {
                        brushObj.put("color", color);
                        brushObj.put("width", strokeWidth);
                        brushObj.put("type", shapeType);
                        brushObj.put("size", textSize);
                        cb(clickModuleContext,"click",brushObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onDraging() {
                    cb(dragModuleContext, "dragging");

                }

            });
        }
    }

    /**
     * Sends {"eventType": ..., "brush": ...}, leaving brush out when it is null; a JSON error is
     * only logged.
     */
    public void cb(UZModuleContext uzContext, String eventType, JSONObject brush) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("eventType", eventType);
            if (brush != null) {
                ret.put("brush", brush);
            }
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void cb(UZModuleContext uzContext, String eventType) {
        cb(uzContext, eventType, null);
    }

    /**
     * Saves through PaintView, optionally copies the file into DCIM/Camera on external storage,
     * and reports realPath plus albumPath only after a successful copy.
     */
    public void jsmethod_save(UZModuleContext uzContext) {
        String path = uzContext.optString("path");
        if (paintView != null) {
            String savePath = paintView.save(uzContext.makeRealPath(path));
            boolean copyToAlbum = uzContext.optBoolean("copyToAlbum");
            if (copyToAlbum && savePath != null) {
                // Keeps only the file name: savePath /a/b/edit.png gives <external
                // storage>/DCIM/Camera/edit.png; with no slash, lastIndexOf gives -1, so substring
                // starts at 0 and keeps the whole string.
                String outputPath = Environment.getExternalStorageDirectory() + "/DCIM/Camera/" + savePath.substring(savePath.lastIndexOf("/")+1, savePath.length());
                try {
                    // copy closes the FileInputStream opened here.
                    if (copy(new FileInputStream(savePath), new File(outputPath))) {
                        saveCallback(uzContext,savePath,outputPath);
                        if (!TextUtils.isEmpty(outputPath)) {
                            Uri ur = Uri.fromFile(new File(outputPath));
                            // Asks the media scanner to index the copied file so it shows up in
                            // the media store.
                            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, ur));
                        }
                        // Returns here so the fallback saveCallback below does not send a second
                        // result.
                        return;
                    }
                } catch (FileNotFoundException e) {
                    // A failure opening or copying the file still reports realPath, without
                    // albumPath.
                    e.printStackTrace();
                    saveCallback(uzContext, savePath,null);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    saveCallback(uzContext, savePath, null);
                    return;
                }
            }
            // Reached when copyToAlbum is off, the save failed or the copy returned false, so the
            // result carries no album path.
            saveCallback(uzContext, savePath, null);
        }
    }

    /**
     * Moves or resizes the container, with each missing rect key keeping its current value: at
     * density 2, a 300 px left margin yields a default x of 150 dip, and rect {w:200} sets width
     * to 400 px while x stays 300 px. It then reloads the image.
     */
    public void jsmethod_resetRect(final UZModuleContext uzContext) {
        if (container != null) {
            JSONObject rectObj = uzContext.optJSONObject("rect");
            if (rectObj != null) {
                // AbsoluteLayout.LayoutParams does not extend MarginLayoutParams, so at most one
                // of these two branches applies.
                if (container.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
                    AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) container.getLayoutParams();
                    int x = rectObj.optInt("x", UZCoreUtil.pixToDip(params.x));
                    int y = rectObj.optInt("y", UZCoreUtil.pixToDip(params.y));
                    int w = rectObj.optInt("w", UZCoreUtil.pixToDip(params.width));
                    int h = rectObj.optInt("h", UZCoreUtil.pixToDip(params.height));
                    params.width = UZUtility.dipToPix(w);
                    params.height = UZUtility.dipToPix(h);
                    params.x = UZUtility.dipToPix(x);
                    params.y = UZUtility.dipToPix(y);
                    container.setLayoutParams(params);
                }
                if (container.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                    int x = rectObj.optInt("x", UZCoreUtil.pixToDip(params.leftMargin));
                    int y = rectObj.optInt("y", UZCoreUtil.pixToDip(params.topMargin));
                    int w = rectObj.optInt("w", UZCoreUtil.pixToDip(params.width));
                    int h = rectObj.optInt("h", UZCoreUtil.pixToDip(params.height));
                    params.width = UZUtility.dipToPix(w);
                    params.height = UZUtility.dipToPix(h);
                    params.leftMargin = UZUtility.dipToPix(x);
                    params.topMargin = UZUtility.dipToPix(y);
                    container.setLayoutParams(params);
                }
            }
            // Runs even without a rect, so the image reload below always happens while a container
            // exists.
            container.requestLayout();
            // Posted to the view's message queue so the reload runs later on the UI thread; reset
            // is called only when the image loads, so a failed load keeps the current drawing.
            paintView.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap localBmp = UZUtility.getLocalImage(uzContext.makeRealPath(config.path));
                    if (localBmp != null) {
                        paintView.reset();
                        paintView.setImageBitmap(localBmp);
                    }
                }
            });
        }
    }

    /**
     * Null or empty paths are left out, so a failed save still sends success with an empty object.
     */
    public void saveCallback(UZModuleContext uzContext, String realPath, String albumPath) {
        JSONObject ret = new JSONObject();
        try {
            if (!TextUtils.isEmpty(realPath)) {
                ret.put("realPath", realPath);
            }
            if (!TextUtils.isEmpty(albumPath)) {
                ret.put("albumPath", albumPath);
            }
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams the input into output in 1 KB chunks and overwrites any existing file from the
     * start. It returns false on a create, read or write error. Both streams are closed in every
     * case, and an error while closing propagates as IOException.
     */
    public boolean copy(InputStream inputStream, File output) throws IOException {

        OutputStream outputStream = null;

        try {

            if (!output.exists()) {

                output.createNewFile();
            }

            outputStream = new FileOutputStream(output);

            byte[] buffer = new byte[1024];

            int byteCount;

            // read returns -1 at end of stream, and the last chunk may be short, so only byteCount
            // bytes are written.
            while ((byteCount = inputStream.read(buffer)) != -1) {

                outputStream.write(buffer,0,byteCount);
            }

            return  true;

        } catch (IOException e) {

            return  false;

        } finally {

            // the output stream is closed even if closing the input fails
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } finally {
                if (outputStream !=null) {
                    outputStream.close();
                }
            }
        }
    }

    /**
     * Does nothing until open has built a view.
     */
    public void jsmethod_clearCache(UZModuleContext uzContext) {
        if (paintView != null) {
            paintView.clearCache();
        }
    }

}
