/*
 * Turns touch gestures into a pan-and-zoom transform held in the public matrix field. A touch
 * listener passes every event to a ScaleGestureDetector first. It then handles single-finger drags
 * and taps itself, while the scale listener handles pinches. Both paths end in clampMatrix so the
 * content stays within the view bounds. onMeasure sets the base image size and the initial fit
 * that the drag and pinch code later read through imageWidth, imageHeight, viewWidth, viewHeight
 * and scale.
 */
package com.lorrerix.cameratest;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnTouchListener;
import android.widget.LinearLayout;

public class TouchSurfaceView extends SurfaceView {

    protected float imageWidth;
    protected float imageHeight;
    /**
     * viewWidth and viewHeight hold the sizes from the latest measure pass; the last* fields
     * remember the previous pass so onMeasure can tell whether the layout size or the measured
     * size changed.
     */
    int viewWidth, viewHeight, lastWidth,lastHeight, lastMeasuredWidth, lastMeasuredHeight;

    /**
     * Cumulative zoom relative to the fitted size, kept within minZoom and maxZoom by onScale and
     * reset to 1 when the layout size changes.
     */
    float scale = 1f;
    ScaleGestureDetector scaleDetector;
    public Matrix matrix;
    /**
     * Drags move the matrix only while this is DRAG, so a pinch (ZOOM) or a lifted second finger
     * (NONE) stops panning until the next ACTION_DOWN.
     */
    int mode = NONE;

    LinearLayout ctrlsContainer;
    /**
     * lastPoint follows the finger for per-move deltas; downPoint keeps where the touch started,
     * for tap detection.
     */
    PointF lastPoint = new PointF();
    PointF downPoint = new PointF();
    float minZoom = 1f, maxZoom = 10f;
    /**
     * Reused buffer for Matrix.getValues, so clampMatrix does not allocate on each event.
     */
    float[] matrixValues;
    int deviceHeight;
    Context context;

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    public TouchSurfaceView (Context context) {
        super(context);
        initView(context);
    }

    public TouchSurfaceView (Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        super.setClickable(true);
        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix = new Matrix();
        matrixValues = new float[9];
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector must see every event, drags included, so it can notice a pinch
                // starting and switch mode to ZOOM.
                scaleDetector.onTouchEvent(event);
                PointF curr = new PointF(event.getX(), event.getY());

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastPoint.set(curr);
                        downPoint.set(lastPoint);
                        mode = DRAG;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG) {
                            float deltaX = curr.x - lastPoint.x;
                            float deltaY = curr.y - lastPoint.y;
                            float fixTransX = zeroIfFits(deltaX, viewWidth, imageWidth * scale);
                            float fixTransY = zeroIfFits(deltaY,viewHeight, imageHeight * scale);
                            // The horizontal delta is applied with its sign flipped and the
                            // vertical one as is; an axis on which the scaled image fits gets no
                            // movement.
                            matrix.postTranslate(-fixTransX, fixTransY);
                            clampMatrix();
                            lastPoint.set(curr.x, curr.y);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        mode = NONE;

                        int xDiff = (int) Math.abs(curr.x - downPoint.x);
                        int yDiff = (int) Math.abs(curr.y - downPoint.y);
                        // A touch that ends less than 3 px from its start on both axes, after
                        // truncating to int, counts as a click; a move of 2.9 px still clicks,
                        // while 3 px does not.
                        if (xDiff < 3 && yDiff < 3) {
                            performClick();
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting one finger of a pinch ends the gesture, and the remaining finger
                        // does not resume dragging.
                        mode = NONE;
                        break;
                }

                invalidate();
                return true;
            }
        });
    }

    /**
     * Returns the correction that brings a translation back into its allowed range, or 0 if it is
     * already inside. A larger image may move within [view - image, 0], so its edges never come
     * inside the view; a smaller one within [0, view - image], so it stays fully visible. For
     * example, view 1000, image 1500 and translation -600 give the range [-500, 0] and an offset
     * of 100.
     */
    float clampTranslation(float delta, float view, float image) {
        float offset = 0;
        float minTrans, maxTrans;

        if (image <= view) {
            minTrans = 0;
            maxTrans = view - image;
        }
        else {
            minTrans = view - image;
            maxTrans = 0;
        }

        if (delta < minTrans) {
            offset = minTrans - delta;
        }
        else if (delta > maxTrans) {
            offset =  maxTrans - delta;
        }

        return offset;
    }

    /**
     * Reads the current translation from the matrix and post-translates by the correction for the
     * scaled image size; it runs after every pan, pinch and re-measure.
     */
    void clampMatrix() {
        matrix.getValues(matrixValues);

        float deltaX = matrixValues[Matrix.MTRANS_X];
        float deltaY = matrixValues[Matrix.MTRANS_Y];

        float clampDeltaX =  clampTranslation(deltaX, viewWidth, imageWidth * scale);
        float clampDeltaY =  clampTranslation(deltaY, viewHeight, imageHeight * scale);

        if (clampDeltaX != 0 || clampDeltaY != 0) {
            matrix.postTranslate(clampDeltaX, clampDeltaY);
        }
        return;
    }

    /**
     * Blocks panning along an axis where the scaled image is no larger than the view.
     */
    float zeroIfFits(float delta, float viewDim, float imageDim) {
        if (imageDim <= viewDim) {
            delta = 0;
        }
        return delta;
    }

    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float prevScale = scale;
            scale *= scaleFactor;

            // Clamping also recomputes the factor so the matrix lands exactly on the limit; scale
            // 8 with factor 1.5 would reach 12, so scale becomes 10 and the factor 1.25.
            if (scale > maxZoom) {
                scale = maxZoom;
                scaleFactor = maxZoom / prevScale;
            }
            else if (scale < minZoom) {
                scale = minZoom;
                scaleFactor = minZoom / prevScale;
            }

            // If the scaled image fits the view in either direction, it zooms about the view
            // centre (integer halves); otherwise it zooms about the pinch focus point.
            if (imageWidth * scale <= viewWidth || imageHeight * scale <= viewHeight)
                matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
            else
                matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());

            clampMatrix();
            return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        // getWidth and getHeight still give the size from the previous layout, which is compared
        // with the new measure spec sizes.
        int layoutWidth = getWidth();
        int layoutHeight = getHeight();
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        //
        // Rescales image when the view size changes
        //
        if (viewWidth == 0 || viewHeight == 0 || layoutWidth == 0 || layoutHeight == 0)
            return;


        // A new layout size resets zoom so the fit below is redone; with the same layout and the
        // same measured size nothing has changed, so the method returns.
        if (layoutWidth != lastWidth || layoutHeight != lastHeight) {
            scale = 1f;
        }
        else if (lastMeasuredWidth == viewWidth && lastMeasuredHeight == viewHeight) {
            return;
        }

        lastMeasuredHeight = viewHeight;
        lastMeasuredWidth = viewWidth;

        lastWidth = layoutWidth;
        lastHeight = layoutHeight;

        if (scale == 1f) {
            //
            // Fit to screen.
            //
            float scaleX = (float) viewWidth / layoutWidth;
            float scaleY = (float) viewHeight / layoutHeight;
            // The larger ratio fills the view on both axes and crops the other; view 1080x1920
            // over layout 540x1080 gives ratios 2 and about 1.78, so fitScale is 2.
            float fitScale = Math.max(scaleX, scaleY);
            matrix.setScale(fitScale, fitScale);

            // Effective image size after fitting
            float redundantYSpace = viewHeight - (fitScale * layoutHeight);
            float redundantXSpace = viewWidth - (fitScale * layoutWidth);
            redundantYSpace /= 2;
            redundantXSpace /= 2;

            // These work out to fitScale times the layout size, 1080x2160 in that example.
            imageWidth = viewWidth - (2 * redundantXSpace);
            imageHeight = viewHeight - (2 * redundantYSpace);
        }

        // Also reached when only the measured size changed at a zoom other than 1, keeping the
        // existing matrix inside the new bounds.
        clampMatrix();
    }

    public void setCtrlsContainer(LinearLayout ctrlsContainer) {
        this.ctrlsContainer = ctrlsContainer;
    }

    public void setDeviceHeight(int deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
    }
}
