/*
 * Draws the view's BitmapDrawable rescaled to the view's size into an offscreen layer, with
 * filtering and anti-aliasing off so the pixels stay sharp. A weak reference field decides between
 * rescaling the source and drawing a bitmap already held. invalidate clears that field, so the
 * next onDraw takes the rescale path whenever a drawable is set. The layer saved at the start of
 * onDraw is restored in finally, whatever happens in between.
 */
package ru.pelraro.search.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class FaviconImageView extends ImageView {
    private WeakReference<Bitmap> mWeakBitmap;
    private Paint paint = new Paint();

    public FaviconImageView(Context context) {
        super(context);
        constructor();
    }

    public FaviconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        constructor();
    }

    public FaviconImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        constructor();
    }

    /**
     * Called from all three constructors. Filtering is off here and in createScaledBitmap below,
     * so scaling is nearest-neighbour, while dithering stays on.
     */
    public void constructor() {
        paint.setAntiAlias(false);
        paint.setDither(true);
        paint.setFilterBitmap(false);
    }

    @Override
    public void invalidate() {
        mWeakBitmap = null;
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = null;
        // Drawing goes into an offscreen layer the size of the view. restoreToCount in finally
        // composites it back even if a step throws.
        int save = canvas.saveLayer(0f, 0f, getWidth(), getHeight(), null,
                Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                        | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                        | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                        | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        try {
            if (mWeakBitmap != null) {
                bitmap = mWeakBitmap.get();
            }
            // Rescale when nothing usable is held: the reference is unset, its bitmap was
            // collected, or that bitmap was recycled.
            if ((bitmap == null || bitmap.isRecycled()) && getDrawable() != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                Bitmap source = ((BitmapDrawable) getDrawable()).getBitmap();
                // The target size comes from the view alone. 200x100 gives height 100*200/200 =
                // 100 and width 200. 100x200 gives height 100 and width 100*100/200 = 50. A square
                // keeps its side.
                int width = getWidth(), viewWidth = getWidth(), viewHeight = getHeight();
                int height;
                if (viewWidth > viewHeight) {
                    height = (viewHeight * width) / viewWidth;
                } else {
                    height = width;
                    width = (viewWidth * width) / viewHeight;
                }
                canvas.drawBitmap(Bitmap.createScaledBitmap(source, width, height, false), 0, 0, paint);
                mWeakBitmap = new WeakReference<Bitmap>(bitmap);
            }
            if (bitmap == null)
                return;
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
        catch (Exception e) {
            // Any failure, such as a drawable that is not a BitmapDrawable, is swallowed and a
            // collection is requested. Nothing more is drawn this frame.
            System.gc();
        }finally {
            canvas.restoreToCount(save);
        }
    }
}
