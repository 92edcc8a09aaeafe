/*
 * Binding for the form layout, exposing layoutRoot and tvForm looked up by id and tagging the root
 * with this binding.
 */
package com.elvator.chat.sdk.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.elvator.chat.sdk.R;

/** Hand-written binding for res/layout/star_layout_form.xml (a plain layout: no <layout>/<data> wrapper). */
public class StarLayoutFormBinding extends PlainBinding {
    public final View layoutRoot;
    public final TextView tvForm;

    public StarLayoutFormBinding(DataBindingComponent component, View root) {
        super(component, root);
        // findViewById also matches root itself, so layoutRoot is root whenever root carries that
        // id.
        layoutRoot = root.findViewById(R.id.layout_root);
        tvForm = root.findViewById(R.id.tv_form);
        setRootTag(root);
    }
}
