/*
 * Binding for the text message item layout, exposing tvContent and tvOtherType looked up by id and
 * tagging the root with this binding.
 */
package com.elvator.chat.sdk.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.elvator.chat.sdk.R;

/** Hand-written binding for res/layout/star_item_msg_txt.xml (a plain layout: no <layout>/<data> wrapper). */
public class StarItemMsgTxtBinding extends PlainBinding {
    public final TextView tvContent;
    public final TextView tvOtherType;

    public StarItemMsgTxtBinding(DataBindingComponent component, View root) {
        super(component, root);
        tvContent = root.findViewById(R.id.tv_content);
        tvOtherType = root.findViewById(R.id.tv_otherType);
        // Tagging after the lookups makes the root resolve to a fully set-up binding.
        setRootTag(root);
    }
}
