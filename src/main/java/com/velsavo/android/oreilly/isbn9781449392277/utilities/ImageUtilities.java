package com.velsavo.android.oreilly.isbn9781449392277.utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Utility class to create book thumbnail and book cover.
 */
public final class ImageUtilities {

    // Radius of the shadow blur
    private static final float SHADOW_RADIUS = 12.0f;

    // Color of the shadow
    private static final int SHADOW_COLOR = 0x99000000;

    // Paint used to draw the edges
    private static final int EDGE_COLOR_START = 0x7f000000;
    private static final int EDGE_COLOR_END = 0x00000000;
    private static final float EDGE_START = 0.0f;
    private static final float EDGE_END = 4.0f;
    /**
     * The gradient runs from x = 0 to x = 4 and fades from dark to clear. CLAMP keeps everything
     * past x = 4 fully transparent, so only the first 4 pixels of a drawn rectangle get darker.
     */
    private static final Paint EDGE_PAINT = new Paint();
    static {
        final Shader edgeShader = new LinearGradient(EDGE_START, 0, EDGE_END, 0,
                EDGE_COLOR_START, EDGE_COLOR_END, Shader.TileMode.CLAMP);
        EDGE_PAINT.setShader(edgeShader);
    }
    private static final int END_EDGE_COLOR_START = 0x00000000;
    private static final int END_EDGE_COLOR_END = 0x4f000000;
    /**
     * This is the start edge in reverse, clear to dark over 0 to 4. It is drawn at the right side
     * of the cover after the canvas is translated.
     */
    private static final Paint END_EDGE_PAINT = new Paint();
    static {
        final Shader edgeShader = new LinearGradient(EDGE_START, 0, EDGE_END, 0, END_EDGE_COLOR_START,
                END_EDGE_COLOR_END, Shader.TileMode.CLAMP);
        END_EDGE_PAINT.setShader(edgeShader);
    }

    // Paint used to draw the folds
    private static final int FOLD_COLOR_START = 0x00000000;
    private static final int FOLD_COLOR_END = 0x26000000;
    private static final float FOLD_START = 5.0f;
    private static final float FOLD_END = 13.0f;
    private static final Paint FOLD_PAINT = new Paint();
    static {
        // The fold is dark only in the middle. It is clear at x = 5 and x = 13 and darkest at x =
        // 9, halfway between.
        final int[] folds = new int[] { FOLD_COLOR_START, FOLD_COLOR_END, FOLD_COLOR_START };
        final float[] positions = { 0.0f, 0.5f, 1.0f };
        final Shader foldShader = new LinearGradient(FOLD_START, 0, FOLD_END, 0, folds, positions,
                Shader.TileMode.CLAMP);
        FOLD_PAINT.setShader(foldShader);
    }

    // Paint used to draw the shadow
    private static final Paint SHADOW_PAINT = new Paint();
    static {
        // The shadow layer uses half of SHADOW_RADIUS. The opaque black fill is drawn under the
        // cover, so only the blurred shadow shows around it.
        SHADOW_PAINT.setShadowLayer(6.0f, 0.0f, 0.0f, SHADOW_COLOR);
        SHADOW_PAINT.setAntiAlias(true);
        SHADOW_PAINT.setFilterBitmap(true);
        SHADOW_PAINT.setColor(0xff000000);
        SHADOW_PAINT.setStyle(Paint.Style.FILL);
    }

    // Paint used to scale bitmaps
    private static final Paint SCALE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG);

    // Matrix reused between scaling operations
    private static volatile Matrix sScaleMatrix;

    private static final int mRawThumbnailCoverWidth = 90;

    private static final int mRawThumbnailCoverHeight = 120;

    private static final int mRawCoverWidth = 320;

    private static final int mRawCoverHeight = 480;

    private static final int mRawDetailsCoverWidth = 180;

    private static final int mRawDetailsCoverHeight = 280;

    private static int mThumbnailCoverHeight = mRawThumbnailCoverHeight;

    private static int mThumbnailCoverWidth = mRawThumbnailCoverWidth;

    private static int mCoverHeight = mRawCoverHeight;

    private static int mCoverWidth = mRawCoverWidth;

    private static int mDetailsCoverHeight = mRawDetailsCoverHeight;

    private static int mDetailsCoverWidth = mRawDetailsCoverWidth;

    /**
     * Each size is recomputed from the raw values, so repeated calls do not compound. The results
     * are truncated; at density 1.5 the thumbnail is 135x180 and the cover 480x720. Until this is
     * called, the raw sizes apply.
     */
    public static void setDensity(float density) {
        mThumbnailCoverHeight = (int) (density * mRawThumbnailCoverHeight);
        mThumbnailCoverWidth = (int) (density * mRawThumbnailCoverWidth);
        mCoverHeight = (int) (density * mRawCoverHeight);
        mCoverWidth = (int) (density * mRawCoverWidth);
        mDetailsCoverHeight = (int) (density * mRawDetailsCoverHeight);
        mDetailsCoverWidth = (int) (density * mRawDetailsCoverWidth);
    }

    private ImageUtilities() {
    }

    public static int getCoverWidth() {
        return mCoverWidth;
    }

    public static int getCoverHeight() {
        return mCoverHeight;
    }

    public static int getThumbnailCoverWidth() {
        return mThumbnailCoverWidth;
    }

    public static int getThumbnailCoverHeight() {
        return mThumbnailCoverHeight;
    }

    public static Bitmap createThumbnailBookCover(Bitmap original) {
        return createBookCover(original, mThumbnailCoverWidth, mThumbnailCoverHeight);
    }

    /**
     * The result fits inside the cover box and keeps the aspect ratio; it may scale up. For
     * example, 640x960 gives ratio 0.5 and a 320x480 result. Null input and OutOfMemoryError both
     * return null.
     */
    public static Bitmap createBookCover(Bitmap original) {
        Bitmap corrected;
        try {
            corrected = null;
            if (original != null) {
                final int width = original.getWidth();
                final int height = original.getHeight();

                final float ratio = Math.min((float) mCoverWidth / (float) width,
                        (float) mCoverHeight / (float) height);
                // On an exact fit the same instance is returned, not a new bitmap.
                if (ratio == 1.0f) {
                    corrected = original;
                } else {
                    final int targetWidth = (int) ((float) width * ratio);
                    final int targetHeight = (int) ((float) height * ratio);
                    corrected = Bitmap.createScaledBitmap(original, targetWidth, targetHeight, false);
                }
            }
        } catch (OutOfMemoryError e) {
            corrected = null;
        }

        return corrected;
    }

    /**
     * This follows the same rules as createBookCover(Bitmap) with a 180x280 box.
     */
    public static Bitmap createDetailsBookCover(Bitmap original) {
        Bitmap corrected;
        try {
            corrected = null;
            if (original != null) {
                final int width = original.getWidth();
                final int height = original.getHeight();

                final float ratio = Math.min((float) mDetailsCoverWidth / (float) width,
                        (float) mDetailsCoverHeight / (float) height);
                if (ratio == 1.0f) {
                    corrected = original;
                } else {
                    final int targetWidth = (int) ((float) width * ratio);
                    final int targetHeight = (int) ((float) height * ratio);
                    corrected = Bitmap.createScaledBitmap(original, targetWidth, targetHeight, false);
                }
            }
        } catch (OutOfMemoryError e) {
            corrected = null;
        }

        return corrected;
    }

    /**
     * The original must not be null. A 300x400 source in the 90x120 thumbnail box gives ratio 0.3
     * and a 90x120 cover. The bitmap is 102x126, with 12 pixels of slop in width and only 6 in
     * height.
     */
    private static Bitmap createBookCover(Bitmap original, int maxWidth, int maxHeight) {

        final int width = original.getWidth();
        final int height = original.getHeight();

        final float ratio = Math.min((float) maxWidth / (float) width, (float) maxHeight / (float) height);
        final int targetWidth = (int) ((float) width * ratio);
        final int targetHeight = (int) ((float) height * ratio);

        final Bitmap scaled = createScaledBitmap(original, targetWidth, targetHeight,
                SHADOW_RADIUS, true, SHADOW_PAINT);

        final Canvas canvas = new Canvas(scaled);
        // This matches the slop / 2 offset that createBitmap used when drawing the cover, so the
        // edges and fold line up with it.
        canvas.translate(SHADOW_RADIUS / 2, SHADOW_RADIUS / 2);

        // Start edge
        canvas.drawRect(EDGE_START, 0, EDGE_END, targetHeight, EDGE_PAINT);
        // Fold
        canvas.drawRect(FOLD_START, 0, FOLD_END, targetHeight, FOLD_PAINT);

        // End edge
        canvas.translate(targetWidth - EDGE_END, 0);
        // Together with the translate above, this covers the last 4 pixels of the cover.
        canvas.drawRect(EDGE_START, 0, EDGE_END, targetHeight, END_EDGE_PAINT);
        
        return scaled;
    }

    private static Bitmap createScaledBitmap(Bitmap original, int width, int height, float slop,
            boolean halfSlopHeight, Paint paint) {

        Matrix m;
        // Make sure only one thread at a time is using the static matrix
        synchronized (Bitmap.class) {
            // The field is cleared while the lock is held, so two threads never share one matrix.
            m = sScaleMatrix;
            sScaleMatrix = null;
        }

        if (m == null) {
            m = new Matrix();
        }

        final int owidth = original.getWidth();
        final int oheight = original.getHeight();
        final float scalex = (float) width / owidth;
        final float scaley = (float) height / oheight;
        m.setScale(scalex, scaley);

        final Bitmap bitmap = createBitmap(original, 0, 0, owidth, oheight, m, slop, halfSlopHeight, paint);

        // Make sure only one thread at a time is using the static matrix
        synchronized (Bitmap.class) {
            // Returning the matrix lets the next call reuse it instead of allocating a new one.
            sScaleMatrix = m;
        }

        return bitmap;
    }

    /**
     * Returns a mutable bitmap with a slop of pixels.
     * 
     * @param source The original bitmap.
     * @param x The x coordinate of the first pixel in source.
     * @param y The y coordinate of the first pixel in source.
     * @param width The width of the pixels in source.
     * @param height The height of the pixels in source.
     * @param m Optional matrix to be applied to the pixels.
     * @param slop The extra width and height of the bitmap.
     * @param halfSlopHeight true if only half of the slop should be added to the height.
     * @param target Paint used to draw the background rectangle.
     * @return The new mutable bitmap.
     */
    private static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m,
            float slop, boolean halfSlopHeight, Paint target) {

        final Canvas canvas = new Canvas();
        // The transforms are set up before the bitmap exists; setBitmap below resets the matrix,
        // so they are put back after it.
        canvas.translate(slop / 2, slop / 2);

        final Paint paint;
        final Rect from = new Rect(x, y, x + width, y + height);
        final RectF to = new RectF(0, 0, width, height);
        int bitmapWidth;
        int bitmapHeight;

        if (m != null && !m.isIdentity()) {
            final RectF rect = new RectF();
            m.mapRect(rect, to);
            // This is the scaled size of the source rectangle; for example, 300x400 at 0.3 gives
            // 90x120.
            final int mappedWidth = Math.round(rect.width());
            final int mappedHeight = Math.round(rect.height());
            bitmapWidth = (int) slop + mappedWidth;
            // halfSlopHeight decides whether the height gets half the slop or the full slop.
            bitmapHeight = (int) (halfSlopHeight ? slop / 2 : slop) + mappedHeight;
            paint = target;

            // This moves the mapped rectangle's top-left corner to the origin. For a pure scale,
            // left and top are already 0.
            canvas.translate(-rect.left, -rect.top);
            canvas.concat(m);
        } else {
            paint = target;
            bitmapWidth = (int) slop + width;
            bitmapHeight = (int) (halfSlopHeight ? slop / 2 : slop) + height;
        }

        // ARGB_8888 keeps the slop margin transparent around the shadow.
        final Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        final Matrix matrix = canvas.getMatrix();
        canvas.setBitmap(bitmap);
        canvas.setMatrix(matrix);
        // The rectangle is in source coordinates, and the concatenated matrix scales it to the
        // cover's size. The target paint casts the shadow around it.
        canvas.drawRect(0, 0, width, height, paint);

        canvas.drawBitmap(source, from, to, SCALE_PAINT);

        return bitmap;
    }

}
