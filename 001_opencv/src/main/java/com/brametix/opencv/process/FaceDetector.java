/*
 * Finds faces in one image given as encoded bytes and labels each with a gender. OpenCVUtils
 * decodes and shrinks the image. It then passes through the face network. Each detection scoring
 * above 0.8 becomes pixel coordinates, which are checked, widened by a margin, cropped and run
 * through the gender network. Each kept face becomes a FaceGenderEntity holding the JPEG crop and
 * the winning label. Any exception is printed and ends the scan, and the faces collected so far
 * are returned.
 */
package com.brametix.opencv.process;

import com.brametix.opencv.entity.FaceGenderEntity;
import com.brametix.opencv.util.DNNLoader;
import com.brametix.opencv.util.OpenCVUtils;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class FaceDetector {

	public static List<FaceGenderEntity> getFaceImgData(byte[] imgData) {
		List<FaceGenderEntity> retList = new ArrayList<FaceGenderEntity>();
		try {
			Net faceNet = DNNLoader.getFaceNet(false);
			Net genderNet = DNNLoader.getGenerNet(false);

			// Read an input image
			Mat imgMatOrg = OpenCVUtils.imageScaleReduce(imgData, 800);

			// Decoded images have three channels, which pass unchanged; data that holds no image
			// gives null, so cvtColor throws and the catch then yields an empty list.
			Imgproc.cvtColor(imgMatOrg, imgMatOrg, Imgproc.COLOR_BGRA2BGR);

			int IN_WIDTH = 300;
			int IN_HEIGHT = 300;

			double IN_SCALE_FACTOR = 1.0;
			double[] MEAN_VAL = { 104.0, 117.0, 123.0 };
			// Builds a 300x300 blob with scale 1.0 and the per-channel means subtracted. swapRB
			// and crop are false, so the BGR order is kept and the image is stretched to size
			// rather than cropped.
			Mat blob = Dnn.blobFromImage(imgMatOrg, IN_SCALE_FACTOR, new Size(IN_WIDTH, IN_HEIGHT),
					new Scalar(MEAN_VAL[0], MEAN_VAL[1], MEAN_VAL[2]), false, false);

			faceNet.setInput(blob);

			Mat detections = faceNet.forward();
			blob.release();

			double THRESHOLD = 0.8;
			int cols = imgMatOrg.cols();
			int rows = imgMatOrg.rows();
			// one row per detection: [.., .., confidence, left, top, right, bottom]
			Mat output = detections;
			// The output is a 4-D Mat of N detections with 7 values each. Reshaping to one channel
			// with total()/7 rows gives an N x 7 matrix: 200 detections give 1400 values and 200
			// rows. Releasing the old header leaves the shared data held by the reshaped Mat.
			detections = detections.reshape(1, (int) detections.total() / 7);
			output.release();
			int width = imgMatOrg.width();
			int height = imgMatOrg.height();

			for (int i = 0; i < detections.rows(); ++i) {
				double confidence = detections.get(i, 2)[0];
				if (confidence > THRESHOLD) {
					FaceGenderEntity entity = new FaceGenderEntity();

					// Box edges come as fractions of the image size, so 0.25 on an 800-pixel-wide
					// image gives x = 200.
					int xLeft = (int) (detections.get(i, 3)[0] * cols);
					int yTop = (int) (detections.get(i, 4)[0] * rows);
					int xRight = (int) (detections.get(i, 5)[0] * cols);
					int yBottom = (int) (detections.get(i, 6)[0] * rows);
					int[] cords = { xLeft, yTop, xRight, yBottom };

					boolean cordCheck = OpenCVUtils.cordXYCheck(cords, width, height);
					if (!cordCheck) {
						System.out.println("[" + width + "," + height + "]" + "position error: " + xLeft + "," + yTop
								+ "," + xRight + "," + yBottom);
						continue;
					}

					// Margins scale with face height: a face 120 pixels high gets 20 pixels added
					// on top and 12 on the left, right and bottom.
					int topMargin = (yBottom - yTop) / 6;
					int margin = (yBottom - yTop) / 10;

					int faceWidth = xRight - xLeft;
					int faceHeight = yBottom - yTop;

					System.out.println("faceWidth/faceHeight:" + faceWidth + "/" + faceHeight);
					// Enlarge the face rect to include some margin around it
					int[] reCords = { xLeft - margin, yTop - topMargin, xRight + margin, yBottom + margin };

					boolean reCordCheck = OpenCVUtils.cordXYCheck(reCords, width, height);
					Rect rectCrop = null;
					if (reCordCheck) {
						rectCrop = new Rect(new Point(reCords[0], reCords[1]), new Point(reCords[2], reCords[3]));
					} else {
						// If the widened box fails the check, the raw box, which already passed
						// it, is cropped instead.
						System.out.println("rectangle area failed");
						rectCrop = new Rect(new Point(xLeft, yTop), new Point(xRight, yBottom));
					}

					// Crop image
					Mat image_output = imgMatOrg.submat(rectCrop);

					Mat genBlob = Dnn.blobFromImage(image_output, 1.0, new Size(227, 227),
							new Scalar(78.4263377603, 87.7689143744, 114.895847746), false, false);

					genderNet.setInput(genBlob);

					Mat genDetections = genderNet.forward();

					double genCol1 = genDetections.get(0, 0)[0];
					double genCol2 = genDetections.get(0, 1)[0];
					// The class with the larger score wins; equal scores go to index 1.
					int genIndex = (genCol1 > genCol2) ? 0 : 1;
					entity.setGender(DNNLoader.GENDER_LIST[genIndex]);

					MatOfByte byteMatData = new MatOfByte();
					Imgcodecs.imencode(".jpg", image_output, byteMatData);
					byte[] byteData = byteMatData.toArray();

					entity.setImgData(byteData);

					retList.add(entity);

					image_output.release();
					genBlob.release();
					genDetections.release();
					byteMatData.release();
				}
			}
			detections.release();
			imgMatOrg.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;

	}

	/**
	 * Only loads the native OpenCV library from a fixed path; no detection is run.
	 */
	public static void main(String[] args) {
		System.load("Z:\\eclipse\\rcp-2018-09\\eclipse\\opencv_java401.dll");
	}
}
