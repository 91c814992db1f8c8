/*
 * Animates a view's layout height between zero and its natural height, resizing and requesting
 * layout on every frame; expand opens a hidden view, collapse shuts a shown one, and both end with
 * the height back at WRAP_CONTENT.
 */
package com.norvatro.shopmanagementtasco;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

// folds a view open or shut by animating its height
public class AnimationHelper {

    public static void expand(final View v, int duration) {
        // Measures at the parent's exact width with no height limit to get the full content
        // height, so the parent must already be laid out.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Grows linearly, e.g. a target of 200 at 0.5 gives 100; the last frame switches
                // to WRAP_CONTENT.
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }
        };
        a.setDuration(duration);
        v.startAnimation(a);
    }

    public static void collapse(final View v, int duration) {
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    // Hidden first, then WRAP_CONTENT is restored so a later expand can measure
                    // freely.
                    v.setVisibility(View.GONE);
                    v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // Shrinks from the height of the last measure: 200 at 0.25 gives 150.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                }
                v.requestLayout();
            }
        };
        a.setDuration(duration);
        v.startAnimation(a);
    }
}
