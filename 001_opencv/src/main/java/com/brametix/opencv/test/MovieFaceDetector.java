/*
 * Scans a video file for faces: after seeking past an opening stretch chosen from the frame count,
 * it reads frames in order and runs every 115th one through the same TensorFlow SSD face detector
 * used for still images. Frames with a detection above 0.9 confidence get green boxes and are
 * saved as JPEGs named by the read counter. The capture is released in finally, so the early
 * return and any exception still close the file.
 */
package com.brametix.opencv.test;

import com.brametix.opencv.util.DNNLoader;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;

/**
 * 동영상파일에서 얼굴 인식 처리
 */
public class MovieFaceDetector
{
	public static void movieFaceDetect(String movieFilePath)
	{
		System.gc();
		
		VideoCapture video = null;
		
		try
		{
			video = new VideoCapture(); 
			video.open(movieFilePath); // 동영상 열기

			int totalFrame = (int)video.get(Videoio.CAP_PROP_FRAME_COUNT);
			if (video.isOpened() == false) {
				System.out.println("Open failed");
				return;
			}
			
			int startFrame = 1;
			
			// Start offset depends on length: under 1000 frames it is 1, over 10000 it is 4000,
			// otherwise 500; e.g. 5000 frames start at 500.
			if (totalFrame < 1000) {
				startFrame = 1;
			}
			else if (totalFrame > 10000) {
				startFrame = 4000;
			} else {
				startFrame = 500;
			}
	 
			video.set(Videoio.CAP_PROP_POS_FRAMES, startFrame);
			// Counts frames read since the seek, not the absolute position, so a saved name such
			// as 115.jpg is relative to startFrame.
			int currentFrame = 1;
			
			Mat capImgMat = new Mat();
			
			String modelFile = DNNLoader.getModelFilePath("opencv_face_detector_uint8.pb");
			String configFile = DNNLoader.getModelFilePath("opencv_face_detector.pbtxt");
			
			double MEAN_VAL = 127.5;
			
			final int WIDTH = (int)video.get(Videoio.CAP_PROP_FRAME_WIDTH);
			final int HEIGHT = (int)video.get(Videoio.CAP_PROP_FRAME_HEIGHT);
			
			Net faceDetectNet = Dnn.readNetFromTensorflow(modelFile, configFile);
			while (video.isOpened()) {				
				
				// A failed read ends the loop, which is how the end of the file stops the scan.
				if (!video.read(capImgMat)) break; // 프레임 읽기
				// Only counter values 115, 230, 345 and so on reach the network; the other frames
				// are just read and dropped.
				if (currentFrame % 115 == 0)
				{

					Size scaleSize = new Size(WIDTH, HEIGHT);
					Imgproc.resize(capImgMat, capImgMat, scaleSize, 0, 0, Imgproc.INTER_LINEAR);
					
					// Unlike the still-image path, input is scaled to 300x300 without cropping;
					// the returned coordinates are normalized, so multiplying by the frame's
					// columns and rows still maps them onto the full frame.
					Mat blob = Dnn.blobFromImage(capImgMat, 1.0, new Size(300, 300), new Scalar(MEAN_VAL,MEAN_VAL, MEAN_VAL), false, false);
					faceDetectNet.setInput(blob);
					
					Mat detections = faceDetectNet.forward();
					
					int rows = capImgMat.rows();
					int cols = capImgMat.cols();
					
					double THRESHOLD = 0.9;
					detections = detections.reshape(1, (int)detections.total() / 7);
					
					boolean detect = false;
					
					for (int i=0; i<detections.rows(); i++)
					{
						double confidence = detections.get(i, 2)[0];
						if (confidence > THRESHOLD)
						{
							detect = true;
							
							System.out.println(currentFrame + " : " + confidence);
							
							double xLeftBottom = detections.get(i, 3)[0] * cols;
							double yLeftBottom = detections.get(i, 4)[0] * rows;
							double xRightTop = detections.get(i, 5)[0] * cols;
							double yRightTop = detections.get(i, 6)[0] * rows;
							
							Imgproc.rectangle(capImgMat, new Point(xLeftBottom, yLeftBottom), new Point(xRightTop, yRightTop), new Scalar(0, 255, 0));
						}
					}
					
					if (detect)
					{
						Imgcodecs.imwrite("E:/OpenCV/output/"+ currentFrame + ".jpg", capImgMat);
					}
				}
				
				currentFrame++;				
				
				// The Mat is released after each pass and refilled by the next read.
				capImgMat.release();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (video != null)
			{
				video.release(); // 파일 닫기
			}
		}
	}
	
	public static void testMovieFaceDetect()
	{
		final String moviePath = "E:\\[Down]\\모두의 주방.E07.190331.720p-NEXT.mp4";
		
		movieFaceDetect(moviePath);
	}
	
	public static void main(String[] args)
	{
		System.load("Z:\\workspace\\com.brametix.build\\binary\\opencv\\x64\\opencv_java401.dll");
		
		testMovieFaceDetect();
	}
}
