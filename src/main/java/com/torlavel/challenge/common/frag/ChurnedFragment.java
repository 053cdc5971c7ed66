/*
 * Shows a fixed "Restart Your Account" screen made of an image, a header, a sub-header and a
 * restart button. The texts are set once the activity exists. The layout of the image and content
 * block is rebuilt from the current orientation when the fragment starts and on every
 * configuration change.
 */
package com.torlavel.challenge.common.frag;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlavel.challenge.R;

public class ChurnedFragment extends Fragment {
  private static final String STATE_KEY = "state_key";

  LinearLayout mContentContainer;
  TextView mHeaderTv;
  Button mConfirmBtn;
  TextView mSubHeaderTv;
  ImageView mTopIV;

  /**
   * Attaches an empty arguments bundle; no arguments are read in this class.
   */
  public static ChurnedFragment newInstance() {
    ChurnedFragment f = new ChurnedFragment();
    Bundle b = new Bundle();
    f.setArguments(b);
    return f;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_churned, container, false);

    mTopIV = (ImageView) view.findViewById(R.id.churned_iv);
    mContentContainer = (LinearLayout) view.findViewById(R.id.churned_content_container);
    mHeaderTv = (TextView) view.findViewById(R.id.churned_header_tv);
    mSubHeaderTv = (TextView) view.findViewById(R.id.churned_sub_header_tv);
    mConfirmBtn = (Button) view.findViewById(R.id.churned_reactivate_btn);

    return view;
  }

  /**
   * The texts are literals here and override whatever the layout defines.
   */
  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mHeaderTv.setText("Restart Your Account");
    mSubHeaderTv.setText("Ready to take your account off pause? Hit restart and get back to your workouts!");
    mConfirmBtn.setText("Restart");
  }

  /**
   * Runs the layout here and again on configuration change, because the placement depends on the
   * current orientation.
   */
  @Override public void onStart() {
    super.onStart();
    configureView();
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    configureView();
  }

  // Landscape puts the image on the right beside the content; portrait stacks the content below the image.
  private void configureView() {
    // The image always wraps its content, and only its margin and alignment differ between the two
    // orientations.
    RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    RelativeLayout.LayoutParams contentViewLayoutParams = null;
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // In landscape the content takes the fixed width from the dp280 dimension and is centered
      // vertically, while the image is pinned to the right edge with a dp52 right margin.
      contentViewLayoutParams = new RelativeLayout.LayoutParams(
          getResources().getDimensionPixelOffset(R.dimen.dp280),
          LayoutParams.WRAP_CONTENT);
      imageViewLayoutParams.setMargins(0, 0, getResources().getDimensionPixelOffset(R.dimen.dp52), 0);
      imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      imageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
      contentViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    } else {
      // In portrait the content fills the width under the image, and the image is centered
      // horizontally with a dp90 top margin.
      contentViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      imageViewLayoutParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.dp90), 0, 0);
      imageViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      contentViewLayoutParams.addRule(RelativeLayout.BELOW, R.id.churned_iv);
    }
    // These are RelativeLayout parameters, so their rules take effect only when both views sit
    // inside a RelativeLayout.
    mTopIV.setLayoutParams(imageViewLayoutParams);
    mContentContainer.setLayoutParams(contentViewLayoutParams);
  }
}
