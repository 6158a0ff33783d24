// Stand-in for the EasyAndroidAnimations library (not served here): fades a view out, hides it, then tells the listener.
package com.easyandroidanimations.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

public class FadeOutAnimation extends Animation {
    private final View view;
    private long duration = 500;
    private AnimationListener listener;

    public FadeOutAnimation(View view) {
        this.view = view;
    }

    public FadeOutAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public FadeOutAnimation setListener(AnimationListener listener) {
        this.listener = listener;
        return this;
    }

    public void animate() {
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0f).setDuration(duration);
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
                view.setAlpha(1f);  // so the view shows again when made visible
                listener.onAnimationEnd(FadeOutAnimation.this);
            }
        });
        fade.start();
    }
}
