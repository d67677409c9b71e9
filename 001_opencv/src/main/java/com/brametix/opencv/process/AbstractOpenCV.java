/*
 * Base for OpenCV video readers. getVideoCapture opens a file and records its frame count, frame
 * rate, duration and frame size in protected fields. getFrameImageData then seeks to one frame,
 * times the read, and returns the frame resized and JPEG-encoded. getVideoCapture must run first,
 * because the frame-range check reads totalFrame, and each later open overwrites these fields.
 */
package com.brametix.opencv.process;

import com.brametix.logger.Log;
import com.brametix.opencv.entity.VerySlowException;
import com.brametix.util.time.BenchmarkTimer;

import org.apache.log4j.Logger;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;

public abstract class AbstractOpenCV {
	private static Logger logger = Logger.getLogger(AbstractOpenCV.class);
	protected long totalFrame = 0;
	protected float fps = 0;
	protected long durationSec = 0;
	protected int width = 0, height = 0;
	/**
	 * Share of the video's frames used as the sampling range; 0.95 leaves out the last 5%.
	 */
	protected float videoWeight = 0.95f;

	public AbstractOpenCV(float videoWeight) {
		this.videoWeight = videoWeight;
	}

	/**
	 * Returns an open capture with the fields filled in. If the file cannot be opened, it reports
	 * an error, releases the capture and returns null.
	 */
	protected VideoCapture getVideoCapture(String movieFilePath) {
		VideoCapture video = new VideoCapture();
		video.open(movieFilePath);
		totalFrame = (int)video.get(Videoio.CAP_PROP_FRAME_COUNT);
		if (!video.isOpened()) {
			logger.debug("File is not opened.");
			Log.sendError("영상 파일 오픈에 실패하였습니다. : " + movieFilePath);
			video.release();
			return null;
		}

		totalFrame = (int)video.get(Videoio.CAP_PROP_FRAME_COUNT);
		fps = (float)video.get(Videoio.CAP_PROP_FPS);
		// Truncated to whole seconds: 3000 frames at 29.97 fps give 100.1, which is stored as 100.
		durationSec = (int)(totalFrame / fps);
		width = (int)video.get(Videoio.CAP_PROP_FRAME_WIDTH);
		height = (int)video.get(Videoio.CAP_PROP_FRAME_HEIGHT);
		return video;
	}

	protected byte[] getFrameImageData(VideoCapture video, long readFrame, int width, int height) throws VerySlowException {
		Mat capImg = new Mat();
		byte[] imgData = null;
		try {
			// A frame number at or beyond totalFrame gives null without seeking.
			if(totalFrame <= readFrame) {
				logger.debug("break! currentFrame is endFrame : " + readFrame);
				return null;
			}

			BenchmarkTimer bm2 = new BenchmarkTimer();
			bm2.start();

			video.set(Videoio.CAP_PROP_POS_FRAMES, readFrame);
			video.read(capImg);

			bm2.stop();
			long elaspsedTime = bm2.getMilliseconds();
			// A seek plus read slower than 6000 ms logs the codec code and throws
			// VerySlowException to the caller. Other exceptions are printed, and the method
			// returns null unless encoding had already finished.
			if(elaspsedTime > 6000) {
				int fourcc = (int) video.get(Videoio.CAP_PROP_FOURCC);
				String format = getFormat(fourcc);
				logger.debug("[" + format +" ]format >> very slow - video read frame (ms): " + elaspsedTime);
				throw new VerySlowException();
			}

			Size scaleSize = new Size(width, height);
			Imgproc.resize(capImg, capImg, scaleSize);

			MatOfByte byteMatData = new MatOfByte();
			Imgcodecs.imencode(".jpg", capImg, byteMatData);
			imgData = byteMatData.toArray();
			byteMatData.release();
		}catch(VerySlowException vse) {
			vse.printStackTrace();
			throw vse;
		}catch(Exception e){
			e.printStackTrace();
			logger.error(e);
		}finally{
			if(capImg != null) {
				capImg.release();
			}
		}
		return imgData;
	}

	/**
	 * Unpacks the FOURCC integer lowest byte first, one character per byte, so bytes 0x61, 0x62,
	 * 0x63, 0x64 from low to high give "abcd".
	 */
	protected String getFormat(int fourcc) {
		return "" + (char)(fourcc & 0XFF) + (char)((fourcc >> 8) & 0XFF) + (char)((fourcc >> 16) & 0XFF) + (char)((fourcc >> 24) & 0XFF);
	}
}
