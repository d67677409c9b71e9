/*
 * Samples a video file for faces and labels each with a gender. getFaceImages opens the file once,
 * picks seven random start frames and lets getMovieFaceList scan forward from each on the same
 * VideoCapture, pooling all faces. The capture is released at the end. getMovieFaceList seeks to
 * its start frame and reads at most 151 frames. On each frame whose counter is a multiple of 46,
 * it scales the picture down and runs the face network, then the gender network on each confident
 * crop. Every face also carries the frame counter, resolution, codec and clip length in minutes.
 */
package com.brametix.opencv.process;

import com.brametix.logger.Log;
import com.brametix.opencv.entity.FaceGenderEntity;
import com.brametix.opencv.util.DNNLoader;
import com.brametix.opencv.util.OpenCVUtils;
import com.brametix.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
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
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;

public class MovieFaceDetector {

	private static Logger log = Logger.getLogger(MovieFaceDetector.class);
	
	/**
	 * Frames wider than this are scaled to this width with the aspect ratio kept; narrower frames
	 * keep their size.
	 */
	public static int RESIZE_WIDTH = 600;
	
	static boolean TEST = false;
	
	public static List<FaceGenderEntity> getFaceImages(String movieFilePath) {
		System.gc();
		List<FaceGenderEntity> retList = new ArrayList<FaceGenderEntity>();
		VideoCapture video = null;

		try {
			video = new VideoCapture(movieFilePath);
			int totalFrame = (int) video.get(Videoio.CAP_PROP_FRAME_COUNT);

			// Returns null rather than an empty list when the file cannot be opened.
			if (video.isOpened() == false) {
				log.debug("File is not opened.");
				Log.sendError("영상 파일 오픈에 실패하였습니다. : " + movieFilePath);
				return null;
			}

			Random random = new Random();

			for (int i = 1; i < 8; i++) {
				// Start frames fall in 1..totalFrame, and a start at totalFrame yields no faces. A
				// frame count of 0 makes nextInt throw, so the catch logs an error and an empty
				// list is returned.
				int frame = random.nextInt(totalFrame) + 1;
				List<FaceGenderEntity> faceList = getMovieFaceList(video, frame, totalFrame);
				retList.addAll(faceList);
				System.out.println("frame:" + frame);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.sendError("Video 모듈을 로딩할수가 없습니다. 개발자에게 문의하세요." + movieFilePath);
		} finally {
			if(video != null) {
				video.release();
			}
			
		}
		return retList;
	}

	/**
	 * Returns at most six faces, since a detection is only added while the list holds five or
	 * fewer. On an exception it logs the error and returns the faces found so far.
	 */
	private static List<FaceGenderEntity> getMovieFaceList(VideoCapture video, int startFrame, int totalFrame) {
		Mat capImg = null;
		List<FaceGenderEntity> list = new ArrayList<FaceGenderEntity>();
		try {

			Net faceNet = DNNLoader.getFaceNet(false);
			Net genderNet = DNNLoader.getGenerNet(false);

			capImg = new Mat();
			int currentFrame = startFrame;
			video.set(Videoio.CAP_PROP_POS_FRAMES, currentFrame);

			 double THRESHOLD = 0.8;

			// Holds the metadata shared by all faces of this call; its frame is updated on every
			// pass and copied into each face.
			FaceGenderEntity entity = new FaceGenderEntity();

			// 비디오 길이
			float fps = (float) video.get(Videoio.CAP_PROP_FPS);
			// Clip length in whole minutes: 172800 frames at 24 fps give 7200 seconds, so 120.
			int videoLength = (int) (totalFrame / fps) / 60;
			entity.setVideoLength(videoLength);
			
			// 해상도 정보가져오기
			int width = (int) video.get(Videoio.CAP_PROP_FRAME_WIDTH);
			int height = (int) video.get(Videoio.CAP_PROP_FRAME_HEIGHT);

			// 비디오 코덱 정보
			int cx = (int) video.get(Videoio.CAP_PROP_FOURCC);
			// FOURCC packs four characters, one per byte with the first in the lowest byte, so
			// they are taken from low to high. The stored string is the resolution, such as
			// 1920x1080, then a comma and the codec in upper case.
			String codec = String.valueOf(Character.toChars(cx & 0XFF)) + String.valueOf(Character.toChars((cx >> 8) & 0XFF)) + String.valueOf(Character.toChars((cx >> 16) & 0XFF)) + String.valueOf(Character.toChars((cx >> 24) & 0XFF));
			if(Utils.isEmpty(codec)) {
				codec = "";
			}
			
			entity.setCodec(width + "x" + height + "," + codec.toUpperCase());

			double[] FACE_MEAN = { 104.0, 117.0, 123.0 };
			double[] GENDER_SCALAR = { 78.4263377603, 87.7689143744, 114.895847746 };
			
			int untilFrame = 150; // untilFrame 이후의 프레임은 제외
			
			while (video.isOpened()) {

				// The frame is recorded before the read, so it is the position of the frame about
				// to be read. With the counter at 91, frame 91 is read and the counter becomes 92,
				// a multiple of 46, so its faces are stored as frame 91.
				entity.setCurrentFrame(currentFrame);
				if (totalFrame <= currentFrame) {
					System.out.println("break! currentFrame is endFrame : " + currentFrame);
					break;
				}
				
				// With start 1000 the loop stops once the counter passes 1150. At most 151 frames
				// are read, and 3 or 4 of them land on a multiple of 46 and are analysed.
				if(startFrame+untilFrame < currentFrame) {
					System.out.println("break! 5sec frame end : " + currentFrame);
					break;
				}
				
				video.read(capImg);
				currentFrame++;

				// only every 46th frame is analysed
				if (currentFrame % 46 != 0) {
					continue;
				}

				Size scaleSize = null;
				int resizeWidth = width;
				int resizeHeight = height;
				// A 1920x1080 frame gives ratio 0.5625 and is scaled to 600x337.
				if(RESIZE_WIDTH < width) {
					double resizeRatio = (double)height/width;
					resizeWidth = RESIZE_WIDTH;
					resizeHeight = (int) (resizeRatio * resizeWidth);
				}
				scaleSize = new Size(resizeWidth, resizeHeight);
				Imgproc.resize(capImg, capImg, scaleSize);

				Mat blob = Dnn.blobFromImage(capImg, 1.0, new Size(300, 300),
						new Scalar(FACE_MEAN[0], FACE_MEAN[1], FACE_MEAN[2]), false, false);

				faceNet.setInput(blob);

				Mat detections = faceNet.forward();
				blob.release();

				int cols = capImg.cols();
				int rows = capImg.rows();
				int capWidth = capImg.width();
				int capHeight = capImg.height();

				// one row per detection: [.., .., confidence, left, top, right, bottom]
				Mat output = detections;
				detections = detections.reshape(1, (int) detections.total() / 7);
				output.release();

				for (int i = 0; i < detections.rows(); ++i) {

					double confidence = detections.get(i, 2)[0];
					if (confidence <= THRESHOLD) {
						continue;
					}
					if (list.size() > 5) {
						break;
					}

					int xLeft = (int) (detections.get(i, 3)[0] * cols);
					int yTop = (int) (detections.get(i, 4)[0] * rows);
					int xRight = (int) (detections.get(i, 5)[0] * cols);
					int yBottom = (int) (detections.get(i, 6)[0] * rows);

					int topMargin = (yBottom - yTop) / 6;
					int margin = (yBottom - yTop) / 10;

					// Enlarge the face rect to include some margin around it
					int[] reCords = { xLeft - margin, yTop - topMargin, xRight + margin, yBottom + margin };

					boolean reCordCheck = OpenCVUtils.cordXYCheck(reCords, capWidth, capHeight);
					Rect rectCrop = null;
					if (reCordCheck) {
						rectCrop = new Rect(new Point(reCords[0], reCords[1]), new Point(reCords[2], reCords[3]));
					} else {
						System.out.println("rectangle area failed");
						rectCrop = new Rect(new Point(xLeft, yTop), new Point(xRight, yBottom));
					}

					// Only faces whose widened box passes the check are cropped and labelled.
					if (!reCordCheck) {
						System.out.println("[" + capWidth + "," + capHeight + "]" + "position error: " + xLeft + "," + yTop + "," + xRight + "," + yBottom);
						continue;
					}

					// Crop image
					Mat image_output = capImg.submat(rectCrop);

					Mat genBlob = Dnn.blobFromImage(image_output, 1.0, new Size(227, 227),
							new Scalar(GENDER_SCALAR[0], GENDER_SCALAR[1], GENDER_SCALAR[2]), false, false);
					genderNet.setInput(genBlob);

					Mat genDetections = genderNet.forward();

					double genCol1 = genDetections.get(0, 0)[0];
					double genCol2 = genDetections.get(0, 1)[0];
					int genIndex = (genCol1 > genCol2) ? 0 : 1;
					// each face gets its own entity, with the frame, codec and length of the clip
					FaceGenderEntity face = new FaceGenderEntity();
					face.setCurrentFrame(entity.getCurrentFrame());
					face.setCodec(entity.getCodec());
					face.setVideoLength(entity.getVideoLength());
					face.setGender(DNNLoader.GENDER_LIST[genIndex]);

					MatOfByte byteMatData = new MatOfByte();
					Imgcodecs.imencode(".jpg", image_output, byteMatData);
					byte[] byteData = byteMatData.toArray();

					face.setImgData(byteData);

					list.add(face);

					image_output.release();
					genBlob.release();
					genDetections.release();
					byteMatData.release();
					
				}
				detections.release();
				
				// Freed after each analysed frame; the next read fills the Mat again.
				capImg.release();

			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		} finally {
			if(capImg != null) {
				capImg.release();
			}
		}

		return list;
	}

	/**
	 * Loads the native library, sets TEST and scans one fixed file; the returned faces are
	 * discarded.
	 */
	public static void main(String[] args) {

		System.load("Z:\\workspace\\com.brametix.build\\binary\\opencv\\x64\\opencv_java401.dll");
		TEST = true;
		
		 String filePath = "E:\\[Movie]\\05.■□ 다운로드\\01. 최신영화\\자체자막\\□□□자체자막2018년\\철벽선생 (자체자막) My.Teacher.My.Love.2018.1080p.KOR.FHDRip.H264.AAC-KTH\\철벽선생 (자체자막) My.Teacher.My.Love.2018.1080p.KOR.FHDRip.H264.AAC-KTH.mp4";

		getFaceImages(filePath);

	}
}
