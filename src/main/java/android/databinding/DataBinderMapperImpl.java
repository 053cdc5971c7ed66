/*
 * Maps layout resource ids and view tags to binding classes for two fragment layouts, and maps
 * binding-resource ids to property names. getDataBinder picks a binding from the layout id and
 * checks the root view's tag before building it. getLayoutId goes the other way, from a tag string
 * to a layout id.
 */
package android.databinding;

import android.view.View;

import com.torlavel.challenge.databinding.FragmentProfileBinding;
import com.torlavel.challenge.databinding.FragmentWorkoutDetailsBinding;

class DataBinderMapperImpl extends DataBinderMapper {
  public DataBinderMapperImpl() {
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // An unknown layout id falls through to return null. A known id with a missing or mismatched
    // tag throws instead.
    switch(layoutId) {
      case com.torlavel.challenge.R.layout.fragment_profile: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if("layout/fragment_profile_0".equals(tag)) {
          return new FragmentProfileBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_profile is invalid. Received: " + tag);
      }
      case com.torlavel.challenge.R.layout.fragment_workout_details: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if("layout/fragment_workout_details_0".equals(tag)) {
          return new FragmentWorkoutDetailsBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_workout_details is invalid. Received: " + tag);
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Switching on the hash code narrows the tag to one candidate cheaply. The equals check then
    // confirms it, since different strings can share a hash. An unmatched tag yields 0.
    final int code = tag.hashCode();
    switch(code) {
      case -1878845401: {
        if(tag.equals("layout/fragment_workout_details_0")) {
          return com.torlavel.challenge.R.layout.fragment_workout_details;
        }
        break;
      }
      case 1940278000: {
        if(tag.equals("layout/fragment_profile_0")) {
          return com.torlavel.challenge.R.layout.fragment_profile;
        }
        break;
      }
    }
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Index 0 is "_all". An id out of range, including a negative one, gives null rather than
    // throwing.
    if (localId >= 0 && localId < InnerBrLookup.sKeys.length) {
        return InnerBrLookup.sKeys[localId];
    }
    return null;
  }

  private static class InnerBrLookup {
    static String[] sKeys = new String[]{
      "_all",
      "model",
      "workout"};
  }
}
