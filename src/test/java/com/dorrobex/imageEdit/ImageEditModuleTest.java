/*
 * Drives ImageEditModule as the engine and a finger do, through a fresh Host for each test. It
 * checks what comes back: the callback strings in host.results, the layout of the module's view,
 * pixels drawn from it, saved files and the PaintView's shapeList. container() and paint() reach
 * the page's first child and that child's first child, so they only mean something after a
 * successful open. Robolectric's default density of 1 makes the dip values in rects equal to
 * pixels, which the margin and pixel checks rely on.
 */
package com.dorrobex.imageEdit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dorrobex.imageEdit.example.Host;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One test a job of the module, driven as the engine and a finger drive it, then the rules that
 * the jobs rest on. The 400x300 picture
 * in a 300x300 rect is fitted to 300x225, 37 px below the view's top.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageEditModuleTest {

    /**
     * A scale of 300/400 = 0.75 gives 300x225, and centring the 75 spare rows puts the image's top
     * at 37, so it spans rows 37 to 262.
     */
    static final String OPEN = "{rect:{x:0,y:0,w:300,h:300}, path:'example/picture.png'}";

    /**
     * Made anew before every test, so no module state carries over; files written under target/ do
     * stay between tests.
     */
    Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    ViewGroup container() {
        return (ViewGroup) host.page.getChildAt(0);
    }

    PaintView paint() {
        return (PaintView) container().getChildAt(0);
    }

    /**
     * Draws the view at its current laid-out size into a new ARGB bitmap; a view with zero width
     * or height makes createBitmap throw.
     */
    static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Alpha is ignored, and red, green and blue may each differ by up to 39, which leaves room for
     * antialiasing, scaling and JPEG loss. The message shows both colours in hex.
     */
    static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected),
                Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    /**
     * The newest result; it throws when nothing has been reported yet.
     */
    String last() {
        return host.results.get(host.results.size() - 1);
    }

    @Test
    public void openShowsTheFittedImageOverTheBackgroundInTheRect() throws Exception {
        host.call("open", json("{rect:{x:10,y:20,w:200,h:100}, bgColor:'#00f', path:'example/picture.png'}"));
        // open answers exactly once, with status true.
        assertEquals(Arrays.asList("open {\"status\":true}"), host.results);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container().getLayoutParams();
        assertArrayEquals(new int[] {10, 20, 200, 100}, new int[] {lp.leftMargin, lp.topMargin, lp.width, lp.height});
        assertEquals(Color.BLUE, ((ColorDrawable) container().getBackground()).getColor());
        // 400x300 fitted into 200x100 is 133x100, centred 33 px from the left.
        Bitmap shown = render(container());
        // The scale is min(200/400, 100/300) = 1/3. Column 20 lies in the 33 px band left of the
        // image, so it shows the blue background, while (100, 90) falls on the picture.
        assertColor(Color.BLUE, shown.getPixel(20, 50));
        assertColor(0xFF4CAF50, shown.getPixel(100, 90));

        // A second open while a view is shown changes nothing: there is still one child, still at
        // the first rect's left margin of 10.
        host.call("open", json("{rect:{x:0,y:0,w:50,h:50}, path:'example/picture.png'}"));
        assertEquals(1, host.page.getChildCount());
        assertEquals(10, ((RelativeLayout.LayoutParams) container().getLayoutParams()).leftMargin);
    }

    @Test
    public void setBrushSwitchesDrawingOnWithItsTypeColourAndWidth() throws Exception {
        host.call("open", json(OPEN));
        host.touch(new int[] {60, 100}, new int[] {160, 180});
        host.call("setBrush", json("{type:'circular', color:'#00ff00', width:3}"));
        // The drag made before any brush was set left no shape.
        assertTrue(paint().shapeList.isEmpty());
        host.touch(new int[] {60, 100}, new int[] {160, 180});
        host.call("save", json("{path:'target/brush.jpg'}"));
        Shape circle = paint().shapeList.get(0);
        assertEquals(1, paint().shapeList.size());
        // #00ff00 parses to Color.GREEN, and the width of 3 comes through unchanged as the stroke
        // width.
        assertArrayEquals(new int[] {PaintView.TYPE_CIRCLE, Color.GREEN, 3},
                new int[] {circle.shapeType, circle.color, circle.strokeWidth});
    }

    @Test
    public void eachBrushKeepsItsShapeAndTinyShapesAreDropped() throws Exception {
        host.call("open", json(OPEN));
        String[] types = {"line", "rectangle", "circular", "arrow"};
        String[] colors = {"#0000ff", "#ff0000", "#ff00ff", "#000000"};
        for (int i = 0; i < types.length; i++) {
            host.call("setBrush", json("{type:'" + types[i] + "', color:'" + colors[i] + "', width:2}"));
            // Shape i gets its own 70 px column, running from x 15+70i through 40+70i to 65+70i
            // and from row 60 to 120. The arrow (i = 3) therefore goes from (225, 60) to (275,
            // 120), the two points checked below.
            host.touch(new int[] {15 + 70 * i, 60}, new int[] {40 + 70 * i, 100}, new int[] {65 + 70 * i, 120});
        }
        // The arrow in progress shows the delete icon at its start and the drag icon at its end.
        Bitmap shown = render(paint());
        assertColor(0xFFE53935, shown.getPixel(225, 60));
        assertColor(0xFF1E88E5, shown.getPixel(275, 120));
        // A 5 by 5 px drag in an empty spot adds no fifth shape, because it is too small to keep.
        host.touch(new int[] {100, 200}, new int[] {105, 205});
        host.call("save", json("{path:'target/shapes.jpg'}"));
        assertEquals(4, paint().shapeList.size());
        for (int i = 0; i < types.length; i++) {
            assertEquals(i + 1, paint().shapeList.get(i).shapeType);
            assertEquals(Color.parseColor(colors[i]), paint().shapeList.get(i).color);
        }
    }

    @Test
    public void aShapeMovesGrowsIsSelectedAgainAndIsDeleted() throws Exception {
        host.call("open", json(OPEN));
        host.call("setBrush", json("{type:'rectangle', color:'#f00', width:2}"));
        host.touch(new int[] {60, 100}, new int[] {160, 180});
        // A drag that starts inside the box moves it by (20, 10), so it now runs from (80, 110) to
        // (180, 190).
        host.touch(new int[] {110, 140}, new int[] {130, 150});
        // A drag from the box's end corner (180, 190) moves only that corner, by (20, 20), which
        // gives the checked 80, 110, 200, 210.
        host.touch(new int[] {180, 190}, new int[] {200, 210});
        // A tap outside the box deselects it.
        host.touch(new int[] {250, 60});
        Shape box = paint().shapeList.get(0);
        assertArrayEquals(new int[] {80, 110, 200, 210}, new int[] {box.startX, box.startY, box.endX, box.endY});

        // Selected under another brush, the box is not kept again as an arrow.
        host.call("setBrush", json("{type:'arrow'}"));
        // (150, 150) is inside the box, so this tap selects it; the tap at (250, 60) then releases
        // it.
        host.touch(new int[] {150, 150});
        host.touch(new int[] {250, 60});
        assertEquals(1, paint().shapeList.size());
        host.touch(new int[] {150, 150});
        // (80, 110) is the box's start corner, where a selected shape shows its delete icon (as
        // the arrow test found), so this tap deletes it.
        host.touch(new int[] {80, 110});
        assertTrue(paint().shapeList.isEmpty());
    }

    @Test
    public void typedTextIsDrawnWhereTheImageWasTapped() throws Exception {
        host.call("open", json(OPEN));
        host.call("setBrush", json("{type:'text', color:'#0000ff'}"));
        host.touch(new int[] {40, 80});
        // The tap opened an input layer as the container's second child, and R.id.input is the
        // edit box inside it.
        EditText box = (EditText) container().getChildAt(1).findViewById(R.id.input);
        assertTrue(box.isFocused());
        assertEquals(Color.BLUE, box.getCurrentTextColor());
        // The box's left margin is the tap's x, 40.
        assertEquals(40, ((ViewGroup.MarginLayoutParams) box.getLayoutParams()).leftMargin);
        host.type("Hi");
        host.touch(new int[] {250, 240});
        // Tapping away closed the input layer, leaving only the paint view.
        assertEquals(1, container().getChildCount());
        host.call("save", json("{path:'target/text.jpg'}"));
        Shape text = paint().shapeList.get(0);
        assertEquals("Hi", text.text);
        // The kept text starts at the tap point and takes the brush colour.
        assertArrayEquals(new int[] {40, 80, Color.BLUE}, new int[] {text.startX, text.startY, text.color});
    }

    @Test
    public void tappingAKeptTextEditsIt() throws Exception {
        host.call("open", json(OPEN));
        host.call("setBrush", json("{type:'text', color:'#0000ff'}"));
        host.touch(new int[] {40, 80});
        host.type("Hi");
        host.touch(new int[] {250, 240});
        // A tap elsewhere keeps the text; its empty input layer is closed again.
        host.touch(new int[] {200, 200});
        host.touch(new int[] {250, 240});
        // (45, 90) lies just inside the kept text that starts at (40, 80), so this tap reopens it
        // with its text and colour.
        host.touch(new int[] {45, 90});
        EditText box = (EditText) container().getChildAt(1).findViewById(R.id.input);
        assertEquals("Hi", box.getText().toString());
        assertEquals(Color.BLUE, box.getCurrentTextColor());
        // The new text goes in at the cursor, which sits before the old text, so the result reads
        // "Oh Hi".
        host.type("Oh ");
        host.touch(new int[] {250, 240});
        // There is still one shape: the edit replaced the text instead of adding another.
        assertEquals(1, paint().shapeList.size());
        assertEquals("Oh Hi", paint().shapeList.get(0).text);

        host.touch(new int[] {45, 90});
        // Emptying the reopened text and tapping away removes the shape.
        host.module.inputEdit.setText("");
        host.touch(new int[] {250, 240});
        assertTrue(paint().shapeList.isEmpty());
    }

    @Test
    public void listenersHearClicksAndDrags() throws Exception {
        host.call("open", json(OPEN));
        host.call("addEventListener", json("{name:'click'}"));
        host.call("addEventListener", json("{name:'drag'}"));
        host.call("setBrush", json("{type:'rectangle', color:'#f00', width:2}"));
        host.touch(new int[] {60, 100}, new int[] {160, 180});
        // Result 0 is open's status, and the next four are the events of the one drag. They are
        // filed under addEventListener because each context keeps the call name it was made with.
        // -65536 is 0xFFFF0000, which is red, and type 2 is the rectangle.
        assertEquals(Arrays.asList(
                "addEventListener {\"eventType\":\"starting\"}",
                "addEventListener {\"eventType\":\"dragging\"}",
                "addEventListener {\"eventType\":\"click\",\"brush\":{\"color\":-65536,\"width\":2,\"type\":2,\"size\":0}}",
                "addEventListener {\"eventType\":\"ending\"}"), host.results.subList(1, 5));
    }

    @Test
    public void saveWritesTheDrawingAndCopiesItToTheAlbum() throws Exception {
        host.call("open", json(OPEN));
        host.call("setBrush", json("{type:'rectangle', color:'#f00', width:4}"));
        host.touch(new int[] {60, 100}, new int[] {160, 180});
        host.call("save", json("{path:'target/saved.jpg'}"));
        // org.json escapes the slash, hence target\/saved.jpg.
        assertEquals("save {\"realPath\":\"target\\/saved.jpg\"}", last());
        Bitmap saved = BitmapFactory.decodeFile("target/saved.jpg");
        // The saved file holds only the 300x225 picture area, not the 300x300 view.
        assertArrayEquals(new int[] {300, 225}, new int[] {saved.getWidth(), saved.getHeight()});
        // The rectangle's left edge is 12 px inside the touch, and the image 37 px below the view's top.
        assertColor(Color.RED, saved.getPixel(72, 100));

        host.call("save", json("{copyToAlbum:true}"));
        // substring(5) drops the "save " prefix that Host puts before the JSON.
        JSONObject ret = new JSONObject(last().substring(5));
        File real = new File(ret.getString("realPath"));
        File album = new File(ret.getString("albumPath"));
        // With no path, the file goes into an imageEdit folder in the external cache. The album
        // copy keeps the same name under DCIM/Camera and has the same bytes.
        assertEquals(new File(host.activity.getExternalCacheDir(), "imageEdit"), real.getParentFile());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + real.getName()), album);
        assertArrayEquals(Files.readAllBytes(real.toPath()), Files.readAllBytes(album.toPath()));
        // A save that fails (the path is a folder) reports no path, also with copyToAlbum.
        host.call("save", json("{path:'target/classes', copyToAlbum:true}"));
        // Unlike a save with nothing open, a failed save still answers, with an empty object.
        assertEquals("save {}", last());
    }

    @Test
    public void resetRectMovesTheViewAndFitsTheImageAgain() throws Exception {
        host.call("open", json("{rect:{x:10,y:10,w:100,h:300}, path:'example/picture.png'}"));
        // Only the size is given, so the view keeps its margins of 10 and takes the new 300x200.
        host.call("resetRect", json("{rect:{w:300,h:200}}"));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container().getLayoutParams();
        assertArrayEquals(new int[] {10, 10, 300, 200}, new int[] {lp.leftMargin, lp.topMargin, lp.width, lp.height});
        host.call("setBrush", json("{type:'rectangle', color:'#f00', width:4}"));
        host.touch(new int[] {60, 40}, new int[] {160, 140});
        host.call("save", json("{path:'target/reset.jpg'}"));
        // 400x300 fitted into 300x200 is 266x200, 17 px from the left and none from the top.
        Bitmap saved = BitmapFactory.decodeFile("target/reset.jpg");
        // The scale is min(300/400, 200/300) = 2/3, which gives a width of 266.7, truncated to
        // 266. The saved file is again the picture area alone.
        assertArrayEquals(new int[] {266, 200}, new int[] {saved.getWidth(), saved.getHeight()});
        assertColor(Color.RED, saved.getPixel(45, 80));
    }

    @Test
    public void clearCacheRemovesTheSavedFiles() throws Exception {
        host.call("open", json(OPEN));
        host.call("save", json("{}"));
        // A save with empty arguments writes into the cache folder, whose path is read back from
        // realPath.
        File cache = new File(new JSONObject(last().substring(5)).getString("realPath")).getParentFile();
        assertTrue(cache.list().length > 0);
        host.call("clearCache", null);
        // cache.list() would give null if the folder were gone, so this also shows that clearCache
        // empties the folder but keeps it.
        assertEquals(0, cache.list().length);
    }

    // The rules, branches and error paths that the jobs rest on.

    static Shape shape(int type, int startX, int startY, int endX, int endY, String text) {
        // Builds a shape directly, without touches; its colour and stroke width are not set.
        Shape shape = new Shape();
        shape.shapeType = type;
        shape.startX = startX;
        shape.startY = startY;
        shape.endX = endX;
        shape.endY = endY;
        shape.text = text;
        return shape;
    }

    @Test
    public void openWithAnEmptyPathOrAnUnreadableImageShowsAndReportsNothing() throws Exception {
        // An empty path and a file that can't be read both add no view. The save that follows,
        // with nothing open, gives no callback at all, so results stays empty.
        host.call("open", json("{path:''}"));
        host.call("open", json("{path:'example/missing.png'}"));
        assertEquals(0, host.page.getChildCount());
        host.call("save", json("{copyToAlbum:true}"));
        assertTrue(host.results.isEmpty());
        // The failed opens leave the module able to open later.
        host.call("open", json(OPEN));
        assertEquals(Arrays.asList("open {\"status\":true}"), host.results);
    }

    @Test
    public void configDefaults() {
        // Built straight from an empty argument object, without the module or any open.
        Config config = new Config(new UZModuleContext(host.activity, new JSONObject(), null));
        assertArrayEquals(new int[] {0, 0, 300, 300}, new int[] {config.x, config.y, config.w, config.h});
        assertEquals("#fff", config.bgColor);
        assertEquals("scaleToFill", config.contentMode);
    }

    @Test
    public void judgeAreaGivesTheEndPointsQuadrant() throws Exception {
        host.call("open", json(OPEN));
        PaintView paint = paint();
        // Measured from (10, 10), with y growing downward: up and right gives 16, up and left 17,
        // down and left 18, down and right 19. An end on the start point also counts as 19.
        assertEquals(16, paint.judgeArea(10, 10, 20, 0));
        assertEquals(17, paint.judgeArea(10, 10, 0, 0));
        assertEquals(18, paint.judgeArea(10, 10, 0, 20));
        assertEquals(19, paint.judgeArea(10, 10, 20, 20));
        assertEquals(19, paint.judgeArea(10, 10, 10, 10));
    }

    @Test
    public void computeBmpFitsTheImageInsideTheViewKeepingItsAspect() throws Exception {
        PaintView paint = new PaintView(host.activity, 1000, 1000);
        // A 2000x1000 image halves to 1000x500, and a 100x400 image grows 2.5 times to 250x1000,
        // so smaller images are scaled up as well to reach the view's edges.
        Bitmap wide = paint.computeBmp(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888));
        Bitmap tall = paint.computeBmp(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888));
        assertArrayEquals(new int[] {1000, 500, 250, 1000},
                new int[] {wide.getWidth(), wide.getHeight(), tall.getWidth(), tall.getHeight()});
    }

    @Test
    public void tinyShapesTapsEmptyTextAndRepeatsAreNotKept() throws Exception {
        host.call("open", json(OPEN));
        host.call("setBrush", json("{type:'rectangle'}"));
        // A rectangle only 8 px tall is dropped.
        host.touch(new int[] {60, 100}, new int[] {160, 108});
        host.call("setBrush", json("{type:'line'}"));
        // A line spanning 10 by 10 px is dropped too.
        host.touch(new int[] {60, 150}, new int[] {70, 160});
        host.call("setBrush", json("{type:'text'}"));
        // A text tap that is closed again with nothing typed keeps nothing.
        host.touch(new int[] {60, 200});
        host.touch(new int[] {250, 240});
        host.call("setBrush", json("{type:'circular'}"));
        // This 100x80 circle is the one shape kept.
        host.touch(new int[] {150, 150}, new int[] {250, 230});
        host.call("save", json("{path:'target/rules.jpg'}"));
        // The tap and the second save add neither a copy of the circle nor a shape for the tap.
        host.touch(new int[] {60, 60});
        host.call("save", json("{path:'target/rules.jpg'}"));
        assertEquals(1, paint().shapeList.size());
        assertEquals(PaintView.TYPE_CIRCLE, paint().shapeList.get(0).shapeType);
    }

    @Test
    public void findShapeByPositionPicksTheTopmostShapeAndReadsLinesBothWays() throws Exception {
        host.call("open", json(OPEN));
        PaintView paint = paint();
        Shape below = shape(PaintView.TYPE_RECT, 50, 50, 150, 150, null);
        Shape above = shape(PaintView.TYPE_RECT, 100, 100, 200, 200, null);
        Shape upward = shape(PaintView.TYPE_LINE, 200, 240, 280, 210, null);
        paint.shapeList.addAll(Arrays.asList(below, above, upward));
        // (120, 120) is inside both boxes, and the one added later to the list wins.
        assertSame(above, paint.findShapeByPosition(120, 120));
        // (60, 60) is inside the lower box only.
        assertSame(below, paint.findShapeByPosition(60, 60));
        // The line runs upward, with its end above its start, and is still found at (270, 220).
        assertSame(upward, paint.findShapeByPosition(270, 220));
        // A point on no shape gives null.
        assertEquals(null, paint.findShapeByPosition(20, 240));
    }

    @Test
    public void aMovedShapeStaysInsideTheImage() throws Exception {
        host.call("open", json(OPEN));
        host.call("setBrush", json("{type:'rectangle'}"));
        host.touch(new int[] {60, 100}, new int[] {160, 180});
        // The box is dragged by (300, 260), far past the image. The move is clamped so endX stops
        // at 300 - 12 = 288 and endY at 262 - 12 = 250, and the box keeps its 100x80 size.
        host.touch(new int[] {100, 140}, new int[] {400, 400});
        // The tap outside deselects the box.
        host.touch(new int[] {20, 60});
        Shape box = paint().shapeList.get(0);
        // The image spans 0-300 by 37-262; shapes keep 12 px inside it, and their size.
        assertArrayEquals(new int[] {188, 170, 288, 250}, new int[] {box.startX, box.startY, box.endX, box.endY});
    }

    @Test
    public void clearEmptyTextRemovesEveryEmptyText() throws Exception {
        host.call("open", json(OPEN));
        PaintView paint = paint();
        Shape box = shape(PaintView.TYPE_RECT, 50, 50, 150, 150, null);
        Shape text = shape(PaintView.TYPE_TEXT, 50, 50, 150, 150, "a");
        // Two empty texts sit next to each other, so the check shows that removing one doesn't
        // skip the other. A null text counts as empty, while the rectangle is kept despite its
        // null text.
        paint.shapeList.addAll(Arrays.asList(shape(PaintView.TYPE_TEXT, 0, 0, 0, 0, ""), box,
                shape(PaintView.TYPE_TEXT, 0, 0, 0, 0, ""), shape(PaintView.TYPE_TEXT, 0, 0, 0, 0, null), text));
        paint.clearEmptyText();
        assertEquals(Arrays.asList(box, text), paint.shapeList);
    }

    @Test
    public void copyOverwritesAndReportsAFailedWrite() throws Exception {
        File file = new File("target/copy.txt");
        Files.write(file.toPath(), "a longer old text".getBytes());
        // All of the longer old content is gone, not just overwritten at the start.
        assertTrue(host.module.copy(new ByteArrayInputStream("new".getBytes()), file));
        assertEquals("new", new String(Files.readAllBytes(file.toPath())));
        // A file whose folder doesn't exist gives false rather than an exception.
        assertFalse(host.module.copy(new ByteArrayInputStream("new".getBytes()), new File("target/missing/copy.txt")));
    }

    @Test
    public void saveCallbackLeavesOutEmptyPaths() throws Exception {
        List<String> results = new ArrayList<>();
        UZModuleContext context = new UZModuleContext(host.activity, new JSONObject(), ret -> results.add(ret.toString()));
        // An empty realPath and a null albumPath both leave their keys out, giving {}, and an
        // empty albumPath is dropped while realPath stays. Both results come through the one
        // context, so saveCallback leaves the callback in place.
        host.module.saveCallback(context, "", null);
        host.module.saveCallback(context, "/a.jpg", "");
        assertEquals(Arrays.asList("{}", "{\"realPath\":\"\\/a.jpg\"}"), results);
    }
}
