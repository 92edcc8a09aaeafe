/*
 * Wraps RatingBar so that rating listeners receive this AndRatingBar rather than the base type.
 */
package com.elvator.chat.sdk.common.view.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * 评分条
 */
public class AndRatingBar extends RatingBar {

    public interface OnRatingChangeListener {
        void onRatingChanged(AndRatingBar ratingBar, float rating, boolean fromUser);
    }

    public AndRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        // Passing null clears the listener. Otherwise the platform callback is adapted, passing on
        // the same rating and fromUser flag.
        setOnRatingBarChangeListener(listener == null ? null
                : (bar, rating, fromUser) -> listener.onRatingChanged(this, rating, fromUser));
    }
}
