package com.brametix.opencv.model;

/**
 * Model files that DNNLoader loads. toString() gives the file name; the bundle carries the files
 * as resources in this package.
 */
public enum OpenCVModelType {
	FaceDetectorModel("opencv_face_detector_uint8.pb"),
	FaceDetectorConfig("opencv_face_detector.pbtxt"),
	GenderProto("deploy_gender.prototxt"),
	GenderModel("gender_net.caffemodel");

	private final String fileName;

	OpenCVModelType(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String toString() {
		return fileName;
	}
}
