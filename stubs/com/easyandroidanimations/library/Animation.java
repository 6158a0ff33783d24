// Stand-in for the EasyAndroidAnimations library (not served here): base of the view animations.
package com.easyandroidanimations.library;

public abstract class Animation {

    public interface AnimationListener {
        void onAnimationEnd(Animation animation);
    }
}
