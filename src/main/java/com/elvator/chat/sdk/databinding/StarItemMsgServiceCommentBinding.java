/*
 * Binding for the service comment item layout, exposing its two rating bars looked up by id.
 * setRootTag lets DataBindingUtil return this binding for the same root later.
 */
package com.elvator.chat.sdk.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.elvator.chat.sdk.R;
import com.elvator.chat.sdk.common.view.ratingbar.AndRatingBar;

/** Hand-written binding for res/layout/star_item_msg_service_comment.xml (a plain layout: no <layout>/<data> wrapper). */
public class StarItemMsgServiceCommentBinding extends PlainBinding {
    public final AndRatingBar ratingBar;
    public final AndRatingBar ratingBarGame;

    public StarItemMsgServiceCommentBinding(DataBindingComponent component, View root) {
        super(component, root);
        // findViewById returns null when the layout lacks an id, so these final fields can be
        // null.
        ratingBar = root.findViewById(R.id.ratingBar);
        ratingBarGame = root.findViewById(R.id.ratingBar_game);
        setRootTag(root);
    }
}
