/*
 * Freehand drawing surface backed by an offscreen bitmap. A touch gesture runs through
 * touch_start, touch_move and touch_up. The moves build a smoothed pencil path and a straight-line
 * erase path, onDraw shows the bitmap plus the stroke in progress, and touch_up draws the finished
 * stroke into the bitmap. The bitmap is made at the first real view size, either blank or loaded
 * from the file named by DiaryCanvasActivity.mPrvsDrawingFile. saveDrawing writes it back as PNG
 * to that file or to a new file in the attachments folder. Paints are created in onFinishInflate,
 * so the color and width setters need inflation to have finished.
 */
package com.cyveno.notebooks.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;

public class DiaryCanvas extends View {

    /**
     * Drawings are saved here as PNG files, and convertToMutable keeps its temp file in the same
     * folder.
     */
    String mStorageFolder;

    private static final float MINP = 0.25f;
    private static final float MAXP = 0.75f;


    /**
     * Holds every finished stroke; mCanvas draws into it, and onDraw copies it to the screen.
     */
    private Bitmap  mBitmap;
    private Canvas  mCanvas;
    private Path    mPath;
    private Paint   mBitmapPaint;
    private Paint   mPaint;
    private MaskFilter  mEmboss;
    private MaskFilter  mBlur;

    ArrayList<Path> mTempPath = new ArrayList<>();

    /**
     * Last color set with onColorChanged, so onPencilSelected can restore it after erasing.
     */
    private int mPencilColor = Color.RED;

    public DiaryCanvas(Context c, AttributeSet attr) {
        super(c, attr);
        mStorageFolder = c.getFilesDir().getAbsolutePath() + "/attachments";
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The width is divided by screen density, so at a density of 2 the 19 becomes a 9.5 pixel
        // stroke.
        mPaint.setStrokeWidth(19 / getResources().getDisplayMetrics().density);


        mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
        mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);

        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);


        mErasePath = new Path();

        mErasePaint = new Paint();
        mErasePaint.setAntiAlias(true);
        mErasePaint.setDither(true);
        mErasePaint.setXfermode(null);
        mErasePaint.setAlpha(0xff);
        mErasePaint.setStyle(Paint.Style.STROKE);
        mErasePaint.setStrokeJoin(Paint.Join.ROUND);
        mErasePaint.setStrokeCap(Paint.Cap.ROUND);
        // CLEAR mode makes covered pixels transparent; at density 2 the 88 gives a 44 pixel
        // eraser.
        mErasePaint.setStrokeWidth(88 / getResources().getDisplayMetrics().density);
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The bitmap is made only once, at the first size with both sides positive, so later size
        // changes keep the drawing at that first size.
        if(w > 0 && h > 0 && mBitmap == null) {
            // When DiaryCanvasActivity has set a previous drawing path, that drawing is loaded;
            // with no path, a blank bitmap is made.
            if(TextUtils.isEmpty(DiaryCanvasActivity.mPrvsDrawingFile)) {
                mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                if(!mBitmap.isMutable())
                    mBitmap = convertToMutable(mBitmap);
            }
            else{
                File f = new File(DiaryCanvasActivity.mPrvsDrawingFile);
                if(f.exists()){
                    Bitmap bmp = BitmapFactory.decodeFile(DiaryCanvasActivity.mPrvsDrawingFile);
                    if(bmp != null){
                        // Scaling to the view size lets a drawing saved at another size fill the
                        // view; if decoding fails, mBitmap stays null and nothing is drawn.
                        mBitmap = Bitmap.createScaledBitmap(bmp, w, h, true);
                        if(!mBitmap.isMutable())
                            mBitmap = convertToMutable(mBitmap);
                    }
                }
                else{
                    mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }
            }
            // mCanvas is made only for a usable mutable bitmap, since a Canvas cannot wrap an
            // immutable one.
            if(mBitmap != null && !mBitmap.isRecycled() && mBitmap.isMutable())
                mCanvas = new Canvas(mBitmap);
        }

    }

    private boolean mIsEraseMode;

    @Override
    protected void onDraw(Canvas canvas) {

        try {
            if (mBitmap != null && !mBitmap.isRecycled()) {

                canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
                // In erase mode the path is cleared straight out of the bitmap on every frame, so
                // erasing shows while the finger moves. Pencil strokes stay on the screen canvas
                // until touch_up commits them.
                if (mIsEraseMode) {
                    mCanvas.drawPath(mErasePath, mErasePaint);
                } else {
                    canvas.drawPath(mPath, mPaint);
                }

            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private Path mErasePath;
    private Paint mErasePaint;

    private float mX, mY;
    private static final float TOUCH_TOLERANCE = 4;

    /**
     * Both paths start at the touch point; the erase path is recreated so no earlier segment is
     * replayed.
     */
    private void touch_start(float x, float y) {
        try {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
            mErasePath = new Path();
            mErasePath.moveTo(x, y);
        }catch (Exception e){
            e.printStackTrace();

        }
    }

    private float moveX;
    private float moveY;

    private void touch_move(float x, float y) {
        try {
            moveX = x;
            moveY = y;
            // Curves toward the midpoint of the last and new points, using the last point as
            // control. From (10,10) to (20,30) the curve ends at (15,20), which smooths jagged
            // input.
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
            // The erase path uses straight segments through each raw point.
            mErasePath.lineTo(x, y);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void touch_up() {
        try {
            // Closes the gap between the last midpoint and the final touch point before the stroke
            // is committed.
            mPath.lineTo(mX, mY);
            if (mIsEraseMode) {
                mCanvas.drawPath(mErasePath, mErasePaint);
            } else {
                mCanvas.drawPath(mPath, mPaint);
            }
            // Resetting both paths stops onDraw from drawing a committed stroke again over the
            // bitmap.
            mPath.reset();
            mErasePath.reset();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event != null) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
        }
        // Always true so the view keeps getting the move and up events of a gesture that starts
        // here; other actions, such as cancel, are ignored.
        return true;
    }

    public int getColor(){
        if(mPaint != null)
            return mPaint.getColor();

        // Returns 0 before onFinishInflate creates the paint.
        return 0;
    }

    /**
     * Replaces the bitmap from onSizeChanged, if there is one (an undecodable previous drawing
     * leaves none), with a blank one at the current view size, recycling the old one first.
     */
    public void clear(){
        if(mBitmap != null)
            mBitmap.recycle();
        mBitmap = null;
        mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        invalidate();
    }


    public void onColorChanged(int color){
        // Also stored so the pencil color survives a switch to the eraser and back.
        mPaint.setColor(color);
        mPencilColor = color;
    }

    public void onStrokeWidthChanged(int width){
        mPaint.setStrokeWidth(width / getResources().getDisplayMetrics().density);
    }

    public void onEraserSelected(){
        mIsEraseMode = true;
    }
    public void onPencilSelected(){
        mIsEraseMode = false;
        // SRC writes stroke pixels as they are, replacing whatever lies under them.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        mPaint.setColor(mPencilColor);
    }

    public String saveDrawing(){
        String path = null;
        // An edited drawing overwrites its own file; a new one is named after the current time in
        // milliseconds.
        if(TextUtils.isEmpty(DiaryCanvasActivity.mPrvsDrawingFile))
            path     = mStorageFolder + "/" + getTimestampName() + ".png";
        else
            path = DiaryCanvasActivity.mPrvsDrawingFile;

        File f = new File(path);
        // Only the last folder level is created, so the app's files directory must already exist.
        if(!f.getParentFile().exists()){
            f.getParentFile().mkdir();
        }
        try (OutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality value 75 has no effect.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 75, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // null tells the caller nothing was saved.
            path = null;
        }
        return path;
    }

    private String getTimestampName(){
        return System.currentTimeMillis() + "";
    }

    /**
     * Makes a mutable copy of a bitmap by passing its pixels through a memory-mapped temp file, so
     * the source can be recycled before the copy is allocated. On FileNotFoundException or
     * IOException the trace is printed and the current imgIn is returned; onSizeChanged checks
     * isMutable on the result.
     */
    public Bitmap convertToMutable(Bitmap imgIn) {
        try {
            //this is the file going to use temporally to save the bytes.
            // This file will not be a image, it will store the raw image data.
            File file = new File(mStorageFolder + File.separator + "temp.tmp");

            //Open an RandomAccessFile
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

            // get the width and height of the source bitmap.
            int width = imgIn.getWidth();
            int height = imgIn.getHeight();
            Bitmap.Config type = imgIn.getConfig();

            //Copy the byte to the file
            java.nio.channels.FileChannel channel = randomAccessFile.getChannel();
            // The mapping holds exactly one bitmap's pixel bytes: a 100 by 50 ARGB_8888 image has
            // 400 bytes per row, so 20000 bytes.
            MappedByteBuffer map = channel.map(java.nio.channels.FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
            imgIn.copyPixelsToBuffer(map);
            //recycle the source bitmap, this will be no longer used.
            imgIn.recycle();
            System.gc();// try to force the bytes from the imgIn to be released

            //Create a new bitmap to load the bitmap again. Probably the memory will be available.
            imgIn = Bitmap.createBitmap(width, height, type);
            // copyPixelsToBuffer moved the position to the end, so it is rewound before the pixels
            // are read back.
            map.position(0);
            //load it back from temporary
            imgIn.copyPixelsFromBuffer(map);
            //close the temporary file and channel , then delete that also
            channel.close();
            randomAccessFile.close();

            // delete the temp file
            file.delete();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return imgIn;
    }

}
