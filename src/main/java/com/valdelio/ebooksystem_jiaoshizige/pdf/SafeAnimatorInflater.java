/*
 * Plays the animation from R.anim.pdf_info on a view as soon as the object is constructed, on API
 * 11 and above only; on older platforms the constructor does nothing. The listener makes the view
 * visible when the animation starts and invisible again when it ends. The view stays in layout
 * space while hidden, because INVISIBLE is used rather than GONE.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.valdelio.ebooksystem_jiaoshizige.R;

public class SafeAnimatorInflater
{
    /**
     * Kept in a field so the anonymous listener can reach the target view after the constructor
     * returns.
     */
    private View mView;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SafeAnimatorInflater(Activity activity, int resid, View view)
    {
        // The animator classes were added in API 11, so the guard keeps them from being loaded on
        // older devices.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // The cast assumes the resource's root element is a set; any other root would throw
            // ClassCastException here.
            AnimatorSet s = (AnimatorSet)AnimatorInflater.loadAnimator(activity, R.anim.pdf_info);

            mView = view;
            s.setTarget(view);
            // Cancel and repeat are left empty. A cancelled animator still calls onAnimationEnd,
            // so the view is hidden in that case as well.
            s.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            // Starting inside the constructor means a caller only has to create the object.
            s.start();
        }
    }
}
