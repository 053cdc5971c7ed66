// Stands in for the mapper class the data-binding compiler generates (android.databinding.DataBinderMapper).
// The served runtime (com.android.databinding:library:1.3.1) builds it with `new DataBinderMapper()` and reads
// TARGET_MIN_SDK, while the app's DataBinderMapperImpl extends it as the base class of later runtimes. So this
// base is concrete and hands every call to a DataBinderMapperImpl, which overrides all four methods.
package android.databinding;

import android.view.View;

public class DataBinderMapper {
    // The app's minSdkVersion (AndroidManifest.xml); 14 and above makes ViewDataBinding keep itself in a view tag id.
    static final int TARGET_MIN_SDK = 19;

    private DataBinderMapperImpl mImpl;

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        return impl().getDataBinder(bindingComponent, view, layoutId);
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return impl().getDataBinder(bindingComponent, views, layoutId);
    }

    public int getLayoutId(String tag) {
        return impl().getLayoutId(tag);
    }

    public String convertBrIdToString(int id) {
        return impl().convertBrIdToString(id);
    }

    // Made on first use, not in the constructor: DataBinderMapperImpl's own constructor runs this one.
    private DataBinderMapperImpl impl() {
        if (mImpl == null) {
            mImpl = new DataBinderMapperImpl();
        }
        return mImpl;
    }
}
