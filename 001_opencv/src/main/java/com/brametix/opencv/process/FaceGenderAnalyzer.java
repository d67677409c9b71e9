/*
 * Samples frames from a video, finds faces with a DNN face detector and labels each face male or
 * female with a second network. getVideoCapture in the base class opens the file and fills
 * totalFrame and fps. The public methods then pick frame numbers within the weighted range and
 * read each one through videoCapture as a resized JPEG. They pass it to getFaceList, which crops
 * every confident face and calls genderDetect on the crop. Both networks are held in fields,
 * loaded by initFaceAndGenderNet or lazily on first use, so they are reused across frames.
 */
package com.brametix.opencv.process;

import com.brametix.entity.TimelineEntity;
import com.brametix.logger.Log;
import com.brametix.opencv.entity.FaceDetectType;
import com.brametix.opencv.entity.FaceEntity;
import com.brametix.opencv.entity.GenderType;
import com.brametix.opencv.entity.VerySlowException;
import com.brametix.opencv.util.DNNLoader;
import com.brametix.opencv.util.OpenCVUtils;
import com.brametix.util.time.BenchmarkTimer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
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

public class FaceGenderAnalyzer extends AbstractOpenCV {
	private static Logger logger = Logger.getLogger(FaceGenderAnalyzer.class);
	/**
	 * Per-channel means subtracted when building the 300x300 face-detector blob; GENDER_SCALAR
	 * plays the same role for the 227x227 gender blob.
	 */
	static final double[] FACE_MEAN = { 104, 117, 123 };
	static final double[] GENDER_SCALAR = { 78.4263377603, 87.7689143744, 114.895847746 };

	/**
	 * Frame size used by getFaceListByRandom and getFaceListByNormal; getThumbImage takes its size
	 * from the caller instead.
	 */
	public static int THUMB_WIDTH = 450, THUMB_HEIGHT = 337;
	public static int THUMB_TIMELINE_WIDTH = 350, THUMB_TIMELINE_HEIGHT = 300;

	/**
	 * Passed to DNNLoader when loading the networks. When true, each read frame and each cropped
	 * face is also written as a JPEG to a fixed local directory.
	 */
	boolean isTestMode = false;
	Net faceNet, genderNet;

	public FaceGenderAnalyzer() {
		super(0.95f);
	}

	public FaceGenderAnalyzer(float videoWeight) {
		super(videoWeight);
	}

	public void setTestMode(boolean isTestMode) {
		this.isTestMode = isTestMode;
	}

	/**
	 * Loads both networks for every type except None. Null also loads them, because null is not
	 * equal to None. Any networks already held are replaced, and with None only frames are read,
	 * so no network is needed.
	 */
	private void initFaceAndGenderNet(FaceDetectType detectType) {
		if(detectType != FaceDetectType.None || detectType == null) {
			faceNet = DNNLoader.getFaceNet(isTestMode);
			genderNet = DNNLoader.getGenerNet(isTestMode);
		}
	}

	/**
	 * Both helpers look for any face labelled with one gender; an empty list gives false.
	 */
	private boolean hasFemale(List<FaceEntity> faceList) {
		for (FaceEntity entity : faceList) {
			if(entity.getGenderType() == GenderType.Female) {
				return true;
			}
		}
		return false;
	}

	private boolean hasMale(List<FaceEntity> faceList) {
		for (FaceEntity entity : faceList) {
			if(entity.getGenderType() == GenderType.Male) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same seek, time limit, resize and JPEG encoding as getFrameImageData in the base class, with
	 * null returned in the same cases. In test mode the resized frame is also saved to disk, and
	 * the width and height parameters shadow the base-class fields.
	 */
	private byte[] videoCapture(VideoCapture video, long readFrame, int width, int height) throws VerySlowException {
		Mat capImg = new Mat();
		byte[] imgData = null;
		try {
			if (totalFrame <= readFrame) {
				logger.debug("break! currentFrame is endFrame : " + readFrame);
				return null;
			}

			BenchmarkTimer bm2 = new BenchmarkTimer();
			bm2.start();

			video.set(Videoio.CAP_PROP_POS_FRAMES, readFrame);
			video.read(capImg);

			bm2.stop();
			long elaspsedTime = bm2.getMilliseconds();
			if (elaspsedTime > 6000) {
				int fourcc = (int) video.get(Videoio.CAP_PROP_FOURCC);
				String format = getFormat(fourcc);
				logger.debug("[" + format + " ]format >> very slow - video read frame (ms): " + elaspsedTime);
				throw new VerySlowException();
			}

			Size scaleSize = new Size(width, height);
			Imgproc.resize(capImg, capImg, scaleSize);

			MatOfByte byteMatData = new MatOfByte();
			Imgcodecs.imencode(".jpg", capImg, byteMatData);
			imgData = byteMatData.toArray();
			byteMatData.release();

			if (isTestMode) {
				Imgcodecs.imwrite("D:/FFMpeg_Test/video_" + readFrame + ".jpg", capImg);
			}
		} catch (VerySlowException vse) {
			vse.printStackTrace();
			throw vse;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		} finally {
			if (capImg != null) {
				capImg.release();
			}
		}
		return imgData;
	}

	/**
	 * None gives up to cnt evenly spaced frames, while Female and MaleOrFemale give one frame
	 * chosen by the faces found in it. Male and MaleAndFemale match neither branch and return an
	 * empty list. A VerySlowException from any read ends the scan and reaches the caller.
	 */
	public List<TimelineEntity> getThumbImage(FaceDetectType detectType, String movieFilePath, int cnt, int width, int height) throws VerySlowException {
		initFaceAndGenderNet(detectType);
		List<TimelineEntity> list = new ArrayList<TimelineEntity>();

		BenchmarkTimer bm = new BenchmarkTimer();
		bm.start();

		VideoCapture video = getVideoCapture(movieFilePath);
		try {
			if (video == null)
				return list;

			// Only the first videoWeight share of frames is sampled: 1000 frames at 0.95 give 950,
			// so the last 50 frames are never read.
			long targetTotalFrame = Math.round(this.totalFrame * this.videoWeight);

			long unitFrame = 0;
			if (detectType == FaceDetectType.None) {
				// The division is on longs, so it truncates before Math.round. A single thumbnail
				// sits at a quarter of the range (950 / 4 = 237); otherwise the step is range /
				// cnt, for example 950 / 5 = 190.
				if (cnt == 1) {
					unitFrame = Math.round(targetTotalFrame / 4);
				} else {
					unitFrame = Math.round(targetTotalFrame / cnt);
				}

				// Reads frames i * unitFrame for i from 1 to cnt, so the first sample is one step
				// in and the last lands at the end of the range (190, 380, ..., 950). Frames that
				// read as null are left out.
				for (int i = 1; i <= cnt; i++) {
					long readFrame = (i * unitFrame);

					TimelineEntity entity = new TimelineEntity();
					entity.setTotalFrame(this.totalFrame);
					entity.setFps(this.fps);
					entity.setThumbFrame(readFrame);

					byte[] imageData = videoCapture(video, readFrame, width, height);
					entity.setThumbImage(imageData);

					if (imageData != null) {
						list.add(entity);
					}
				}
			} else if (detectType == FaceDetectType.Female || detectType == FaceDetectType.MaleOrFemale) {
				// Scans 50 evenly spaced frames and stops at the first match; with 950 frames in
				// range the step is 19.
				int extractCnt = 50;
				unitFrame = Math.round(targetTotalFrame / extractCnt);
				// fallbacks used when no frame matches the requested gender
				TimelineEntity altHasMaleEntity = null;
				TimelineEntity altNoneEntity = null;
				
				for (int i = 1; i <= extractCnt; i++) {
					BenchmarkTimer bm2 = new BenchmarkTimer();
					bm2.start();

					long readFrame = (i * unitFrame);

					TimelineEntity entity = new TimelineEntity();
					entity.setTotalFrame(this.totalFrame);
					entity.setFps(this.fps);
					entity.setThumbFrame(readFrame);

					byte[] imageData = videoCapture(video, readFrame, width, height);
					entity.setThumbImage(imageData);

					if (imageData == null) {
						logger.debug("image null : " + i + ", readFrame:" + readFrame);
						continue;
					}

					List<FaceEntity> faceList = getFaceList(imageData);
					// Female wants a frame with any female face. A frame with only male faces is
					// kept as a fallback, and each later such frame replaces the earlier one.
					if (detectType == FaceDetectType.Female) {
						if (hasFemale(faceList)) {
							list.add(entity);
							break;
						}else if(hasMale(faceList)) {
							altHasMaleEntity = entity;
						}
					} else if (detectType == FaceDetectType.MaleOrFemale) {
						// MaleOrFemale accepts any frame with at least one face and has no
						// male-only fallback.
						if (hasMale(faceList) || hasFemale(faceList)) {
							list.add(entity);
							break;
						}
					}
					
					// Remembers the first readable frame that was not returned, with or without
					// faces, as the last fallback.
					if(altNoneEntity == null) {
						altNoneEntity = entity;
					}

					bm2.stop();
					logger.debug(extractCnt + "] video read frame (ms): " + bm2.getMilliseconds());
				}
				// When nothing matched, the latest male-only frame is preferred over the first
				// readable frame.
				if(list.isEmpty()){
					if(altHasMaleEntity != null) {
						list.add(altHasMaleEntity);
					}else {
						list.add(altNoneEntity);
					}
				}
			}
		} catch(VerySlowException vse) {
			throw vse;
		}catch (Exception e) {
			e.printStackTrace();
			Log.sendError("Video 모듈을 로딩할수가 없습니다. 개발자에게 문의하세요." + movieFilePath);
		} finally {
			if (video != null) {
				video.release();
			}
			// Mats left unreleased by a step that failed free native memory only when collected.
			System.gc();
		}
		bm.stop();
		logger.debug("image thumb processer (ms) : " + bm.getMilliseconds());

		return list;
	}

	/**
	 * Gathers every face found in extractCnt frames picked at random within the weighted range, so
	 * repeated calls can differ and a frame can be drawn twice. VerySlowException is an Exception,
	 * so here a slow read is caught below and reported, and the faces found so far are returned.
	 */
	public List<FaceEntity> getFaceListByRandom(String movieFilePath, int extractCnt) {
		initFaceAndGenderNet(null);
		List<FaceEntity> list = new ArrayList<FaceEntity>();

		BenchmarkTimer bm = new BenchmarkTimer();
		bm.start();

		VideoCapture video = getVideoCapture(movieFilePath);
		try {
			if (video == null)
				return list;

			long targetTotalFrame = Math.round(this.totalFrame * this.videoWeight);

			for (int i = 1; i <= extractCnt; i++) {
				// Math.random() lies in [0, 1), so the frame falls between 1 and targetTotalFrame;
				// with 950 it is 1 to 950.
				long randomFrame = (long) (Math.random() * targetTotalFrame) + 1;
				byte[] imageData = videoCapture(video, randomFrame, THUMB_WIDTH, THUMB_HEIGHT);

				List<FaceEntity> faceList = getFaceList(imageData);
				if (!faceList.isEmpty()) {
					list.addAll(faceList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.sendError("Video 모듈을 로딩할수가 없습니다. 개발자에게 문의하세요." + movieFilePath);
		} finally {
			if (video != null) {
				video.release();
			}
			System.gc();
		}
		logger.debug("getFaceList (ms) : " + bm.getMilliseconds());

		return list;
	}

	/**
	 * Works like getFaceListByRandom but reads extractCnt evenly spaced frames, so the same video
	 * always yields the same frames. A null frame gives no faces, and a slow read is likewise
	 * caught and ends the scan.
	 */
	public List<FaceEntity> getFaceListByNormal(String movieFilePath, int extractCnt) {
		initFaceAndGenderNet(null);
		List<FaceEntity> list = new ArrayList<FaceEntity>();

		BenchmarkTimer bm = new BenchmarkTimer();
		bm.start();

		VideoCapture video = getVideoCapture(movieFilePath);
		try {
			if (video == null)
				return list;

			long targetTotalFrame = Math.round(this.totalFrame * this.videoWeight);
			// Truncating long division: 950 frames in range with extractCnt 10 give a step of 95,
			// which reads frames 95 to 950.
			long unitFrame = Math.round(targetTotalFrame / extractCnt);

			for (int i = 1; i <= extractCnt; i++) {
				long readFrame = (i * unitFrame);
				byte[] imageData = videoCapture(video, readFrame, THUMB_WIDTH, THUMB_HEIGHT);

				List<FaceEntity> faceList = getFaceList(imageData);
				if (!faceList.isEmpty()) {
					list.addAll(faceList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.sendError("Video 모듈을 로딩할수가 없습니다. 개발자에게 문의하세요." + movieFilePath);
		} finally {
			if (video != null) {
				video.release();
			}
			System.gc();
		}
		logger.debug("getFaceList (ms) : " + bm.getMilliseconds());

		return list;
	}

	public List<FaceEntity> getFaceList(byte[] imageData) {
		// A frame that could not be read has no data, and so no image and no faces.
		Mat imageMat = imageData == null ? null : Imgcodecs.imdecode(new MatOfByte(imageData), Imgcodecs.IMREAD_COLOR);
		return getFaceList(imageMat);
	}

	/**
	 * Runs the face detector on one colour image and returns one entity per accepted face, each
	 * with its cropped JPEG bytes and gender. A null Mat gives an empty list, and any other Mat is
	 * released before returning, so callers must not use it afterwards. An exception during
	 * detection is printed, and the faces found so far are returned.
	 */
	public List<FaceEntity> getFaceList(Mat imageMat) {
		if (faceNet == null) {
			faceNet = DNNLoader.getFaceNet(isTestMode);
		}

		List<FaceEntity> faceList = new ArrayList<FaceEntity>();
		if (imageMat == null)
			return faceList;

		try {
			// The image is resized to 300x300 at scale 1 with the means subtracted, and channels
			// are neither swapped nor cropped.
			Mat blob = Dnn.blobFromImage(imageMat, 1, new Size(300, 300),
					new Scalar(FACE_MEAN[0], FACE_MEAN[1], FACE_MEAN[2]), false, false);
			faceNet.setInput(blob);

			Mat detections = faceNet.forward();
			blob.release();
			int cols = imageMat.cols();
			int rows = imageMat.rows();

			int imageMat_width = imageMat.width();
			int imageMat_height = imageMat.height();

			// each detection row: [_, _, confidence, xLeft, yTop, xRight, yBottom]
			Mat output = detections;
			// Reshaping to one channel with total / 7 rows gives one row per detection, so 1400
			// values become 200 rows.
			detections = detections.reshape(1, (int) detections.total() / 7);
			output.release();
			int detectCnt = 0;

			double THRESHOLD = 0.8;

			for (int i = 0; i < detections.rows(); ++i) {
				FaceEntity entity = new FaceEntity();

				double confidence = detections.get(i, 2)[0];
				// Only detections scoring above 0.8 are kept. detectCnt counts them, including
				// boxes rejected later, and is used only to name test-mode files.
				if (confidence > THRESHOLD) {
					detectCnt++;
					// Box corners are fractions of the image size, so they are scaled by columns
					// and rows: 0.25 on a 450-wide image gives x = 112.
					int xLeft = (int) (detections.get(i, 3)[0] * cols);
					int yTop = (int) (detections.get(i, 4)[0] * rows);
					int xRight = (int) (detections.get(i, 5)[0] * cols);
					int yBottom = (int) (detections.get(i, 6)[0] * rows);

					int[] cords = { xLeft, yTop, xRight, yBottom };
					// Boxes that OpenCVUtils.cordXYCheck rejects for this image size are logged
					// and skipped.
					boolean cordCheck = OpenCVUtils.cordXYCheck(cords, imageMat_width, imageMat_height);
					if (cordCheck == false) {
						logger.debug("[" + imageMat_width + "," + imageMat_height + "]position error: " + xLeft + "," + yTop
								+ "," + xRight + "," + yBottom);
					} else {
						// The crop grows by a sixth of the box height above the face and a tenth
						// on the other sides: a 60-pixel-tall box gains 10 at the top and 6 on the
						// left, right and bottom.
						int topMargin = (yBottom - yTop) / 6;
						int margin = (yBottom - yTop) / 10;

						// enlarge the face area with a margin before cropping
						int[] reCords = { xLeft - margin, yTop - topMargin, xRight + margin, yBottom + margin };
						boolean reCordCheck = OpenCVUtils.cordXYCheck(reCords, imageMat_width, imageMat_height);

						Rect rectCrop = null;
						// If the enlarged box fails the check, the plain detected box is cropped
						// instead.
						if (reCordCheck == true) {
							rectCrop = new Rect(new Point(reCords[0], reCords[1]), new Point(reCords[2], reCords[3]));
						} else {
							logger.debug("rectangle area failed");
							rectCrop = new Rect(new Point(xLeft, yTop), new Point(xRight, yBottom));
						}

						// The crop is encoded as JPEG for the entity and also passed to the gender
						// network before it is released.
						Mat faceMat = imageMat.submat(rectCrop);

						MatOfByte byteMatData = new MatOfByte();
						Imgcodecs.imencode(".jpg", faceMat, byteMatData);
						entity.setImageData(byteMatData.toArray());
						byteMatData.release();

						GenderType genderType = genderDetect(faceMat);
						entity.setGenderType(genderType);

						faceList.add(entity);

						if (isTestMode) {
							Imgcodecs.imwrite("D:\\FFMpeg_Test\\face_" + System.currentTimeMillis() + "_" + detectCnt + ".jpg", faceMat);
						}
						faceMat.release();
					}
				}
			}
			detections.release();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			imageMat.release();
		}
		return faceList;
	}

	/**
	 * Classifies one face crop: it is resized to 227x227, the per-channel means are subtracted,
	 * and the network's two output scores are compared. faceMat is not released here, because the
	 * caller owns it.
	 */
	public GenderType genderDetect(Mat faceMat) {
		if (genderNet == null) {
			genderNet = DNNLoader.getGenerNet(isTestMode);
		}

		Mat genBlob = Dnn.blobFromImage(faceMat, 1, new Size(227, 227),
				new Scalar(GENDER_SCALAR[0], GENDER_SCALAR[1], GENDER_SCALAR[2]), false, false);
		genderNet.setInput(genBlob);
		Mat genDetections = genderNet.forward();

		double genCol1 = genDetections.get(0, 0)[0];
		double genCol2 = genDetections.get(0, 1)[0];
		genBlob.release();
		genDetections.release();
		// The larger score wins: index 0 maps to Male and index 1 to Female, and equal scores give
		// Female.
		int genIndex = (genCol1 > genCol2) ? 0 : 1;

		if (genIndex == 1) {
			return GenderType.Female;
		}
		return GenderType.Male;
	}

	/**
	 * Manual test entry: sets up console logging, loads the OpenCV native library from a fixed
	 * path and creates an analyzer in test mode.
	 */
	public static void main(String[] args) {
		BasicConfigurator.configure();

		System.load("Z:\\eclipse\\rcp-2020-03\\eclipse\\ext\\opencv_java412.dll");
		FaceGenderAnalyzer proc = new FaceGenderAnalyzer();
		proc.setTestMode(true);

		String filePath = "D:\\FFMpeg_Test\\sample_video.mp4";
	}
}
