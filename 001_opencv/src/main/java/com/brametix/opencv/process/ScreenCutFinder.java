package com.brametix.opencv.process;

import com.brametix.entity.TimelineEntity;

import org.apache.log4j.Logger;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;

/**
 * Finds a scene change near a given frame by sampling every 5th frame and comparing each sample
 * with the one before it. A PSNR below CHANGE_DETECT_RATIO counts as a change.
 */
public class ScreenCutFinder extends AbstractOpenCV {
	private static Logger logger = Logger.getLogger(ScreenCutFinder.class);
	
	
	/**
	 * This is a PSNR threshold in dB. Lower scores mean the two sampled frames differ more.
	 */
	static double CHANGE_DETECT_RATIO = 15.0f;
	
	public ScreenCutFinder() {
		super(0.99f);
	}
	
	
	/**
	 * 사용자가 지정한 포인트로 부터 프래임의 변화가 일어나는 지점을 찾기 위해 좌-/우로 5프래임씩 이동하면서 
	 * 변화가 발생하는 프래임의 지점을 리턴함.
	 * 
	 * @param filePath
	 * @param thumbEntity
	 * @param isStart
	 * @return 찾을 수 없으면 null
	 */
	public TimelineEntity getScreenCut(String filePath, TimelineEntity thumbEntity, boolean isStart) {
		TimelineEntity findEntity = null;
		VideoCapture video = getVideoCapture(filePath);
		if(video == null)  return null;
		
		try {
			Mat beforeMat = null;
			Mat readMat = new Mat();
			long frame = thumbEntity.getThumbFrame();
			if(isStart) {
				for (  ; frame > 0 ; frame -= 5) {
					// 설정한 프래임가지 이동함.
					video.set(Videoio.CAP_PROP_POS_FRAMES, frame);
			
					// fram정보 받기
					video.read(readMat);
					
					// An empty frame means the read failed or went past the end. The scan stops
					// and, if no change was found yet, null is returned.
					if(readMat.rows()==0 && readMat.cols()==0) {
						break;
					}
					
					if(beforeMat!=null) {
						double psnr = getPSNR(beforeMat, readMat);
						System.out.println("psnr:"+psnr);
						if(psnr < CHANGE_DETECT_RATIO) {
							// The backward scan reports a frame 60 before where the change was
							// seen, clamped to 1. For example, a change seen at 100 gives 40, and
							// one seen at 50 gives 1.
							frame -= 60;
							if(frame<=0)  frame = 1;
							findEntity = new TimelineEntity();
							findEntity.setTotalFrame(totalFrame);
							findEntity.setFps(fps);
							findEntity.setThumbFrame(frame);
							break;
						}
					}
					
					// The clone is needed because readMat is reused by every read. Without the
					// copy, both Mats would hold the same frame.
					beforeMat = readMat.clone();
				}
					
			} else {
				// The forward scan stops 30 frames before the end. A change found here is reported
				// 30 frames earlier.
				for (  ; frame < totalFrame - 30 ; frame += 5) {
					// 설정한 프래임가지 이동함.
					video.set(Videoio.CAP_PROP_POS_FRAMES, frame);
			
					// fram정보 받기
					video.read(readMat);
					
					if(readMat.rows()==0 && readMat.cols()==0) {
						break;
					}
					
					if(beforeMat!=null) {
						double psnr = getPSNR(beforeMat, readMat);
						if(psnr < CHANGE_DETECT_RATIO) {
							frame -= 30;
							if(frame<=0)  frame = 1;
							findEntity = new TimelineEntity();
							findEntity.setTotalFrame(totalFrame);
							findEntity.setFps(fps);
							findEntity.setThumbFrame(frame);
							break;
						}
					}
					
					beforeMat = readMat.clone();
				}
			}
			// explicitly clear it (however, it will be automatically cleared by GC)
			if(beforeMat!=null)  beforeMat.release();
			readMat.release();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(video!=null)  video.release();
		}
		return findEntity;
	}
	
	
	/**
	 * Both Mats must have the same size and type. Only the first three channel sums are added.
	 * With mse 1, the result is 10*log10(65025), about 48.1 dB; identical Mats give infinity.
	 */
	public static double getPSNR(Mat I1, Mat I2) {
		Mat s1 = new Mat();
		Core.absdiff(I1, I2, s1); // |I1 - I2|
		s1.convertTo(s1, CvType.CV_32F); // cannot make a square on 8 bits
		s1 = s1.mul(s1); // |I1 - I2|^2
		
		
		Scalar s = Core.sumElems(s1); // sum elements per channel
		double sse = s.val[0] + s.val[1] + s.val[2]; // sum channels
		if (sse <= 1e-10) // identical frames: no change, infinite PSNR
		    return Double.POSITIVE_INFINITY;
		else {
		    double mse = sse / (double) (I1.channels() * I1.total());
		    double psnr = 10.0 * Math.log10((255 * 255) / mse);
		    return psnr;
		}
	}
}
