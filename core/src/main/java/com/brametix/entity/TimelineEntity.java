package com.brametix.entity;

import java.io.Serializable;

/**
 * One frame taken from a video: where it lies on the timeline and its JPEG image.
 */
public class TimelineEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	// total frames of the video
	long totalFrame;
	// frames per second of the video
	float fps;
	// frame number of the thumbnail
	long thumbFrame;
	// JPEG image of the frame
	byte[] thumbImage;

	public long getTotalFrame() {
		return totalFrame;
	}

	public void setTotalFrame(long totalFrame) {
		this.totalFrame = totalFrame;
	}

	public float getFps() {
		return fps;
	}

	public void setFps(float fps) {
		this.fps = fps;
	}

	public long getThumbFrame() {
		return thumbFrame;
	}

	public void setThumbFrame(long thumbFrame) {
		this.thumbFrame = thumbFrame;
	}

	public byte[] getThumbImage() {
		return thumbImage;
	}

	public void setThumbImage(byte[] thumbImage) {
		this.thumbImage = thumbImage;
	}
}
