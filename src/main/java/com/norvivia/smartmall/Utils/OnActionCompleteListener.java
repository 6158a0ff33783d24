package com.norvivia.smartmall.Utils;

/**
 * Called once an action has finished, with its result (any type, possibly null).
 */
public interface OnActionCompleteListener {
    void onComplete(Object result);
}
