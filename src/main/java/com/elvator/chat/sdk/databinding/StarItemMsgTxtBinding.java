package com.elvator.chat.sdk.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.elvator.chat.sdk.R;

/** Hand-written binding for res/layout/star_item_msg_txt.xml (a plain layout: no <layout>/<data> wrapper). */
public class StarItemMsgTxtBinding extends ViewDataBinding {
    public final TextView tvContent;
    public final TextView tvOtherType;

    public StarItemMsgTxtBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        tvContent = root.findViewById(R.id.tv_content);
        tvOtherType = root.findViewById(R.id.tv_otherType);
        setRootTag(root);
    }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override public boolean setVariable(int variableId, Object value) { return false; }
    @Override protected void executeBindings() { }
    @Override public void invalidateAll() { }
    @Override public boolean hasPendingBindings() { return false; }
}
