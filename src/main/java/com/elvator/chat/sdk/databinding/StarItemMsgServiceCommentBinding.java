package com.elvator.chat.sdk.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.elvator.chat.sdk.R;
import com.elvator.chat.sdk.common.view.ratingbar.AndRatingBar;

/** Hand-written binding for res/layout/star_item_msg_service_comment.xml (a plain layout: no <layout>/<data> wrapper). */
public class StarItemMsgServiceCommentBinding extends ViewDataBinding {
    public final AndRatingBar ratingBar;
    public final AndRatingBar ratingBarGame;

    public StarItemMsgServiceCommentBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        ratingBar = root.findViewById(R.id.ratingBar);
        ratingBarGame = root.findViewById(R.id.ratingBar_game);
        setRootTag(root);
    }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override public boolean setVariable(int variableId, Object value) { return false; }
    @Override protected void executeBindings() { }
    @Override public void invalidateAll() { }
    @Override public boolean hasPendingBindings() { return false; }
}
