package com.brametix.opencv.entity;

import java.io.Serializable;

/**
 * One face found in an image: its cropped JPEG and its gender.
 */
public class FaceEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	// cropped face image (JPEG)
	byte[] imageData;
	// gender of the face
	GenderType genderType;

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	public GenderType getGenderType() {
		return genderType;
	}

	public void setGenderType(GenderType genderType) {
		this.genderType = genderType;
	}
}
