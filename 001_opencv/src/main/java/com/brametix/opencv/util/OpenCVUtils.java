package com.brametix.opencv.util;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class OpenCVUtils {

	/**
	 * Decodes the image as three-channel BGR (alpha and grey are converted) and narrows it to at
	 * most maxWidth, keeping the aspect ratio. Returns null when the data holds no image.
	 */
	public static Mat imageScaleReduce(byte[] imageData, int maxWidth) {
		if (imageData.length == 0)
			return null;
		return scaleReduce(Imgcodecs.imdecode(new MatOfByte(imageData), Imgcodecs.IMREAD_COLOR), maxWidth);
	}

	/**
	 * Same as imageScaleReduce(byte[], int), reading the image from a file.
	 */
	public static Mat imageScaleReduce(String filePath, int maxWidth) {
		return scaleReduce(Imgcodecs.imread(filePath, Imgcodecs.IMREAD_COLOR), maxWidth);
	}

	private static Mat scaleReduce(Mat imgMat, int maxWidth) {
		if (imgMat.empty())
			return null;
		int width = imgMat.width();
		if(maxWidth < width) {
			// 1600x1200 narrowed to 800 becomes 800x600.
			int height = (int) ((double) imgMat.height() / width * maxWidth);
			Imgproc.resize(imgMat, imgMat, new Size(maxWidth, height));
		}
		return imgMat;
	}

	/**
	 * True when the box {left, top, right, bottom} lies inside a width x height image and has a
	 * positive width and height, so that submat can crop it.
	 */
	public static boolean cordXYCheck(int[] cords, int width, int height) {
		return cords[0] >= 0 && cords[1] >= 0 && cords[2] <= width && cords[3] <= height
				&& cords[0] < cords[2] && cords[1] < cords[3];
	}
}
