/*
 * Mutable holder of a single int orientation value; the class gives it no meaning or range.
 */
package com.torlavel.challenge.common.otto;

public class OrientationEvent {
    int mOrientation;

    public OrientationEvent(int orientation) {
		mOrientation = orientation;
	}

	public int getOrientation() {
		return mOrientation;
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}
}
