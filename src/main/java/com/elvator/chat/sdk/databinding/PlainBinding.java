/*
 * Base for bindings of layouts that have no variables or expressions. It declares zero observable
 * fields and turns every binding hook into a no-op, so subclasses only look up views and tag the
 * root.
 */
package com.elvator.chat.sdk.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** The part the hand-written bindings of plain layouts (no variables, no expressions) share. */
abstract class PlainBinding extends ViewDataBinding {

    PlainBinding(DataBindingComponent component, View root) {
        // The 0 is the count of local observable fields, which fits onFieldChange never reporting
        // a change.
        super(component, root, 0);
    }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override public boolean setVariable(int variableId, Object value) { return false; }
    @Override protected void executeBindings() { }
    @Override public void invalidateAll() { }
    @Override public boolean hasPendingBindings() { return false; }
}
