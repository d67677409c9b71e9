/*
 * Finds faces in still images with the OpenCV DNN face detector: each file in an input folder is
 * read and shrunk, passed as one blob through a TensorFlow SSD network, and every detection above
 * 0.9 confidence is drawn as a green box. The marked image is saved as a JPEG named after the
 * source file's base name, but only when at least one face was found. The network is loaded again
 * on every call.
 */
package com.brametix.opencv.test;

import com.brametix.opencv.util.DNNLoader;
import com.brametix.opencv.util.OpenCVUtils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * 이미지 파일을 대상으로 얼굴인식
 */
public class FaceDetector
{
	public static void faceDetect(String filePath)
	{
		// The base name drops the folder and extension, so inputs differing only by extension
		// share one output file and overwrite each other.
		String fileName = FilenameUtils.getBaseName(filePath);

		//이미지 크기 재조정
		Mat imgMat = OpenCVUtils.imageScaleReduce(filePath, 700);
		faceDetect(imgMat, fileName);		
	}
	
	public static void faceDetect(Mat imgMat, String fileName)
	{
		int width = imgMat.width();
		int height = imgMat.height();
		double scale = 1.0;
		double MEAN_VAL = 127.5;
				
		String modelFile = DNNLoader.getModelFilePath("opencv_face_detector_uint8.pb");
		String configFile = DNNLoader.getModelFilePath("opencv_face_detector.pbtxt");
		Net faceDetectNet = Dnn.readNetFromTensorflow(modelFile, configFile);
		
		// The blob keeps the image's own size rather than a fixed network input size, subtracts
		// 127.5 from each channel at scale 1.0, and leaves the channel order as read.
		Mat blob = Dnn.blobFromImage(imgMat, scale, new Size(width, height), new Scalar(MEAN_VAL,MEAN_VAL, MEAN_VAL), false);
		faceDetectNet.setInput(blob);
		Mat detections = faceDetectNet.forward();
		
		int rows = imgMat.rows();
		int cols = imgMat.cols();

		System.out.println("imgMat rows/cols : " + rows + "/" + cols);

		// The output holds N detections of 7 values each (image id, class id, confidence, then
		// four corner coordinates); one channel with total/7 rows puts one detection per row, e.g.
		// 1400 values become 200 rows.
		detections = detections.reshape(1, (int)detections.total() / 7);
		double THRESHOLD = 0.9;
		
		boolean detect = false; // Mat의 얼굴 인식된 데이터 있을경우 true
		
		for (int i=0; i<detections.rows(); i++)
		{
			double confidence = detections.get(i, 2)[0];
			if (confidence > THRESHOLD)
			{
				System.out.println(i + " | " + confidence);
				detect = true;
				
				// Corners come back normalized to 0..1 and are scaled by columns and rows; e.g. x
				// 0.25 on a 700-column image gives 175.
				double xLeftBottom = detections.get(i, 3)[0] * cols;
				double yLeftBottom = detections.get(i, 4)[0] * rows;
				double xRightTop = detections.get(i, 5)[0] * cols;
				double yRightTop = detections.get(i, 6)[0] * rows;
				
				Imgproc.rectangle(imgMat, new Point(xLeftBottom, yLeftBottom), new Point(xRightTop, yRightTop), new Scalar(0, 255, 0));
			}
		}
		
		if (detect)
		{
			Imgcodecs.imwrite("E:/OpenCV/output/"+ fileName + ".jpg", imgMat);
		}
		
	}
	
	public static void testFaceDetect()
	{
		File inputDir = new File("E:\\OpenCV\\input");
		File[] files = inputDir.listFiles();
		for (File file : files)
		{
			String imgFilePath = file.getAbsolutePath();
			System.out.println("imgFilePath:" + imgFilePath);
			faceDetect(imgFilePath);
		}
	}
	
	public static void main(String[] args)
	{
		System.load("Z:\\workspace\\com.brametix.build\\binary\\opencv\\x64\\opencv_java401.dll");		
		
		testFaceDetect();
	}
}
