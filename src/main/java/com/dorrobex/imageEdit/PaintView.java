/*
 * Shows a background bitmap fitted into a given box and lets the user draw lines, rectangles,
 * ovals, arrows and text over it, then select, move, resize, delete and save them. One working box
 * (startX, startY, endX, endY) holds either the shape being drawn or a selected stored shape. The
 * location object, kept as the view tag, holds that box as it was at the press, and moves add
 * their offset to it. A working shape is committed to shapeList by addShape when a press lands
 * elsewhere, on startPaint and on save. onDraw and save both render the stored shapes through
 * drawShapes. setImageBitmap must run with a non-null bitmap before the first draw, and startPaint
 * before touches are handled.
 */
package com.dorrobex.imageEdit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class PaintView extends View {

	// 绘制框偏移量
	private static final int DRAW_OFFSET = UZUtility.dipToPix(12);

	/**
	 * Return values of judgeArea; drawLine and drawArrow use them to choose which way to inset
	 * each end.
	 */
	private static final int AREA_1 = 16;
	private static final int AREA_2 = 17;
	private static final int AREA_3 = 18;
	private static final int AREA_4 = 19;
	/**
	 * Touch bounds in view pixels: the bitmap's drawn rectangle shrunk by DRAW_OFFSET on each
	 * side, set in setImageBitmap; presses outside are passed to View and moves are clamped to
	 * them.
	 */
	private int startLimitX, startLimitY;
	private int endLimitX, endLimitY;

	// 绘制图形列表
	public ArrayList<Shape> shapeList = new ArrayList<Shape>();
	/**
	 * Stored shape picked from shapeList by a press; while non-null, moves and drags write
	 * straight into it, onDraw skips the working shape and addShape adds nothing.
	 */
	private Shape currentShape;

	// 绘制起始位置
	private int startX, startY;
	// 按下及移动位置
	private int downX, downY;
	private int moveX, moveY;
	// 绘制结束位置
	int endX, endY;

	/**
	 * Created once and reused by drawRect on each call.
	 */
	private Rect mRect;

	// 绘制类型
	private int drawType = TYPE_RECT;
	// 编辑模式标记
	private boolean isEditMode = false;

	/**
	 * Corners of the working box as they were at the press; ACTION_MOVE adds its offset to these,
	 * so selection, setPaintText and ACTION_UP refresh it.
	 */
	private Location location = new Location();

	// 绘制文字
	private String drawedText = "";

	// 绘制画笔颜色
	private int paintColor = Color.RED;
	// 绘制画笔宽度
	private int strokeWidth = 5;

	/**
	 * Size stored in Shape.textSize for new text shapes and passed to the input and click
	 * listeners; setPaintText sets it back to 25 dip.
	 */
	private int drawedTextSize = UZUtility.dipToPix(25);
	// 笔缓存保存路径
	public static String SAVE_PATH;

	public static final String DEBUG_TAG = "lyh";

	// 绘制框画笔
	private Paint framePaint;

	/**
	 * Background after computeBmp; onDraw draws it without a null check.
	 */
	private Bitmap paintedBmp;

	/**
	 * Shape kinds shared by drawType, Shape.shapeType and the onClick callback.
	 */
	public static final int TYPE_LINE = 1;
	public static final int TYPE_RECT = 2;
	public static final int TYPE_CIRCLE = 3;
	public static final int TYPE_ARROW = 4;
	public static final int TYPE_TEXT= 5;
	/**
	 * Set only by startPaint; until then onTouchEvent passes every event to View.
	 */
	boolean isStartPaint = false;
	private Bitmap deleteIconBmp;
	private Bitmap dragIconBmp;

	/**
	 * Reused by drawCircle on each call.
	 */
	private RectF tmpRectF = new RectF();
	/**
	 * Left and top margin of the centered background; stored shapes hold view coordinates, so save
	 * subtracts these to map them onto the bitmap.
	 */
	private int bitmapOffsetY = 0;
	private int bitmapOffsetX = 0;
	/**
	 * Box the background is fitted into: the constructor's size, or the view's size after reset.
	 */
	private int mWidth;
	private int mHeight;

	/**
	 * Chosen on ACTION_DOWN and cleared on ACTION_UP: isCanMove shifts the whole box, isCanDrag
	 * moves only the end corner; when both are set, moving wins.
	 */
	private boolean isCanDrag = false;
	private boolean isCanMove = false;
	/**
	 * One paint for all drawing; each draw method sets the color, width, style or text size it
	 * needs, and anything it leaves unset keeps the value from the previous draw.
	 */
	private Paint mPaint;

	// 填充模式
	public static final int CONTENT_MODE_SCALE_TO_FIT = 1;
	public static final int CONTENT_MODE_ASPECT_FIT = 2;

	// 文字编辑框
	private Rect drawedTextRect;

	/**
	 * Sets up the frame and drawing paints, loads the two handle icons by resource name, and
	 * creates the imageEdit folder under the external cache dir; SAVE_PATH is static, so each new
	 * view points it at its own context's cache dir.
	 */
	public PaintView(Context context, int width, int height) {
		super(context);
		mWidth = width;
		mHeight = height;
		framePaint = new Paint();
		framePaint.setAntiAlias(true);
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(5);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(paintColor);
		mPaint.setStrokeWidth(strokeWidth);
		int deleteIconId = UZResourcesIDFinder
				.getResDrawableID("imageedit_icon_delete");
		deleteIconBmp = BitmapFactory.decodeResource(getContext().getResources(),
				deleteIconId);
		int dragIconId = UZResourcesIDFinder.getResDrawableID("imageedit_icon_drag");
		dragIconBmp = BitmapFactory.decodeResource(getContext().getResources(),
				dragIconId);

		//初始化缓存路径
		SAVE_PATH = getContext().getExternalCacheDir().getAbsolutePath()
				+ "/imageEdit";
		File file = new File(SAVE_PATH);
		if(!file.exists()){
			file.mkdirs();
		}



	}

	// 开启绘图模式
	public void startPaint() {
		// Keeps the shape in progress with the brush it was drawn with, before a new brush is set.
		addShape(drawType);
		// With the selection cleared, deleteCurrentShape removes nothing from the list; it only
		// collapses start onto end so no leftover working shape is drawn.
		currentShape = null;
		deleteCurrentShape();
		// From here on onTouchEvent handles touches itself.
		isStartPaint = true;
	}

	/**
	 * Puts a text box at (startX, startY) in edit mode: its width is the text measured at 25 dip
	 * and its height 25 dip, e.g. text measuring 120 px at startX 40 gives endX 160. A given shape
	 * takes the same box, and the tag is set so a later move starts from it.
	 */
	public void setPaintText(String text, int startX, int startY, int color,
			Shape shape) {
		isEditMode = true;
		this.drawedText = text;
		Log.i("debug", "text: " + text);
		drawedTextSize = UZUtility.dipToPix(25);
		mPaint.setTextSize(drawedTextSize);
		mPaint.setColor(color);
		this.startX = startX;
		this.startY = startY;
		endX = startX + (int) mPaint.measureText(text);
		endY = startY + drawedTextSize;
		location.startX = this.startX;
		location.startY = this.startY;
		location.endX = this.endX;
		location.endY = this.endY;
		if (shape != null) {
			shape.startX = this.startX;
			shape.startY = this.startY;
			shape.endX = this.endX;
			shape.endY = this.endY;
			mPaint.setTextSize(shape.textSize);
		}
		setTag(location);
		invalidate();
	}

	// 设置背景图
	public void setImageBitmap(Bitmap bmp) {
		// Offsets center the scaled bitmap on any axis where it is smaller than the box; e.g. a
		// 1080x600 box with a 1080x540 bitmap gives bitmapOffsetY 30 and bitmapOffsetX 0.
		paintedBmp = computeBmp(bmp);
		// A bitmap that fills the view on an axis has no offset there, also after a reset.
		bitmapOffsetX = bitmapOffsetY = 0;
		if (paintedBmp.getHeight() < mHeight) {
			bitmapOffsetY = (mHeight - paintedBmp.getHeight()) / 2;
		}
		if (paintedBmp.getWidth() < mWidth) {
			bitmapOffsetX = (mWidth - paintedBmp.getWidth()) / 2;
		}
		// A start corner clamped to these limits keeps its delete icon, drawn DRAW_OFFSET around
		// it, over the bitmap.
		startLimitX = bitmapOffsetX + DRAW_OFFSET;
		startLimitY = bitmapOffsetY + DRAW_OFFSET;

		endLimitX = bitmapOffsetX + paintedBmp.getWidth() - DRAW_OFFSET;
		endLimitY = bitmapOffsetY + paintedBmp.getHeight() - DRAW_OFFSET;
		Log.i("debug", "startLimitX : " + startLimitX);
		Log.i("debug", "startLimitY : " + startLimitY);
		Log.i("debug", "endLimitX : " + endLimitX);
		Log.i("debug", "endLimitY : " + endLimitY);
	}

	/**
	 * Only later computeBmp and setImageBitmap calls use the new size, so setImageBitmap must run
	 * again for it to take effect.
	 */
	public void reset() {
		mWidth = getWidth();
		mHeight = getHeight();
	}

	// 设置绘制图形画笔颜色
	public void setPaintColor(int paintColor) {
		// Used for the working shape in onDraw and stored into shapes committed afterwards; stored
		// shapes keep their own color.
		this.paintColor = paintColor;
	}

	// 设置绘制图形画笔宽度
	public void setPaintStrokeWidth(int paintStrokeWidth) {
		this.strokeWidth = paintStrokeWidth;
	}

	// 设置涂鸦笔颜色
	public void setBrushColor(int brushColor) {
		// Sets mPaint directly, so the next draw method that sets a color replaces it.
		mPaint.setColor(brushColor);
	}

	// 设置涂鸦笔宽度
	public void setBrushStrokeWidth(int brushStrokeWidth) {
		mPaint.setStrokeWidth(brushStrokeWidth);
	}

	/**
	 * Insets both ends toward each other by DRAW_OFFSET per axis so the line sits between the
	 * handles drawFrame draws; e.g. start (100,300), end (300,100) with an offset of 36 is AREA_1
	 * and draws (136,264) to (264,136).
	 */
	public void drawLine(Canvas canvas, int startX, int startY, int endX,
			int endY, int color, int strokeWidth) {
		mPaint.setColor(color);
		mPaint.setStrokeWidth(strokeWidth);

		int area = judgeArea(startX, startY, endX, endY);

		int sX = startX, sY = startY, eX = endX, eY = endY;
		switch (area) {
		case AREA_1:
			sX = startX + DRAW_OFFSET;
			sY = startY - DRAW_OFFSET;
			eX = endX - DRAW_OFFSET;
			eY = endY + DRAW_OFFSET;
			break;
		case AREA_2:
			sX = startX - DRAW_OFFSET;
			sY = startY - DRAW_OFFSET;
			eX = endX + DRAW_OFFSET;
			eY = endY + DRAW_OFFSET;
			break;
		case AREA_3:
			sX = startX - DRAW_OFFSET;
			sY = startY + DRAW_OFFSET;
			eX = endX + DRAW_OFFSET;
			eY = endY - DRAW_OFFSET;
			break;
		case AREA_4:
			sX = startX + DRAW_OFFSET;
			sY = startY + DRAW_OFFSET;
			eX = endX - DRAW_OFFSET;
			eY = endY - DRAW_OFFSET;
			break;

		default:
			break;
		}
		// The length is taken after the inset, so a line long enough to store can still be skipped
		// here.
		int lineDistance = getLineDistance(sX, sY, eX, eY);
		if (lineDistance < UZUtility.dipToPix(20)) {
			return;
		}
		Log.i(DEBUG_TAG, "lineDistance : " + lineDistance);
		canvas.drawLine(sX, sY, eX, eY, mPaint);
	}

	/**
	 * Classifies the end point against the start in screen axes, where y grows downward: AREA_1
	 * up-right, AREA_2 up-left, AREA_3 down-left; down-right and any end on the same row or column
	 * fall to AREA_4.
	 */
	public int judgeArea(int startX, int startY, int endX, int endY) {
		// area1 右上
		if (endX > startX && endY < startY)
			return AREA_1;
		if (endX < startX && endY < startY)
			return AREA_2;
		if (endX < startX && endY > startY)
			return AREA_3;
		return AREA_4;

	}

	// 绘制矩形
	public void drawRect(Canvas canvas, int startX, int startY, int endX,
			int endY, int color, int strokeWidth) {
		if (mRect == null) {
			mRect = new Rect();
		}
		// Insets each side by DRAW_OFFSET so the stroke sits inside the frame; e.g. start
		// (100,100), end (300,200) with an offset of 36 give left 136, top 136, right 264, bottom
		// 164.
		mRect.left = startX + DRAW_OFFSET;
		mRect.top = startY + DRAW_OFFSET;
		mRect.right = endX - DRAW_OFFSET;
		mRect.bottom = endY - DRAW_OFFSET;
		// A box narrower or shorter than twice DRAW_OFFSET inverts here and is not drawn.
		if (mRect.left <= mRect.right && mRect.bottom >= mRect.top) {
			mPaint.setColor(color);
			mPaint.setStrokeWidth(strokeWidth);
			canvas.drawRect(mRect, mPaint);
		}

	}

	// 绘制圆
	@SuppressLint("NewApi")
	public void drawCircle(Canvas canvas, int startX, int startY, int endX,
			int endY, int color, int strokeWidth) {
		mPaint.setColor(color);
		mPaint.setStrokeWidth(strokeWidth);
		// Draws the oval inside the box inset by DRAW_OFFSET; boxes no larger than DRAW_OFFSET on
		// an axis, including ones whose end lies left of or above the start, draw nothing.
		if (endX - startX > DRAW_OFFSET && endY - startY > DRAW_OFFSET) {
			tmpRectF.left = startX + DRAW_OFFSET;
			tmpRectF.top = startY + DRAW_OFFSET;
			tmpRectF.right = endX - DRAW_OFFSET;
			tmpRectF.bottom = endY - DRAW_OFFSET;
			canvas.drawOval(tmpRectF, mPaint);
		}
	}

	public void drawText(Canvas canvas, int startX, int startY, String drawText) {
		// Uses whatever size, color, style and alignment mPaint was left with.
		canvas.drawText(drawText, startX, startY, mPaint);
	}

	// 笔迹保存图层
	public void drawShapes(Canvas canvas, int offsetX, int offsetY) {
		// Draws the stored shapes in list order, so later ones cover earlier ones; the offset is
		// subtracted from every point, 0 on screen and the bitmap offset in save.
		for (int i = 0; i < shapeList.size(); i++) {

			Shape shape = shapeList.get(i);

			if (shape.shapeType == TYPE_LINE) {
				drawLine(canvas, shape.startX - offsetX, shape.startY - offsetY,
						shape.endX - offsetX, shape.endY - offsetY, shape.color,
						shape.strokeWidth);
			}

			if (shape.shapeType == TYPE_RECT) {
				drawRect(canvas, shape.startX - offsetX, shape.startY - offsetY,
						shape.endX - offsetX, shape.endY - offsetY, shape.color,
						shape.strokeWidth);
			}

			if (shape.shapeType == TYPE_CIRCLE) {
				drawCircle(canvas, shape.startX - offsetX, shape.startY
						- offsetY, shape.endX - offsetX, shape.endY - offsetY,
						shape.color, shape.strokeWidth);
			}

			if (shape.shapeType == TYPE_TEXT) {

				// The text size comes from the stored box width in drawTextInCenter, not from
				// Shape.textSize.
				drawTextInCenter(canvas, shape.startX - offsetX, shape.startY
						- offsetY, shape.endX - offsetX, shape.endY - offsetY,
						shape.text, shape.color);
			}

			if (shape.shapeType == TYPE_ARROW) {
				drawArrow(canvas, shape.startX - offsetX, shape.startY - offsetY,
						shape.endX - offsetX, shape.endY - offsetY, shape.color);
			}
		}
	}

	/**
	 * Screen drawing, where shapes are stored in view coordinates.
	 */
	public void drawShapes(Canvas canvas) {
		drawShapes(canvas, 0, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Order matters: background, stored shapes, edit frame, then the working shape on top.
		canvas.drawBitmap(paintedBmp, bitmapOffsetX, bitmapOffsetY, mPaint);

		drawShapes(canvas);

		if (isEditMode) {
			drawFrame(canvas, startX, startY, endX, endY);
		}

		// While a stored shape is selected the working box mirrors it and drawShapes already drew
		// it, so it is drawn once.
		if (currentShape == null) {
			// The working shape uses the current brush settings.
			if (drawType == TYPE_LINE) {
				drawLine(canvas, startX, startY, endX, endY, paintColor,
						strokeWidth);
			}
			if (drawType == TYPE_RECT) {
				drawRect(canvas, startX, startY, endX, endY, paintColor,
						strokeWidth);
			}

			if (drawType == TYPE_TEXT) {
				drawTextInCenter(canvas, startX, startY, endX, endY, drawedText, paintColor);
			}

			if (drawType == TYPE_ARROW) {
				drawArrow(canvas, startX, startY, endX, endY, paintColor);
			}

			if (drawType == TYPE_CIRCLE) {
				drawCircle(canvas, startX, startY, endX, endY, paintColor,
						strokeWidth);
			}
		}

	}

	/**
	 * Keeps aspect ratio by dividing both sides by the larger of the two size ratios; e.g. a
	 * 2000x1000 source in a 1000x800 box gives ratios 2.0 and 1.25 and becomes 1000x500. Sources
	 * smaller than the box are scaled up; null returns null.
	 */
	public Bitmap computeBmp(Bitmap srcBmp) {
		if (srcBmp == null) {
			return null;
		}
		double div_x = (double) srcBmp.getWidth() / mWidth;
		double div_y = (double) srcBmp.getHeight() / mHeight;

		Bitmap b;
		if (div_x > div_y) {
			b = Bitmap.createScaledBitmap(srcBmp,
					(int) (srcBmp.getWidth() / div_x),
					(int) (srcBmp.getHeight() / div_x), true);
		} else {
			b = Bitmap.createScaledBitmap(srcBmp,
					(int) (srcBmp.getWidth() / div_y),
					(int) (srcBmp.getHeight() / div_y), true);
		}
		return b;
	}

	/**
	 * Commits the working shape first so it is in the output; the image has the scaled
	 * background's size, not the source's.
	 */
	public String save(String path) {
		if (paintedBmp == null)
			return null;
		// 添加到shapeList
		addShape(drawType);
		Bitmap b = Bitmap.createBitmap(paintedBmp.getWidth(),
				paintedBmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		// 在图片上绘制出所有笔迹
		canvas.drawBitmap(paintedBmp, 0, 0, mPaint);
		drawShapes(canvas, bitmapOffsetX, bitmapOffsetY);

		String savePath;
		// A null or empty path selects a timestamped .jpg in SAVE_PATH.
		if (!TextUtils.isEmpty(path)) {
			savePath = path;
		} else {
			savePath = SAVE_PATH + "/" + System.currentTimeMillis() + ".jpg";
		}

		File file = new File(savePath);
		// Missing parent folders are created before writing.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		try {
			FileOutputStream fos = new FileOutputStream(savePath);
			// JPEG at quality 100; JPEG keeps no alpha channel.
			b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A null return means the file could not be written.
			savePath = null;
		}
		return savePath;
	}

	@SuppressLint("NewApi")
	public void drawTextInCenter(Canvas canvas, int startX, int startY,
			int endX, int endY, String text, int textColor) {

		if (drawedTextRect == null) {
			drawedTextRect = new Rect();
		}

		drawedTextRect.left = startX;
		drawedTextRect.top = startY;
		drawedTextRect.right = endX;
		drawedTextRect.bottom = endY;

		// Size is box width divided by character count, so text stretches with its box; e.g. a 300
		// px box holding 6 characters gives size 50. Empty text keeps size 0.
		int textSize = 0;
		if (text.length() > 0) {
			textSize = (endX - startX) / text.length();
		}
		Log.i(DEBUG_TAG, text + "endX : " + endX + "startX : " + startX);
		Log.i(DEBUG_TAG, text + "textSize : " + textSize);
		mPaint.setTextLocale(Locale.CHINESE);
		mPaint.setTextSize(textSize);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(textColor);
		Paint.FontMetricsInt fontMetrics = mPaint
				.getFontMetricsInt();
		// Centers the glyph box vertically; font metrics top is negative, so the baseline lies
		// (height - bottom + top) / 2 - top below the box top; e.g. height 100, top -46, bottom 12
		// give 21 + 46 = 67.
		int baseline = drawedTextRect.top
				+ ((drawedTextRect.bottom - drawedTextRect.top
						- fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top);

		// 水平居中，drawText传入drawedTextRect.centerX()
		mPaint.setTextAlign(Paint.Align.CENTER);

		canvas.drawText(text, drawedTextRect.centerX(), baseline, mPaint);
		// Restores STROKE for the shape draws that follow; CENTER alignment stays set.
		mPaint.setStyle(Paint.Style.STROKE);

	}

	public boolean isClickDragBtn(int x, int y) {
		// 判断是否是点击了拖动按钮
		Log.i(DEBUG_TAG, "excute 2 ..." + x + " " + y);
		// Hit square is twice DRAW_OFFSET wide and centered on the end corner, where drawFrame
		// puts the drag icon; its edges do not count.
		if (x > endX - DRAW_OFFSET && y > endY - DRAW_OFFSET
				&& x < endX + DRAW_OFFSET && y < endY + DRAW_OFFSET) {
			return true;
		}
		return false;
	}

	public boolean isClickDeleteBtn(int x, int y) {
		// 判断是否是点击了删除按钮
		if (x > startX - DRAW_OFFSET && y > startY - DRAW_OFFSET
				&& x < startX + DRAW_OFFSET && y < startY + DRAW_OFFSET) {
			return true;
		}
		return false;
	}

	public void drawFrame(Canvas canvas, int startX, int startY, int endX,
			int endY) {

		Rect src = new Rect();
		src.left = 0;
		src.top = 0;
		src.right = deleteIconBmp.getWidth();
		src.bottom = deleteIconBmp.getHeight();

		// Both icons are scaled into squares twice DRAW_OFFSET wide centered on the start and end
		// corners, the areas the two hit tests check.
		Rect dst = new Rect();
		// 定义删除按钮绘制范围
		dst.left = startX - DRAW_OFFSET;
		dst.top = startY - DRAW_OFFSET;
		dst.right = startX + DRAW_OFFSET;
		dst.bottom = startY + DRAW_OFFSET;

		Rect dst1 = new Rect();
		// 定义拖动按钮绘制范围
		dst1.left = endX - DRAW_OFFSET;
		dst1.top = endY - DRAW_OFFSET;
		dst1.right = endX + DRAW_OFFSET;
		dst1.bottom = endY + DRAW_OFFSET;

		// 绘制一个外框
		if (drawType == TYPE_CIRCLE || drawType == TYPE_RECT || drawType == TYPE_TEXT) {
			// Which frame shows depends on drawType, the brush, not on the selected shape's type;
			// boxes appear only once wider and taller than DRAW_OFFSET.
			if (endX - startX > DRAW_OFFSET && endY - startY > DRAW_OFFSET) {
				canvas.drawRect(startX, startY, endX, endY, framePaint);
				// 在外框两角绘制删除和拖动图标
				canvas.drawBitmap(deleteIconBmp, src, dst, mPaint);
				canvas.drawBitmap(dragIconBmp, src, dst1, mPaint);
			}
		}
		int lineDistance = getLineDistance(startX, startY, endX, endY);
		// 绘制直线和箭头
		if (drawType == TYPE_LINE || drawType == TYPE_ARROW) {

			// Lines and arrows get no outline, only the two icons at their raw ends, once longer
			// than 20 dip.
			if (lineDistance > UZUtility.dipToPix(20)) {
				canvas.drawBitmap(deleteIconBmp, src, dst, mPaint);
				canvas.drawBitmap(dragIconBmp, src, dst1, mPaint);
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 判断是否开启绘图模式
		if (!isStartPaint) {
			// 没有开启绘图模式, 执行默认的base的OnTouch事件
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			downX = (int) event.getX();
			downY = (int) event.getY();

			// 点击位置不在绘制范围内时交由默认处理
			if (downX < startLimitX || downX > endLimitX || downY < startLimitY
					|| downY > endLimitY) {
				return super.onTouchEvent(event);
			}

			if (mEventListener != null && dragEventEnable) {
				mEventListener.onDragStart();
			}

			// Normalized bounds for lines and arrows, whose end may lie left of or above the
			// start.
			int maxEndX = Math.max(endX, startX);
			int minEndX = Math.min(endX, startX);
			int maxEndY = Math.max(endY, startY);
			int minEndY = Math.min(endY, startY);

			// A press on the current box, grown by DRAW_OFFSET, selects it for moving; the handle
			// checks below can switch that to resizing or deletion.
			if (event.getX() > startX - DRAW_OFFSET
					&& event.getY() > startY - DRAW_OFFSET
					&& event.getX() < endX + DRAW_OFFSET
					&& event.getY() < endY + DRAW_OFFSET
					&& (drawType == TYPE_CIRCLE || drawType == TYPE_RECT || drawType == TYPE_TEXT)
					) {
				isEditMode = true;
				isCanMove = true;
				Log.i(DEBUG_TAG, "excute 1 ...");
				// 判断是否是点击了拖动按钮
				if (isClickDragBtn((int) event.getX(), (int) event.getY())) {
					isCanDrag = true;
					isCanMove = false;
				}
				// 判断是否是点击了删除按钮
				if (isClickDeleteBtn((int) event.getX(), (int) event.getY())) {
					isCanMove = false;
					if (currentShape != null) {
						shapeList.remove(currentShape);
						Log.i(DEBUG_TAG, "remove : " + shapeList.size());
					}
					// 点击删除按钮时清除所有绘制位置
					endX = startX;
					endY = startY;
					location.endX = startX;
					location.endY = startY;
					setTag(location);
					isEditMode = false;
					invalidate();
					isEditMode = true;
				}

			} else if (event.getX() > minEndX - DRAW_OFFSET
					&& event.getY() > minEndY - DRAW_OFFSET
					&& event.getX() < maxEndX + DRAW_OFFSET
					&& event.getY() < maxEndY + DRAW_OFFSET
					&& (drawType == TYPE_ARROW || drawType == TYPE_LINE)) {
				isEditMode = true;
				isCanMove = true;
				Log.i(DEBUG_TAG, "excute 2 ...");
				// 判断是否是点击了拖动按钮
				if (isClickDragBtn((int) event.getX(), (int) event.getY())) {
					isCanDrag = true;
					isCanMove = false;
					Log.i(DEBUG_TAG, "drag button click");
				}
				// 判断是否是点击了删除按钮
				if (isClickDeleteBtn((int) event.getX(), (int) event.getY())) {
					isCanMove = false;
					Log.i(DEBUG_TAG, "delete button click");
					if (currentShape != null) {
						shapeList.remove(currentShape);
						Log.i(DEBUG_TAG, "remove : " + shapeList.size());
					}
					// 点击删除按钮时清除所有绘制位置
					endX = startX + DRAW_OFFSET;
					endY = startY + DRAW_OFFSET;
					location.endX = startX + DRAW_OFFSET;
					location.endY = startY + DRAW_OFFSET;
					setTag(location);
					isEditMode = false;
					invalidate();
					isEditMode = true;
				}
			} else {
				// 将已经绘制的笔添加到笔列表中
				addShape(drawType);
				// 判断点击取值是否在shapeList中
				Shape shape = findShapeByPosition(downX, downY);
				// Shapes are searched newest first; the working box and tag take the hit shape's
				// corners so moving starts from where it is.
				if (shape != null) {
					// 文字被选中时回调
					if (shape.shapeType == TYPE_TEXT && mOnTextSelectedListener != null) {
						mOnTextSelectedListener.onTextSelected(shape);
					}
					Log.i(DEBUG_TAG, "excute 3 ...");
					currentShape = shape;
					// 编辑模式
					isEditMode = true;
					isCanMove = true;
					isCanDrag = true;

					startX = shape.startX;
					startY = shape.startY;
					endX = shape.endX;
					endY = shape.endY;
					// 记录shape的位置，供平移时使用
					location.startX = shape.startX;
					location.startY = shape.startY;
					location.endX = shape.endX;
					location.endY = shape.endY;

					// 重绘界面
					invalidate();

				} else {
					// 将当前笔空置
					currentShape = null;
					Log.i(DEBUG_TAG, "excute 4 ...");
					// 点击到未绘制的地方时，将起点置为点击位置
					startX = downX;
					startY = downY;
					endX = downX;
					endY = downY;
					isEditMode = true;
					// For text the press only reports the point, drawedTextSize and paintColor to
					// the input listener; no box is started here, as setPaintText is what sizes a
					// text box.
					if (drawType == TYPE_TEXT && mOnTextInputListener != null) {
						mOnTextInputListener.onTextInput(startX, startY,
								drawedTextSize, paintColor);
						// 禁用编辑模式
						isEditMode = false;
						// 清空输入缓存
						drawedText = "";
						invalidate();
						// Leaving here keeps isCanDrag off and edit mode off, so the moves that
						// follow change nothing.
						break;
					}
					// The new shape grows from the press point as its end corner is dragged.
					isCanDrag = true;
				}

			}

			break;

		case MotionEvent.ACTION_MOVE:
			moveX = (int) event.getX();
			moveY = (int) event.getY();

			// 对移动的位置做判断，将移动的位置限制在绘制范围内
			if (moveX <= startLimitX) {
				moveX = startLimitX;
			}
			if (moveX >= endLimitX) {
				moveX = endLimitX;
			}

			if (moveY <= startLimitY) {
				moveY = startLimitY;
			}
			if (moveY >= endLimitY) {
				moveY = endLimitY;
			}

			if (mEventListener != null && dragEventEnable) {
				mEventListener.onDraging();
			}

			if (isEditMode) {
				// 编辑模式
				if (isCanMove) {
					// The offset is measured from the press, not the last move, and added to the
					// tag's corners, so steps do not accumulate; e.g. tag start (100,100), end
					// (200,150), press x 150, move x 180 gives tempX 30, start 130, end 230.
					int tempX = moveX - downX;
					int tempY = moveY - downY;
					Location loc = (Location) getTag();
					// The offset stops where the shape's first side meets a limit, so the shape keeps its size.
					tempX = Math.max(startLimitX - Math.min(loc.startX, loc.endX), Math.min(endLimitX - Math.max(loc.startX, loc.endX), tempX));
					tempY = Math.max(startLimitY - Math.min(loc.startY, loc.endY), Math.min(endLimitY - Math.max(loc.startY, loc.endY), tempY));
					startX = loc.startX + tempX;
					if (startX <= startLimitX) {
						startX = startLimitX;
					}
					endX = loc.endX + tempX;
					if (endX >= endLimitX) {
						endX = endLimitX;
					}
					startY = loc.startY + tempY;
					if (startY <= startLimitY) {
						startY = startLimitY;
					}
					endY = loc.endY + tempY;
					if (endY >= endLimitY) {
						endY = endLimitY;
					}
					// A selected stored shape is updated in place, so the list holds the new
					// position without re-adding it.
					if (currentShape != null) {
						currentShape.startX = startX;
						currentShape.startY = startY;
						currentShape.endX = endX;
						currentShape.endY = endY;
						postInvalidate();
					}
					postInvalidate();
				} else if (isCanDrag) {
					// Only the end corner follows the finger; the start stays fixed.
					endX = moveX;
					endY = moveY;

					// 调整直径,防止endX小于startX之后影响绘制
					if (drawType == TYPE_CIRCLE || drawType == TYPE_RECT || drawType == TYPE_TEXT) {
						if (endX <= startX) {
							endX = startX;
						}

						if (endY <= startY) {
							endY = startY;
						}
					}
					if (currentShape != null) {
						currentShape.startX = startX;
						currentShape.startY = startY;
						currentShape.endX = endX;
						currentShape.endY = endY;
						postInvalidate();
					}
					postInvalidate();
				}

			}

			break;
		case MotionEvent.ACTION_UP:
			// Saves the final corners as the tag so the next move starts from them.
			isCanDrag = false;
			isCanMove = false;
			location.startX = startX;
			location.startY = startY;
			location.endX = endX;
			location.endY = endY;
			setTag(location);
			// Reports the selected shape's settings, or the brush's when none is selected.
			if (mEventListener != null && clickEventEnable) {
				if (currentShape != null) {
					mEventListener.onClick(currentShape.color,
							currentShape.strokeWidth, currentShape.shapeType,
							currentShape.textSize);
				} else {
					mEventListener.onClick(paintColor, strokeWidth, drawType,
							drawedTextSize);
				}
			}

			if (mEventListener != null && dragEventEnable) {
				mEventListener.onDragEnd();
			}
			break;

		}
		// Returning true while painting keeps the rest of the gesture coming to this view.
		return true;
	}

	// 点击删除时，清除当前图像
	public void deleteCurrentShape() {
		// Removes a selected stored shape, and collapses start onto end so the in-progress shape has zero size.
		if (currentShape != null) {
			shapeList.remove(currentShape);
		}
		startX = endX;
		startY = endY;
		location.startX = startX;
		location.startY = startY;
		location.endX = location.startX;
		location.endY = location.startY;
		setTag(location);
		invalidate();
	}

	// 设置绘制模式， 矩形或直线
	public void setDrawType(int drawType) {
		// Affects new shapes, the working shape's drawing, drawFrame and the touch hit tests;
		// stored shapes keep their type.
		this.drawType = drawType;
	}

	public void setDrawedTextSize(int textSize) {
		// Stored into new text shapes and passed to listener callbacks; drawing sizes text from
		// its box instead.
		this.drawedTextSize = textSize;
	}

	// 清除内容为空的文字
	public void clearEmptyText() {
		// The index steps back after each removal so the element shifted into that slot is checked
		// too; e.g. two empty texts in a row are both removed.
		for (int i = 0; i < shapeList.size(); i++) {
			if (shapeList.get(i).shapeType == TYPE_TEXT) {
				if (TextUtils.isEmpty(shapeList.get(i).text)) {
					shapeList.remove(i);
					i--;
				}
			}
		}
		invalidate();
	}

	// 在将当前所绘制的自动添加到shapeList中
	public void addShape(int type) {
		// While a stored shape is selected it is the one in progress, whatever the brush type.
		if (currentShape != null) {
			return;
		}
		// Skips a box already stored with the same corners and type, so committing the same
		// working box twice, as in startPaint then save, stores it once.
		if (hasShape(startX, startY, endX, endY, type)) {
			return;
		}
		Shape shape = new Shape();
		shape.startX = startX;
		shape.startY = startY;
		shape.endX = endX;
		shape.endY = endY;

		// Boxes narrower or shorter than DRAW_OFFSET are dropped, so a press without a drag stores
		// nothing.
		if ((endX - startX < DRAW_OFFSET || endY - startY < DRAW_OFFSET)
				&& (type == TYPE_CIRCLE || type == TYPE_RECT || type == TYPE_TEXT)) {
			Log.i(DEBUG_TAG, "not added!");
			return;
		}
		if (type == TYPE_LINE || type == TYPE_ARROW) {
			int distance = getLineDistance(shape.startX, shape.startY,
					shape.endX, shape.endY);
			// Lines and arrows under 20 dip between their raw ends are dropped.
			if (distance < UZUtility.dipToPix(20)) {

				return;
			}
		}
		switch (type) {
		case TYPE_LINE:
			shape.shapeType = TYPE_LINE;
			shape.color = paintColor;
			shape.strokeWidth = strokeWidth;
			break;
		case TYPE_CIRCLE:
			shape.shapeType = TYPE_CIRCLE;
			shape.color = paintColor;
			shape.strokeWidth = strokeWidth;
			break;
		case TYPE_RECT:
			shape.shapeType = TYPE_RECT;
			shape.color = paintColor;
			shape.strokeWidth = strokeWidth;
			break;
		case TYPE_ARROW:
			// Arrows store no stroke width.
			shape.shapeType = TYPE_ARROW;
			shape.color = paintColor;
			break;
		case TYPE_TEXT:
			shape.shapeType = TYPE_TEXT;
			shape.text = drawedText;
			// Empty text is not stored.
			if (TextUtils.isEmpty(shape.text))
				return;
			shape.color = paintColor;
			shape.textSize = drawedTextSize;
			Log.i(DEBUG_TAG, "text shape added");
			break;
		}

		shapeList.add(shape);
		Log.i(DEBUG_TAG, "add Shape : " + shapeList.size());
	}

	public int getLineDistance(int x1, int y1, int x2, int y2) {
		// Distance truncated toward zero; e.g. (0,0) to (30,40) gives 2500 and then 50.
		int c = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
		return (int) Math.sqrt(c);
	}

	public boolean hasShape(int startX, int startY, int endX, int endY,
			int shapeType) {
		boolean isContain = false;
		for (int i = 0; i < shapeList.size(); i++) {
			Shape shape = shapeList.get(i);
			// Exact match on all four corners and type, so a box shifted by one pixel counts as
			// new.
			if (shape.startX == startX && shape.startY == startY
					&& shape.endX == endX && shape.endY == endY
					&& shape.shapeType == shapeType) {
				isContain = true;
				break;
			}
		}
		return isContain;
	}

	// 根据点击位置查找shapeList中的对应shape对象
	public Shape findShapeByPosition(int x, int y) {
		// Walks from the end, so the most recently added shape under the point wins.
		for (int i = 0; i < shapeList.size(); i++) {

			Shape shape = shapeList.get(shapeList.size() - i - 1);
			// The first test assumes the start is top-left; the second repeats it with normalized
			// bounds for shapes whose end lies left of or above the start. Both grow the box by
			// DRAW_OFFSET so handle areas count as hits.
			if (x > shape.startX - DRAW_OFFSET && y > shape.startY - DRAW_OFFSET
					&& x < shape.endX + DRAW_OFFSET
					&& y < shape.endY + DRAW_OFFSET) {
				return shape;
			} else {
				int maxEndX = Math.max(shape.endX, shape.startX);
				int minEndX = Math.min(shape.endX, shape.startX);
				int maxEndY = Math.max(shape.endY, shape.startY);
				int minEndY = Math.min(shape.endY, shape.startY);
				if (x > minEndX - DRAW_OFFSET && y > minEndY - DRAW_OFFSET
						&& x < maxEndX + DRAW_OFFSET
						&& y < maxEndY + DRAW_OFFSET) {
					return shape;
				}
			}

		}
		return null;

	}

	// 箭头
	public void drawArrow(Canvas canvas, int x0, int y0, int x1, int y1,
			int arrowColor) {

		// 增加画笔颜色
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(arrowColor);

		int area = judgeArea(x0, y0, x1, y1);

		// The shaft ends are inset the same way as in drawLine.
		int sX = x0, sY = y0, eX = x1, eY = y1;
		switch (area) {
		case AREA_1:
			sX = x0 + DRAW_OFFSET;
			sY = y0 - DRAW_OFFSET;
			eX = x1 - DRAW_OFFSET;
			eY = y1 + DRAW_OFFSET;
			break;
		case AREA_2:
			sX = x0 - DRAW_OFFSET;
			sY = y0 - DRAW_OFFSET;
			eX = x1 + DRAW_OFFSET;
			eY = y1 + DRAW_OFFSET;
			break;
		case AREA_3:
			sX = x0 - DRAW_OFFSET;
			sY = y0 + DRAW_OFFSET;
			eX = x1 + DRAW_OFFSET;
			eY = y1 - DRAW_OFFSET;
			break;
		case AREA_4:
			sX = x0 + DRAW_OFFSET;
			sY = y0 + DRAW_OFFSET;
			eX = x1 - DRAW_OFFSET;
			eY = y1 - DRAW_OFFSET;
			break;

		default:
			break;
		}
		int lineDistance = getLineDistance(sX, sY, eX, eY);
		if (lineDistance < UZUtility.dipToPix(20)) {
			return;
		}
		// The head is a triangle 8 dip tall with a 4 dip half-base: each side makes atan(4/8),
		// about 26.6 degrees, with the shaft and is sqrt(16+64), about 8.94 dip, long.
		double H = UZUtility.dipToPix(8); // 箭头高度
		double L = UZUtility.dipToPix(4); // 底边的一半
		double awrad = Math.atan(L / H); // 箭头角度
		double arraow_len = Math.sqrt(L * L + H * H); // 箭头的长度
		// Each side is the shaft direction rotated by plus or minus that angle and scaled to the
		// side length; subtracting it from the tip points back along the shaft and gives the two
		// base corners.
		double[] arrXY_1 = rotateVec(eX - sX, eY - sY, awrad, true, arraow_len);
		double[] arrXY_2 = rotateVec(eX - sX, eY - sY, -awrad, true, arraow_len);
		double x_3 = eX - arrXY_1[0]; // (x_3,y_3)是第一端点
		double y_3 = eY - arrXY_1[1];
		double x_4 = eX - arrXY_2[0]; // (x_4,y_4)是第二端点
		double y_4 = eY - arrXY_2[1];
		int x3 = (int) x_3;
		int y3 = (int) y_3;
		int x4 = (int) x_4;
		int y4 = (int) y_4;

		// The shaft uses the width mPaint last held, since arrows set no stroke width.
		canvas.drawLine(sX, sY, eX, eY, mPaint);

		Path triangle = new Path();
		triangle.moveTo(eX, eY);
		triangle.lineTo(x3, y3);
		triangle.lineTo(x4, y4);
		triangle.close();
		canvas.drawPath(triangle, mPaint);
		// STROKE is restored for the other shape draws.
		mPaint.setStyle(Paint.Style.STROKE);
	}

	// 矢量旋转
	public double[] rotateVec(int px, int py, double ang, boolean isChLen,
			double newLen) {

		double mathstr[] = new double[2];
		// 矢量旋转函数，参数含义分别是x分量、y分量、旋转角、是否改变长度、新长度
		double vx = px * Math.cos(ang) - py * Math.sin(ang);
		double vy = px * Math.sin(ang) + py * Math.cos(ang);
		// The result stays {0, 0} unless isChLen is true. The line under 20dp returns early in
		// drawArrow, so d is never zero here.
		if (isChLen) {
			double d = Math.sqrt(vx * vx + vy * vy);
			vx = vx / d * newLen;
			vy = vy / d * newLen;
			mathstr[0] = vx;
			mathstr[1] = vy;

		}
		return mathstr;
	}

	/**
	 * Called on a press on empty space while the brush is text, with the press point,
	 * drawedTextSize and paintColor.
	 */
	public interface OnTextInputListener {
		public void onTextInput(int x, int y, int textSize, int color);
	}

	/**
	 * Drag callbacks fire only after enableDragEvent and onClick only after enableClickEvent.
	 */
	public interface OnEventListener {
		public void onDragStart();

		// 事件结束
		public void onDragEnd();

		// 拖动中
		public void onDraging();

		// 点击事件
		public void onClick(int color, int strokeWidht, int drawType,
				int textSize);

	}

	/**
	 * Called with the stored text shape a press selects.
	 */
	public interface OnTextSelectedListener {
		public void onTextSelected(Shape shape);
	}

	public OnTextInputListener mOnTextInputListener;
	private OnTextSelectedListener mOnTextSelectedListener;

	public void setOnTextInputListener(OnTextInputListener listener) {
		this.mOnTextInputListener = listener;
	}

	public void setOnTextSelectedListener(OnTextSelectedListener listener) {
		mOnTextSelectedListener = listener;
	}

	/**
	 * Deletes the files directly inside SAVE_PATH; File.delete leaves non-empty subfolders in
	 * place.
	 */
	public void clearCache() {
		File tmpFile = new File(SAVE_PATH);
		int size = tmpFile.listFiles().length;
		File[] fileList = tmpFile.listFiles();
		for(int i = 0;i<size;i++){
			fileList[i].delete();
		}
	}

	/**
	 * Both start off, so a listener set without enabling these gets no calls.
	 */
	private boolean clickEventEnable = false;
	private boolean dragEventEnable = false;
	
	
	public void enableClickEvent(){
		clickEventEnable = true;
	}
	
	public void enableDragEvent(){
		dragEventEnable = true;
	}
	
	
	private OnEventListener mEventListener;

	public void setOnEventListener(OnEventListener eventListener) {
		mEventListener = eventListener;
	}

}
