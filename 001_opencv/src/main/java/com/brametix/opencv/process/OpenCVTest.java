/*
 * Picks a JPEG thumbnail from a video file, preferring a frame where a face detector and a gender
 * classifier find the faces that the detect type asks for. getThumbImage opens the capture and
 * calls videoReadFrame from up to four start positions in turn, stopping at the first result whose
 * main image is set. videoReadFrame reads a short window of frames and analyses every 46th one. It
 * fills a FaceGenderEntity with the video length, size, codec, current frame and a main and
 * fallback image. If no start position yields a main image, the last fallback becomes the main
 * image.
 */
package com.brametix.opencv.process;

import com.brametix.logger.Log;
import com.brametix.opencv.entity.FaceDetectType;
import com.brametix.opencv.entity.FaceGenderEntity;
import com.brametix.opencv.util.DNNLoader;
import com.brametix.opencv.util.OpenCVUtils;
import com.brametix.util.Utils;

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

public class OpenCVTest {

	private static Logger log = Logger.getLogger(OpenCVTest.class);

	/**
	 * Every analysed frame is resized to this size before detection and encoding; these fields are
	 * public and non-final, so changing them changes all later thumbnails.
	 */
	public static int THUMB_WIDTH = 350;
	public static int THUMB_HEIGHT = 300;

	/**
	 * When true, matched faces get green boxes and analysed frames with any face are written to
	 * disk; main sets it.
	 */
	static boolean TEST = false;
	
	public static FaceGenderEntity getThumbImage(String movieFilePath, FaceDetectType detectType) {

		System.gc();

		VideoCapture video = null;

		try {
			video = new VideoCapture(movieFilePath);
			
			// The frame count drives both the choice of start position and each later jump.
			int totalFrame = (int) video.get(Videoio.CAP_PROP_FRAME_COUNT);
			
			if (!video.isOpened()) {
				log.debug("File is not opened.");
				Log.sendError("영상 파일 오픈에 실패하였습니다. : " + movieFilePath);
				return null;
			}

			int startFrame = 1;

			// The start is chosen by length: 5000 frames falls in the middle band and starts at
			// frame 500, while 12000 frames starts at 6000.
			if(totalFrame < 1000) {
				startFrame = 1;
			}else if(totalFrame > 10000) {
				startFrame = 6000;
			}else {
				startFrame = 500;
			}
			
			video.set(Videoio.CAP_PROP_POS_FRAMES, startFrame);

			FaceGenderEntity entity = videoReadFrame(video, startFrame, totalFrame, detectType);
			
			// Null here means videoReadFrame caught an exception.
			if(entity == null) {
				return null;
			}
			
			//img 가 있으면 바로 리턴
			if(entity.getImgData() != null) {
				return entity;
			}
			
			// Retries from a quarter, a third and then half of the video; for example, 8000 frames
			// gives starts 2000, 2666 and 4000.
			startFrame = totalFrame / 4;
			video.set(Videoio.CAP_PROP_POS_FRAMES, startFrame);
			entity = videoReadFrame(video, startFrame, totalFrame, detectType);
			if(entity.getImgData() != null) {
				return entity;
			}
			
			startFrame = totalFrame / 3;
			video.set(Videoio.CAP_PROP_POS_FRAMES, startFrame);
			entity = videoReadFrame(video, startFrame, totalFrame, detectType);
			if(entity.getImgData() != null) {
				return entity;
			}
			
			startFrame = totalFrame / 2;
			video.set(Videoio.CAP_PROP_POS_FRAMES, startFrame);
			entity = videoReadFrame(video, startFrame, totalFrame, detectType);
			if(entity.getImgData() != null) {
				return entity;
			}
			
			// 인식 실패 시 대체 이미지를 사용
			entity.setImgData(entity.getImgDataAlt());	
			entity.setImgDataAlt(null);
			
			
			System.out.println("all failed. it's None Mode");
			
			return entity;
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.sendError("Video 모듈을 로딩할수가 없습니다. 개발자에게 문의하세요."+movieFilePath);

		} finally {
			if (video != null) {
				video.release();
				
			}
		}
	    return null;
	}

	/**
	 * Scans from startFrame, which the caller must already have seeked to, for about 210 frames.
	 * The returned entity has its main image set only when detectType's condition is met;
	 * otherwise it holds at most a fallback. Returns null only on an exception.
	 */
	private static FaceGenderEntity videoReadFrame(VideoCapture video, int startFrame, int totalFrame, FaceDetectType detectType) {
		Mat capImg = null;
		
		try {
			Net faceNet = DNNLoader.getFaceNet(false);
			Net genderNet = DNNLoader.getGenerNet(false);

			int currentFrame = startFrame;
			capImg = new Mat();

			// Detections at or below this confidence are ignored.
			double THRESHOLD = 0.8; //인식 스코어값..
			
			FaceGenderEntity entity = new FaceGenderEntity();
			
			
			float fps = (float) video.get(Videoio.CAP_PROP_FPS);
			// Whole seconds, truncated: 3000 frames at 29.97 fps gives 100.
			int videoLength = (int) (totalFrame / fps);
			entity.setVideoLength(videoLength);

			int width = (int) video.get(Videoio.CAP_PROP_FRAME_WIDTH);
			int height = (int) video.get(Videoio.CAP_PROP_FRAME_HEIGHT);
			int cx =  (int) video.get(Videoio.CAP_PROP_FOURCC);
			
			
			// FOURCC packs four characters into an int with the lowest byte first, so shifting by
			// 0, 8, 16 and 24 and masking each to a byte rebuilds them in order.
			String codec = String.valueOf(Character.toChars(cx & 0xFF)) + 
				    String.valueOf(Character.toChars((cx >> 8) & 0xFF)) + 
				    String.valueOf(Character.toChars((cx >> 16) & 0xFF)) + 
				    String.valueOf(Character.toChars((cx >> 24) & 0xFF));
			
			if (Utils.isEmpty(codec)) codec = "";
			
			// Stored as width x height, a comma, then the upper-cased codec, so 1280 by 720 with
			// codec abcd gives 1280x720,ABCD.
			entity.setCodec(width+"x"+height+","+codec.toUpperCase());
						
			System.out.println(videoLength+" Sec | "+totalFrame+" Frame, "+entity.getCodec());
			
			//-------------FACE
			double[] FACE_MEAN = new double[] { 104, 117, 123 };
			
			//--------gender
			double[] GENDER_SCALAR = new double[] { 78.4263377603, 87.7689143744, 114.895847746 };
			
			// Window length in frames. With start 500, the loop stops once the counter passes 710,
			// so frames 506, 552, 598, 644 and 690 are analysed.
			int untilFrame = 210;
			
		
			while (video.isOpened()) {
				
				// Updated before the exit checks, so the caller sees where scanning stopped.
				entity.setCurrentFrame(currentFrame);
				
				if(totalFrame <= currentFrame) {
					System.out.println("break! currentFrame is endFrame : "+currentFrame);
					break;
				}
				
				if ((startFrame + untilFrame)  < currentFrame) {
					System.out.println("break! 10sec frame end : "+currentFrame);
					break;
				}
				
				// Every frame is read, even skipped ones, so the capture position advances in step
				// with currentFrame.
				video.read(capImg);

				
				currentFrame = currentFrame + 1;

				// 46 프레임마다 한 번씩만 분석
				if (currentFrame % 46 != 0)
					continue;

				// 썸네일 사이즈로 축소.
				Size scaleSize = new Size(THUMB_WIDTH, THUMB_HEIGHT);
				// Resizing in place to a fixed size ignores the source aspect ratio, so all
				// coordinates below refer to the thumbnail.
				Imgproc.resize(capImg, capImg, scaleSize);

				//기본 이미지가 셋팅 안되어 있으면 셋팅하기......
				if(entity.getImgDataAlt() == null) {
					// The first analysed frame becomes the fallback. With detect type None, it is
					// returned at once as the main image and detection is skipped.
					MatOfByte byteMatData = new MatOfByte();
					Imgcodecs.imencode(".jpg", capImg, byteMatData);
					
					
					if (detectType == FaceDetectType.None) {
						entity.setImgData(byteMatData.toArray());
						return entity;
					}
					
					entity.setImgDataAlt(byteMatData.toArray());	
				}
				
				
				
				// The face input is a 300x300 blob with the per-channel mean subtracted, no
				// channel swap and no crop.
				Mat blob = Dnn.blobFromImage(capImg, 1.0, new Size(300, 300),
						new Scalar(FACE_MEAN[0], FACE_MEAN[1], FACE_MEAN[2]), false, false);

				faceNet.setInput(blob);
				Mat detections = faceNet.forward();
				blob.release();
				
				
				
				int cols = capImg.cols();
				int rows = capImg.rows();
				
				int capWidth = capImg.width();
				int capHeight = capImg.height();
				
				// Output of faceNet can be of shape 1x1xNx7 where N = number of faces
				Mat output = detections;
				// Reshaped to one channel and N rows of 7 values: column 2 is the confidence and
				// columns 3 to 6 are box corners given as fractions of the image.
				detections = detections.reshape(1, (int) detections.total() / 7); // -h 각 얼굴의 테두리 .
				output.release();
				
				int detectCnt = 0;
				boolean hasWomen = false;
				boolean hasMen = false;
				
				for (int i = 0; i < detections.rows(); ++i) {
					double confidence = detections.get(i, 2)[0]; // 인식 확률 . ,
					if (confidence > THRESHOLD) {
						detectCnt++;
						// Fractions are scaled to thumbnail pixels, so 0.25 of 350 columns gives
						// 87.
						int xLeftBottom = (int) (detections.get(i, 3)[0] * cols);
						int yLeftBottom = (int) (detections.get(i, 4)[0] * rows);
						int xRightTop = (int) (detections.get(i, 5)[0] * cols);
						int yRightTop = (int) (detections.get(i, 6)[0] * rows);
						
						int[] cords = new int[] {xLeftBottom, yLeftBottom, xRightTop, yRightTop};
						
						// Boxes that fail the bounds check are skipped before submat, because
						// submat requires the rectangle to lie inside the image.
						boolean cordCheck = OpenCVUtils.cordXYCheck(cords, capWidth, capHeight);
						if(!cordCheck) {
							System.out.println("["+capWidth+","+capHeight+"]" +"position error: "+xLeftBottom+","+yLeftBottom+","+xRightTop+","+yRightTop);
							continue;
						}
						
						// 성별 인식
						Rect rectCrop = new Rect(new Point(xLeftBottom, yLeftBottom), new Point(xRightTop, yRightTop));
						Mat image_output = capImg.submat(rectCrop); // 사각형으로 된 데이터 필요함.
						 
						// The gender input is the face crop resized to 227x227, with its own
						// channel means subtracted.
						Mat genBlob = Dnn.blobFromImage(image_output, 1, new Size(227, 227),
								new Scalar(GENDER_SCALAR[0], GENDER_SCALAR[1], GENDER_SCALAR[2]), false, false);

						genderNet.setInput(genBlob);
						Mat genDetections = genderNet.forward(); 
						
						double m = genDetections.get(0, 0)[0];
						double f = genDetections.get(0, 1)[0];

						// Output column 0 is read as male and column 1 as female; a tie counts as
						// female.
						int genIndex = m > f ? 0 : 1;

						if (genIndex == 1) {
							hasWomen = true;
						}else {
							hasMen = true;
						}

						if (TEST) {
							Imgproc.rectangle(capImg, new Point(xLeftBottom, yLeftBottom),
									new Point(xRightTop, yRightTop), new Scalar(0, 255, 0));
						}
						
						image_output.release();
						genBlob.release();
						genDetections.release();
						
					}
					
				}
				detections.release();

				// test
				if (TEST && (hasMen || hasWomen) ) {
					System.out.println(currentFrame);
					Imgcodecs.imwrite("E:/OpenCV/output/video_" + currentFrame + "_"+detectCnt+"_"+hasWomen+".jpg", capImg);
				}

				
				// Female returns on the first frame with a woman. A men-only frame just replaces
				// the fallback, and scanning continues.
				if (detectType == FaceDetectType.Female) {
					if (hasWomen) {
						MatOfByte byteMatData = new MatOfByte();
						Imgcodecs.imencode(".jpg", capImg, byteMatData);
						entity.setImgData(byteMatData.toArray());	
						return entity;
					}else if(hasMen) {
						MatOfByte byteMatData = new MatOfByte();
						Imgcodecs.imencode(".jpg", capImg, byteMatData);
						entity.setImgDataAlt(byteMatData.toArray());	
					}
					
				} else if (detectType == FaceDetectType.MaleAndFemale) {
					// Returns on the first frame with any face. Both genders set the main image;
					// one gender sets only the fallback, which makes getThumbImage try its next
					// start position.
					if (hasMen && hasWomen) {
						MatOfByte byteMatData = new MatOfByte();
						Imgcodecs.imencode(".jpg", capImg, byteMatData);
						entity.setImgData(byteMatData.toArray());	
						return entity;
					}else if(hasMen  || hasWomen) {
						MatOfByte byteMatData = new MatOfByte();
						Imgcodecs.imencode(".jpg", capImg, byteMatData);
						entity.setImgDataAlt(byteMatData.toArray());
						return entity;
					}
					
				} else if (detectType == FaceDetectType.MaleOrFemale) {
					if (hasMen || hasWomen) {
						MatOfByte byteMatData = new MatOfByte();
						Imgcodecs.imencode(".jpg", capImg, byteMatData);
						entity.setImgData(byteMatData.toArray());	
						// MaleOrFemale fills both fields with the same bytes.
						entity.setImgDataAlt(entity.getImgData());	
						return entity;
					}
				}
				
				
				
				// A frame that meets no return condition is released before the next read.
				capImg.release();
				
				
			}

			
			// Reached when the window or the video ends; the entity then holds only the fallback,
			// if any.
			return entity;

		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}  finally {
			// Also runs after returns inside the loop; the entity keeps the encoded bytes, not the
			// Mat.
			if(capImg != null) capImg.release();
		}

		return null;
	}

	/**
	 * Manual run: loads the native OpenCV library, turns on TEST output and asks for a frame with
	 * a woman.
	 */
	public static void main(String[] args) {

		System.load("Z:\\workspace\\com.brametix.build\\binary\\opencv\\x64\\opencv_java401.dll");

		TEST = true;
		
		String filePath = "E:\\[Movie]\\Temp\\Forbidden Dream.2018.720p.HDRip.H264.AAC-NonDRM.mp4";
		
		getThumbImage(filePath, FaceDetectType.Female);
	}

}
