package com.elvator.chat.sdk.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.elvator.chat.sdk.R;

/** Hand-written binding for res/layout/star_layout_form.xml (a plain layout: no <layout>/<data> wrapper). */
public class StarLayoutFormBinding extends ViewDataBinding {
    public final View layoutRoot;
    public final TextView tvForm;

    public StarLayoutFormBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        layoutRoot = root.findViewById(R.id.layout_root);
        tvForm = root.findViewById(R.id.tv_form);
        setRootTag(root);
    }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override public boolean setVariable(int variableId, Object value) { return false; }
    @Override protected void executeBindings() { }
    @Override public void invalidateAll() { }
    @Override public boolean hasPendingBindings() { return false; }
}
