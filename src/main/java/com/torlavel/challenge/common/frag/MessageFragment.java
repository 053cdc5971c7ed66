/*
 * Banner at the top of the screen that slides down to show text posted as a
 * DisplayMessageToUserEvent on the shared bus, and slides back up when closed. It listens only
 * between onStart and onStop, so events posted while it is stopped do not reach it. Both slides
 * animate the container's top margin directly. The BackgroundColor enum lets senders pick the
 * banner colour.
 */
package com.torlavel.challenge.common.frag;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.model.DisplayMessageToUserEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.squareup.otto.Subscribe;

public class MessageFragment extends Fragment {

    ImageButton mCloseButton;
    RelativeLayout mContainer;
    TextView mMessage;

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        mCloseButton = (ImageButton) view.findViewById(R.id.message_fragment_close_btn);
        mContainer = (RelativeLayout) view.findViewById(R.id.message_fragment_wrapper);
        mMessage = (TextView) view.findViewById(R.id.message_fragment_tv);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideView();
            }
        });
    }

    /**
     * Moves the top margin from -height to 0 over 250 ms. Example: with a height of 100, the
     * margin is -100 at t = 0, -50 at t = 0.5 and 0 at the end. The final layout params stay after
     * the animation, so the banner stays visible.
     */
    private void showView() {
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int height = mContainer.getHeight();

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mContainer.getLayoutParams();
                params.topMargin = (int) (height * interpolatedTime) - height;
                mContainer.setLayoutParams(params);
            }
        };
        a.setDuration(250);
        mContainer.startAnimation(a);
    }

    /**
     * Reverse of showView: the margin goes from 0 to -height, which leaves the banner fully above
     * its parent's top edge.
     */
    private void hideView() {
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int height = mContainer.getHeight();

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mContainer.getLayoutParams();
                params.topMargin = (int) -(height * interpolatedTime);
                mContainer.setLayoutParams(params);
            }
        };
        a.setDuration(250);
        mContainer.startAnimation(a);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so the bus never holds this fragment while it is
        // stopped.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        BusProvider.getInstance().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void showMessage(DisplayMessageToUserEvent event) {
        showView();
        mMessage.setText(event.getMessage());

        switch (event.getColor()) {
            case GUNMETAL:
                mContainer.setBackgroundColor(getResources().getColor(R.color.db_gunmetal));
                break;
            case KIWI:
                mContainer.setBackgroundColor(getResources().getColor(R.color.db_kiwi));
                break;
        }

    }

    public enum BackgroundColor {
        GUNMETAL,
        KIWI
    }

}
