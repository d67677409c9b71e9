/*
 * Serializable value object for one detected face: the JPEG crop, the predicted gender label and,
 * for faces taken from video, the frame, a resolution-and-codec string and the clip length.
 */
package com.brametix.opencv.entity;

import java.io.Serializable;

public class FaceGenderEntity implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	// 이미지
	byte[] imgData;
	// 이미지 Alt용
	byte[] imgDataAlt;
	// 성별정보
	String gender = "";
	// 프레임위치
	int currentFrame = 1;
	// 비디오코덱정보
	String codec = "";
	// 동영상길이(분)
	int videoLength = 0;

	public byte[] getImgData() {
		return imgData;
	}

	public void setImgData(byte[] imgData) {
		this.imgData = imgData;
	}
	
	public byte[] getImgDataAlt() {
		return imgDataAlt;
	}

	public void setImgDataAlt(byte[] imgDataAlt) {
		this.imgDataAlt = imgDataAlt;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * Stays 1 for faces from still images; the video path stores the frame counter at which the
	 * face was read.
	 */
	public int getCurrentFrame() {
		return currentFrame;
	}

	public void setCurrentFrame(int currentFrame) {
		this.currentFrame = currentFrame;
	}
	
	public int getVideoLength() {
		return videoLength;
	}

	public void setVideoLength(int videoLength) {
		this.videoLength = videoLength;
	}

	public String getCodec() {
		return codec;
	}

	public void setCodec(String codec) {
		this.codec = codec;
	}

}
