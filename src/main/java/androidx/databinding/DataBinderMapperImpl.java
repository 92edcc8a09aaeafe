/*
 * Maps a layout id to its binding class: each of the three chat layouts gets its binding built on
 * the given view, and any other layout yields null. Only single-view layouts are handled. The
 * multi-view overload, tag lookup and BR id names return null or 0 as written.
 */
package androidx.databinding;

import android.view.View;

import com.elvator.chat.sdk.R;
import com.elvator.chat.sdk.databinding.StarItemMsgServiceCommentBinding;
import com.elvator.chat.sdk.databinding.StarItemMsgTxtBinding;
import com.elvator.chat.sdk.databinding.StarLayoutFormBinding;

/** Hand-written stand-in for the class the Android Gradle plugin generates; DataBindingUtil instantiates it. */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Layouts are compared by resource id; an unlisted layout falls through to null.
        if (layoutId == R.layout.star_layout_form) {
            return new StarLayoutFormBinding(component, view);
        } else if (layoutId == R.layout.star_item_msg_txt) {
            return new StarItemMsgTxtBinding(component, view);
        } else if (layoutId == R.layout.star_item_msg_service_comment) {
            return new StarItemMsgServiceCommentBinding(component, view);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}
