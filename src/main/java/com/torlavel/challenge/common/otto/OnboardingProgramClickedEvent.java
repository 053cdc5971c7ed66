/*
 * Pairs a Track with an ImageView; the constructor sets both and setters can replace them. Holding
 * the ImageView keeps that view, and through it its Context, reachable for as long as this object
 * is referenced.
 */
package com.torlavel.challenge.common.otto;

import android.widget.ImageView;

import com.torlavel.challenge.common.model.Track;

public class OnboardingProgramClickedEvent {
    private Track mProgram;
    private ImageView mImageView;

    public OnboardingProgramClickedEvent(Track program, ImageView imageView) {
        mProgram = program;
        mImageView = imageView;
    }

    public Track getProgram() {
        return mProgram;
    }

    public void setProgram(Track program) {
        mProgram = program;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setImageView(ImageView imageView) {
        mImageView = imageView;
    }
}
