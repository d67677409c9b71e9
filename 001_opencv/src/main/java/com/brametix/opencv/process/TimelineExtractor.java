package com.brametix.opencv.process;

import com.brametix.entity.TimelineEntity;
import com.brametix.logger.Log;
import com.brametix.opencv.entity.VerySlowException;
import com.brametix.util.time.BenchmarkTimer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.opencv.videoio.VideoCapture;

/**
 * 동영상에서 타임라인 썸네일을 뽑아냄.
 *
 */
public class TimelineExtractor extends AbstractOpenCV {
	private static Logger logger = Logger.getLogger(TimelineExtractor.class);
	
	/**
	 * With TIME, secOrCnt is seconds between thumbnails. With CNT, it is the number of parts to
	 * split the video into.
	 */
	public static enum TimelineType {TIME, CNT}
			
	public TimelineExtractor() {
		super(1f);
	}
	
	public TimelineExtractor(float videoWeight) {
		super(videoWeight);
	}
	
	/**
	 * 동영상 파일에서 일정한 프래임 간격으로 타임라인 썸네일을 추출함.
	 * 
	 * @param type TIME이면 secOrCnt는 초 간격, CNT이면 나눌 개수
	 * @param movieFilePath 동영상 파일 경로
	 * @param secOrCnt
	 * @param width
	 * @param height
	 * @return
	 */
	public List<TimelineEntity> getTimelineImage(TimelineType type, String movieFilePath,  long secOrCnt, int width, int height) throws VerySlowException {
		long unitFrame = 0;
		// return list
		List<TimelineEntity> list = new ArrayList<TimelineEntity>();
		
		BenchmarkTimer bm = new BenchmarkTimer();
		bm.start();
		
		VideoCapture video = getVideoCapture(movieFilePath);
		try {
			if(video == null)  return list;
			
			if(type == TimelineType.TIME) {
				// 초를 프래임 수로 환산함.
				unitFrame = (long)(secOrCnt * fps);
			} else {
				// A count of 1 is treated as 4 parts.
				if(secOrCnt == 1) {
					unitFrame = Math.round(totalFrame/4);
				} else {
					unitFrame = Math.round(totalFrame/secOrCnt);
				}
			}
			
			// A step that reaches past the end falls back to a quarter of the video. For example,
			// 1000 frames at 30 fps with 60 seconds gives 1800, which becomes 250.
			if(unitFrame>= totalFrame)  unitFrame = Math.round(totalFrame/4);
			// A step of no frame would never move on (more parts than frames, under 4 frames, or
			// no fps): every frame after the first is read instead.
			if(unitFrame < 1)  unitFrame = 1;
			
			long readFrame = unitFrame;
			// Frame 0 is never taken. Thumbnails start at unitFrame and stay below totalFrame.
			for ( ; totalFrame > readFrame  ; readFrame+=unitFrame) {
				TimelineEntity entity = new TimelineEntity();
				entity.setTotalFrame(totalFrame);
				entity.setFps(fps);
				entity.setThumbFrame(readFrame);
				
				byte[] imageData = getFrameImageData(video, readFrame, width, height);
				
				entity.setThumbImage(imageData);
				// Frames with no image data are dropped, so the list can be shorter than
				// requested.
				if(imageData==null)  continue;
				
				list.add(entity);
			}
			logger.debug("break! currentFrame is endFrame : " + readFrame);

		} catch(VerySlowException vse) {
			// Only VerySlowException reaches the caller. Any other failure returns whatever list
			// was built so far.
			throw vse;
		}catch(Exception e) {
			e.printStackTrace();
			Log.sendError("Video 모듈을 로딩할수가 없습니다. 개발자에게 문의하세요." + movieFilePath);
		}
		finally {
			if(video!=null)  video.release();
			System.gc();
		}
		
		bm.stop();
		logger.debug("image thumb processer (ms) : " + bm.getMilliseconds());
		return list;
	}
}
