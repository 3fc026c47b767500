package com.lorvivik.itessera.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Flips between two views around the X axis, swapping their visibility at the halfway point.
 */
public class claCardAnimation extends Animation {
    private Camera camera;
    private View fromView;
    private View toView;
    private float centerX;
    private float centerY;
    private boolean forward = true;

    public claCardAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;
        // 700 ms; fill-after is off because the final state comes from the visibility swap, not
        // the matrix.
        setDuration(700);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Swaps source and target and inverts the rotation direction, so a back-to-front flip mirrors
     * the forward one.
     */
    public void reverse() {
        forward = !forward;
        View temp = toView;
        toView = fromView;
        fromView = temp;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Integer division before assigning to float: a width of 301 gives 150, not 150.5.
        centerX = width / 2;
        centerY = height / 2;
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Angle around the x-axis of the rotation at the given time. It is
        //   calculated both in radians and in the equivalent degrees.
        final double radians = Math.PI * interpolatedTime;
        float degrees = (float) (180.0 * radians / Math.PI);

        // Once we reach the midpoint in the animation, we need to hide the
        //   source view and show the destination view. We also need to change
        //   the angle by 180 degrees so that the destination does not come in
        //   flipped around.
        if (interpolatedTime >= 0.5f) {
            degrees -= 180.f;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }

        if (forward) {
            degrees = -degrees; //determines direction of rotation when flip begins
        }

        final Matrix matrix = t.getMatrix();
        camera.save();
        // Pushes the view away in proportion to the angle (up to 180 units at 90 degrees) so the
        // edge-on card does not grow past the screen.
        camera.translate(0.0f, 0.0f, Math.abs(degrees) * 2);
        camera.getMatrix(matrix);
        camera.rotateX(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Pre and post translate move the pivot to the view centre, so the rotation happens around
        // the middle, not the top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
