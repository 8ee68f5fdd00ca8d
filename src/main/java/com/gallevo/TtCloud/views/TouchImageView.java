/*
 * Shows a bitmap that the user can drag, pinch-zoom and double-tap to zoom, by setting the
 * ImageView's matrix directly. reset fits the bitmap, centred and never enlarged, into the area
 * given by notifySizeChanged, and records that fitted scale and offset as zoom level 1. The touch
 * listener copies matrix into savedMatrix when a gesture starts and rebuilds matrix from that copy
 * on each move. It keeps the total zoom between 1 and 4 and pulls the image back against the
 * area's edges. Taps are counted, and a short-lived thread waits for a second tap before posting
 * either performClick or a zoom toggle back to the UI thread.
 */
package com.gallevo.TtCloud.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.gallevo.TtCloud.App;

public class TouchImageView extends ImageView {
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int CLICK = 3;
    private static final int READY = 4;
    /**
     * Gesture state: READY after a finger goes down until it moves, DRAG while one finger moves,
     * ZOOM once a second finger is down far enough, CLICK after a release near the press point,
     * NONE otherwise.
     */
    private int mode;
    /**
     * Copy of matrix taken when a gesture starts or a finger is added or lifted; moves and pinches
     * are rebuilt from it rather than added onto the previous move.
     */
    private Matrix savedMatrix;
    private PointF start;
    private PointF mid;
    private float oldDist;
    private Matrix matrix;
    /**
     * Zoom relative to the fitted size, committed when a pinch ends or a double tap toggles; 1
     * means fitted and 4 is the cap.
     */
    private float imageTotalScale;
    /**
     * Translation of the fitted image computed in reset, used to snap back when zoom returns to 1.
     */
    private int imageOffsetLeft;
    private int imageOffsetTop;
    private float imageViewScale;
    /**
     * Size of the area the image is fitted into and kept within, given by notifySizeChanged; this,
     * not the view's measured size, bounds all dragging and centring.
     */
    private int mediaImageWidth;
    private int mediaImageHeight;
    /**
     * Ratio of the current pinch and the resulting total zoom; curTotalScale becomes
     * imageTotalScale when the fingers lift.
     */
    private float curScale;
    private float curTotalScale;
    /**
     * Set while a tap-waiting thread runs, so further taps share that wait instead of starting
     * more threads.
     */
    private boolean tapWaitActive;
    /**
     * Tap count of the current sequence; volatile because the waiting thread reads it while the UI
     * thread increments it.
     */
    private volatile int clickTimes;

    /**
     * Size of the source bitmap
     */
    private int srcPhotoWidth, srcPhotoHeight;
    private Bitmap srcPhoto;

    /**
     * Where the first tap of a sequence landed; a later tap more than 10 px away starts a new
     * sequence.
     */
    private PointF firstClick;

    public interface TouchImageViewListener {
        void leaveZoomMode();

        void onZoomMode();

    }

    /**
     * Default listener with empty methods, so onTouch can notify on every event before a caller
     * registers one.
     */
    private TouchImageViewListener touchImageViewListener = new TouchImageViewListener() {
        @Override
        public void leaveZoomMode() {

        }

        @Override
        public void onZoomMode() {

        }
    };

    /**
     * reset re-fits the current bitmap into the new area and drops any zoom.
     */
    public void notifySizeChanged(int mediaImageWidth, int mediaImageHeight) {
        this.mediaImageWidth = mediaImageWidth;
        this.mediaImageHeight = mediaImageHeight;
        reset();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        this.srcPhoto = bm;
        reset();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Sizing uses the bitmap of the drawable passed in.
        this.srcPhoto = drawableBitmap();
        reset();
    }

    /** The bitmap of the drawable now shown, or null when it is not a bitmap. */
    private Bitmap drawableBitmap() {
        Drawable drawable = getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // Only a BitmapDrawable yields a bitmap; otherwise srcPhoto becomes null and reset returns
        // without touching the matrix.
        this.srcPhoto = drawableBitmap();
        reset();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        this.srcPhoto = drawableBitmap();
        reset();
    }

    public void setTouchImageViewListener(TouchImageViewListener touchImageViewListener) {
        this.touchImageViewListener = touchImageViewListener;
    }

    public TouchImageView(Context context) {
        super(context);
        mode = NONE;
        savedMatrix = new Matrix();
        start = new PointF();
        mid = new PointF();
        matrix = new Matrix();
        imageTotalScale = 1;
        curTotalScale = 1;
        curScale = 1;
        firstClick = new PointF();

        init(context);
    }

    /**
     * Same setup as the single-argument constructor; this form is the one Android uses when
     * inflating the view from layout XML.
     */
    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mode = NONE;
        savedMatrix = new Matrix();
        start = new PointF();
        mid = new PointF();
        matrix = new Matrix();
        imageTotalScale = 1;
        curTotalScale = 1;
        curScale = 1;
        firstClick = new PointF();
        init(context);
    }

    private void init(Context context) {
        super.setClickable(true);
        // touchListener is already assigned here, because field initializers run before the
        // constructor body that calls init.
        this.setOnTouchListener(touchListener);
    }

    /**
     * Handles every touch event and always returns true, consuming it so the view's own touch
     * handling does not run.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        // Position of the latest tap, used as the pivot for a double-tap zoom.
        private float clickX;
        private float clickY;

        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            final ImageView imageView = (ImageView) view;

            // Translation and scale of savedMatrix; MSCALE_X is used for both axes, so the matrix
            // is assumed to scale uniformly with no rotation.
            float m[] = new float[9];
            savedMatrix.getValues(m);
            int saveX = (int) m[Matrix.MTRANS_X];
            int saveY = (int) m[Matrix.MTRANS_Y];
            float saveScale = m[Matrix.MSCALE_X];
            int saveHeight = (int) (srcPhotoHeight * saveScale);
            int saveWidth = (int) (srcPhotoWidth * saveScale);

            // Finger offset from the ACTION_DOWN point; newX and newY are where the copied
            // matrix's corner would land after that offset.
            int dx = (int) (event.getX() - start.x);
            int dy = (int) (event.getY() - start.y);
            int newX = saveX + dx;
            int newY = saveY + dy;

            Rect viewRect = new Rect(0, 0, mediaImageWidth, mediaImageHeight);

            // Current matrix values, read before this event changes the matrix; the release branch
            // centres using these.
            matrix.getValues(m);
            int currentX = (int) m[Matrix.MTRANS_X];
            int currentY = (int) m[Matrix.MTRANS_Y];
            float currentScale = m[Matrix.MSCALE_X];
            int currentHeight = (int) (srcPhotoHeight * currentScale);
            int currentWidth = (int) (srcPhotoWidth * currentScale);
            Rect drawingRect = new Rect(newX, newY, newX + currentWidth, newY + currentHeight);


            // Masking drops the pointer index bits, so a second finger going down or up matches
            // whatever its index.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    // READY rather than DRAG, so a press that never moves can still become a tap.
                    mode = READY;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    // Zoom starts only with exactly two fingers more than 10 px apart; the fresh
                    // copy and the midpoint fix the pinch origin.
                    if (oldDist > 10f && event.getPointerCount() == 2) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    if (mode == ZOOM) {
                        // Commit the pinch's total zoom so the next pinch multiplies from it.
                        imageTotalScale = curTotalScale;
                    }
                    // A tap is one finger released within 10 px of the press on both axes,
                    // comparing rounded coordinates; a finger lifting while another stays down
                    // reports two pointers, so it never counts.
                    if (event.getPointerCount() == 1 && Math.abs(Math.rint(event.getX()) - Math.rint(start.x)) < 10 && Math.abs(Math.rint(event.getY()) - Math.rint(start.y)) < 10) {
                        mode = CLICK;
                        //only take care of first click
                        if (clickTimes == 0) {
                            firstClick.set(event.getX(), event.getY());
                        }
                    } else {
                        mode = NONE;
                    }
                    // Move the pic back if it's beyond the bound.
                    int offsetX = 0;
                    int offsetY = 0;
                    // Centre on each axis where the image, with 10 px of slack, fits inside the
                    // area. Example: area width 1080 and an image 800 wide at x 300 give offsetX
                    // 540 - 400 - 300 = -160, so the image lands at x 140, centred.
                    if (mediaImageHeight + 10 >= currentHeight) {
                        offsetY = (mediaImageHeight) / 2 - currentHeight / 2 - currentY;
                    }
                    if (mediaImageWidth + 10 >= currentWidth) {
                        offsetX = (mediaImageWidth) / 2 - currentWidth / 2 - currentX;
                    }
                    matrix.postTranslate(offsetX, offsetY);
                    // Copy again so the next gesture starts from the centred position.
                    savedMatrix.set(matrix);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves with more than two fingers are ignored.
                    if (event.getPointerCount() <= 2) {
                        if ((mode == READY) || (mode == DRAG)) {
                            mode = DRAG;
                            // A drag always restarts from the copy, so dx and dy carry the whole
                            // movement since the press.
                            matrix.set(savedMatrix);
                            RectF saveDrawingRect = new RectF(newX, newY, newX + saveWidth, newY + saveHeight);
                            // On an axis where the image is larger than the area, the min of the
                            // two edge gaps is the gap opened past the far edge and the max is the
                            // gap at the near edge. A move that would open a gap is shortened so
                            // the edge stops flush. Example: area height 1000 and an image 1500
                            // tall at y -400 dragged by dy -200 give newY -600, bottom 900,
                            // saveOffsetTop 100, so dy becomes -100 and the bottom edge stops at
                            // 1000.
                            float saveOffsetTop = Math.min(viewRect.bottom - saveDrawingRect.bottom, viewRect.top - saveDrawingRect.top);
                            float saveOffsetBottom = Math.max(viewRect.bottom - saveDrawingRect.bottom, viewRect.top - saveDrawingRect.top);
                            float saveOffsetLeft = Math.min(viewRect.left - saveDrawingRect.left, viewRect.right - saveDrawingRect.right);
                            float saveOffsetRight = Math.max(viewRect.left - saveDrawingRect.left, viewRect.right - saveDrawingRect.right);

                            if (saveOffsetTop > 0 && dy < 0) {
                                dy += saveOffsetTop;
                            }
                            if (saveOffsetBottom < 0 && dy > 0) {
                                dy += saveOffsetBottom;
                            }
                            if (saveOffsetLeft > 0 && dx < 0) {
                                dx += saveOffsetLeft;
                            }
                            if (saveOffsetRight < 0 && dx > 0) {
                                dx += saveOffsetRight;
                            }
                            // Where the image is no larger than the area, the drag on that axis is
                            // replaced by the shift that centres it, so the image cannot move on
                            // that axis.
                            if (mediaImageHeight >= saveHeight) {
                                dy = (mediaImageHeight) / 2 - saveHeight / 2 - saveY;
                            }
                            if (mediaImageWidth >= saveWidth) {
                                dx = (mediaImageWidth) / 2 - saveWidth / 2 - saveX;
                            }

                            matrix.postTranslate(dx, dy);
                        } else if (mode == ZOOM) {
                            float newDist = spacing(event);
                            // Pinch updates need the fingers more than 15 px apart.
                            if (newDist > 15f) {
                                matrix.set(savedMatrix);
                                // Ratio to the spacing at pinch start, with the total clamped
                                // between 1 and 4. Example: committed zoom 2 and spacing going
                                // from 200 to 500 give curScale 2.5 and total 5, which is clamped
                                // to curScale 2 and total 4.
                                curScale = newDist / oldDist;
                                curTotalScale = imageTotalScale * curScale;
                                if (curScale < 1 && curTotalScale < 1) {
                                    curScale = 1 / imageTotalScale;
                                    curTotalScale = 1;
                                }
                                if (curScale > 1 && curTotalScale > 4) {
                                    curScale = 4 / imageTotalScale;
                                    curTotalScale = 4;
                                }
                                // Scales about the fingers' starting midpoint, after the copy's
                                // own scale and translation.
                                matrix.postScale(curScale, curScale, mid.x, mid.y);

                                matrix.getValues(m);
                                currentX = (int) m[Matrix.MTRANS_X];
                                currentY = (int) m[Matrix.MTRANS_Y];
                                currentScale = m[Matrix.MSCALE_X];
                                currentHeight = (int) (srcPhotoHeight * currentScale);
                                currentWidth = (int) (srcPhotoWidth * currentScale);
                                Rect scaledRect = new Rect(currentX, currentY, currentX + currentWidth, currentY + currentHeight);

                                // Signed gaps between the area's edges and the scaled image: a
                                // negative top or left means the image edge sits inside the area,
                                // and a positive bottom or right means there is a gap at the far
                                // edge.
                                int rectTop = viewRect.top - scaledRect.top;
                                int rectBottom = viewRect.bottom - scaledRect.bottom;
                                int rectLeft = viewRect.left - scaledRect.left;
                                int rectRight = viewRect.right - scaledRect.right;
                                // These reuse the locals declared under the release case, because
                                // all cases share one switch scope; they are cleared before use.
                                offsetX = 0;
                                offsetY = 0;
                                // Back at fitted zoom, the image snaps to the fitted offsets from
                                // reset. While shrinking above that, gaps on both sides of an axis
                                // centre the image on it, and a single gap is closed by moving
                                // that edge back to the area's edge. Enlarging gets no correction.
                                if (curScale < 1 && curTotalScale == 1) {
                                    offsetX = imageOffsetLeft - currentX;
                                    offsetY = imageOffsetTop - currentY;
                                } else if (curScale < 1 && curTotalScale >= 1) {
                                    // Move the pic back if it's beyond the bound.
                                    if (rectTop < 0 && rectBottom > 0) {
                                        offsetY = (mediaImageHeight) / 2 - currentHeight / 2 - currentY;
                                    } else if (rectTop < 0) {
                                        offsetY += rectTop;
                                    } else if (rectBottom > 0) {
                                        offsetY += rectBottom;
                                    }
                                    if (rectLeft < 0 && rectRight > 0) {
                                        offsetX = (mediaImageWidth) / 2 - currentWidth / 2 - currentX;
                                    } else if (rectLeft < 0) {
                                        offsetX += rectLeft;
                                    } else if (rectRight > 0) {
                                        offsetX += rectRight;
                                    }
                                }
                                matrix.postTranslate(offsetX, offsetY);
                            }
                        }// End of ZOOM
                    }// end of pointer count is at most 2.
                    break;

            }// End of different action

            // Applied after every event, including ones that left matrix unchanged.
            imageView.setImageMatrix(matrix);
            if (mode == CLICK) {
                // A tap far from the first tap of the sequence restarts the count, so two distant
                // taps do not make a double tap.
                if (clickTimes > 0 && (Math.abs(Math.rint(event.getX()) - Math.rint(firstClick.x)) > 10 || Math.abs(Math.rint(event.getY()) - Math.rint(firstClick.y)) > 10)) {
                    clickTimes = 0;
                }
                clickTimes++;
                clickX = event.getX();
                clickY = event.getY();
                // The posted runnable clears tapWaitActive and clickTimes, so until then later
                // taps only raise the count.
                if (!tapWaitActive) {
                    tapWaitActive = true;
                    // Taken while the view is attached; getHandler gives null once it is detached.
                    final Handler handler = imageView.getHandler();
                    // Wait briefly for a second tap to tell single from double clicks
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int loop = 0;
                                // Polls every 100 ms, at most 4 times, so the wait ends about 400
                                // ms after it starts or as soon as a second tap arrives.
                                while (loop < 4 && clickTimes < 2) {
                                    Thread.sleep(100);
                                    loop++;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The result is handled on the UI thread, where the matrix and the
                            // view are changed.
                            handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        // One tap is a click; two or more toggle the zoom.
                                        if (clickTimes == 1) {
                                            //singleClick
                                            performClick();
                                        } else {
                                            float m[];
                                            float newScale;
                                            // Any zoom other than 1 goes back to fitted, and
                                            // fitted zooms to 4 around the last tap. Example: zoom
                                            // 2.5 gives newScale 0.4 and total 1.
                                            if (imageTotalScale != 1) {
                                                newScale = 1 / imageTotalScale;
                                                imageTotalScale = 1;
                                            } else {
                                                newScale = 4 / imageTotalScale;
                                                imageTotalScale = 4;
                                            }
                                            curTotalScale = imageTotalScale;

                                            App.d("imageTotalScaleAfter:" + imageTotalScale);
                                            matrix.postScale(newScale, newScale, clickX, clickY);
                                            // Scaling back about the tap point leaves the image
                                            // shifted, so the translation snaps to the fitted
                                            // offsets.
                                            if (imageTotalScale == 1) {
                                                m = new float[9];
                                                matrix.getValues(m);
                                                int currentX = (int) m[Matrix.MTRANS_X];
                                                int currentY = (int) m[Matrix.MTRANS_Y];
                                                int offsetX = imageOffsetLeft - currentX;
                                                int offsetY = imageOffsetTop - currentY;
                                                matrix.postTranslate(offsetX, offsetY);
                                            }
                                            imageView.setImageMatrix(matrix);
                                        }
                                    } finally {
                                        // Cleared even if the handling throws, so the next tap can
                                        // start a new wait.
                                        clickTimes = 0;
                                        tapWaitActive = false;
                                    }
                                }

                            });

                        }
                    }).start();
                }
            }

            // Reports the zoom state on every touch event; a double-tap toggle changes
            // curTotalScale without notifying, so its result is reported on the next event.
            if (curTotalScale == 1) {
                touchImageViewListener.leaveZoomMode();
            } else {
                touchImageViewListener.onZoomMode();
            }
            return true;
        }
    };

    /**
     * Midpoint of the first two pointers, written into the given point.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


    /**
     * Fits srcPhoto into the area and resets zoom to 1; does nothing without a bitmap.
     */
    private void reset() {

        if (srcPhoto == null)
            return;

        float imageViewWidth = mediaImageWidth;
        float imageViewHeight = mediaImageHeight;

        srcPhotoWidth = srcPhoto.getWidth();
        srcPhotoHeight = srcPhoto.getHeight();

        setScaleType(ScaleType.CENTER_INSIDE);
        refreshDrawableState();
        matrix.set(getImageMatrix());

        // A bitmap smaller than the area on both sides keeps its own size; otherwise the smaller
        // ratio fits it inside. Example: area 1080 by 1920 and bitmap 2160 by 1440 give ratios 0.5
        // and 1.33, so scale 0.5, shown at 1080 by 720, with top offset 960 - 360 = 600 and left
        // offset 0.
        if (srcPhotoWidth < imageViewWidth && srcPhotoHeight < imageViewHeight) {
            imageViewScale = 1;
        } else {
            float scaleX = imageViewWidth / srcPhotoWidth;
            float scaleY = imageViewHeight / srcPhotoHeight;
            imageViewScale = (scaleX < scaleY ? scaleX : scaleY);
        }

        imageOffsetTop = (int) (imageViewHeight / 2 - (srcPhotoHeight * imageViewScale) / 2);
        imageOffsetLeft = (int) (imageViewWidth / 2 - (srcPhotoWidth * imageViewScale) / 2);

        Matrix tmpMatrix = new Matrix();
        tmpMatrix.postScale(imageViewScale, imageViewScale);
        tmpMatrix.postTranslate(imageOffsetLeft, imageOffsetTop);
        matrix.set(tmpMatrix);
        // The MATRIX scale type makes the view draw with the matrix set here and by the touch
        // handler.
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
        refreshDrawableState();

        imageTotalScale = 1;
        curTotalScale = 1;
        curScale = 1;
        float m[] = new float[9];
        matrix.getValues(m);

    }

    /**
     * Distance between the first two pointers; needs at least two pointers in the event.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

}
