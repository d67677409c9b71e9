/*
 * Loads the OpenCV native libraries once and hands each request to a freshly built worker:
 * FaceGenderAnalyzer for face lists and face thumbnails, TimelineExtractor for timeline
 * thumbnails, and ScreenCutFinder for cut points. getInstance creates the single instance and
 * attempts the library load before returning it, so workers run only after a load attempt. The
 * shared state is the loaded flag and the cached model directory path, and the static sizes and
 * intervals are public and can be changed by callers.
 */
package com.brametix.opencv.service;

import com.brametix.core.service.FileManager;
import com.brametix.entity.TimelineEntity;
import com.brametix.model.type.MediaType;
import com.brametix.opencv.entity.FaceDetectType;
import com.brametix.opencv.entity.FaceEntity;
import com.brametix.opencv.entity.VerySlowException;
import com.brametix.opencv.process.FaceGenderAnalyzer;
import com.brametix.opencv.process.ScreenCutFinder;
import com.brametix.opencv.process.TimelineExtractor;
import com.brametix.opencv.util.OpenCVUtils;
import com.brametix.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.opencv.core.Mat;

public class OpenCVService implements IOpenCVService {

	private static final Logger logger = Logger.getLogger(OpenCVService.class.getName());
	
	/**
	 * Stays null until the first getInstance call creates it.
	 */
	static OpenCVService INSTANCE;
	
	/**
	 * Becomes true only after both libraries load, and is reset to false on any failure so a later
	 * loadLibrary call retries.
	 */
	boolean isLoadedLibrary = false;
	
	/**
	 * An empty value means the path is not resolved yet; getModelDirPath fills it once and then
	 * returns the cached value.
	 */
	private String opencvModelDir = "";
	
	// 동영상 전체 프래임의 몇 등분으로 나눌건지
	public static int TIMELINE_NO = 50;
	// 타임라인 썸네일 사이즈
	public static int THUMB_TIMELINE_WIDTH = 350;
	public static int THUMB_TIMELINE_HEIGHT = 300;
	
	// 스토리 데이터 추출시 fps가 아닌 초만큼씩 시간을 이동하면서 타임스테프 추출할 때의 초
	public static long TIMELINE_EXTRACT_SEC = 120;
	
	private OpenCVService() {}
	
	/**
	 * @return IOpenCVService
	 */
	public static IOpenCVService getInstance() {
		// Only the first call builds and loads; later calls return the same object even when that
		// load failed, because loadLibrary is not called again here.
		if(INSTANCE == null) {
			INSTANCE = new OpenCVService();
			INSTANCE.loadLibrary();
		}
		return INSTANCE;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadLibrary() {
		try {
			if(!isLoadedLibrary) {
				String extDirPath = FileManager.getInstance().getExtDirPath();
				File libFile = new File(extDirPath, OPENCV_FILE);
				// The core library loads first; if it throws, the FFmpeg video library is not
				// attempted and the flag stays false.
				System.load(libFile.getCanonicalPath());
				logger.debug("#load opencv library1: " + libFile.getCanonicalPath());
				
				libFile = new File(extDirPath, OPENCV_FFMPEG_FILE);
				System.load(libFile.getCanonicalPath());
				logger.debug("#load opencv library2: " + libFile.getCanonicalPath());
				
				isLoadedLibrary = true;
			}
		} catch(Exception | UnsatisfiedLinkError e) {
			e.printStackTrace();
			// UnsatisfiedLinkError is an Error, not an Exception, so it is caught explicitly;
			// without it a missing or mismatched dll would propagate to the caller.
			isLoadedLibrary = false;
		}
	}
	
	/*
	 * 모델이 있는 폴더 경로를 리턴함. 폴더가 없으면 생성함.
	 */
	@Override
	public String getModelDirPath() {
		try  {
			String extDirPath = FileManager.getInstance().getExtDirPath();
			
			// When the ext dir path is empty, nothing is cached and "" is returned, so the lookup
			// is retried on the next call.
			if(Utils.isNotEmpty(extDirPath) && Utils.isEmpty(opencvModelDir)) {
				File mDir = new File(extDirPath, "model");
				// The result of mkdir is ignored, and the path is cached whether or not the
				// directory was created.
				if(!mDir.exists())  mDir.mkdir();
				opencvModelDir = mDir.getCanonicalPath(); 
			}
		} catch(IOException ioe) {
			logger.error(ioe);
		}
		return opencvModelDir;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TimelineEntity> getImageThumb(MediaType mediaType, String movieFilePath, 
			FaceDetectType detectedType, int cnt) throws VerySlowException {
		FaceGenderAnalyzer processer = new FaceGenderAnalyzer();
		return processer.getThumbImage(detectedType, movieFilePath, cnt, 
				FaceGenderAnalyzer.THUMB_WIDTH, FaceGenderAnalyzer.THUMB_HEIGHT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TimelineEntity> getTimelineThumbBySec(String movieFilePath, long sec) throws VerySlowException  {
		// TimelineExtractor turns the seconds into a frame step; for example, 120 sec at 30 fps
		// gives a thumbnail every 3600 frames.
		return getTimelineThumb(TimelineExtractor.TimelineType.TIME, movieFilePath, sec, THUMB_TIMELINE_WIDTH, THUMB_TIMELINE_HEIGHT);
	}
	
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TimelineEntity> getTimelineThumb(TimelineExtractor.TimelineType type, String movieFilePath, long secOrCnt, int width, int height) throws VerySlowException {
		TimelineExtractor processer = new TimelineExtractor();
		return processer.getTimelineImage(type, movieFilePath, secOrCnt, width, height);
	}
	 
	
	/**
	 * {@inheritDoc}
	 * 
	 * 이미지에서 얼굴을 찾음. 
	 */
	@Override
	public List<FaceEntity> getFaceList(byte[] imageData) {
		Mat imgMatOrg = OpenCVUtils.imageScaleReduce(imageData, 800);
		FaceGenderAnalyzer processer = new FaceGenderAnalyzer();
		return processer.getFaceList(imgMatOrg);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<FaceEntity> getFaceListByRandom(String movieFilePath) {
		FaceGenderAnalyzer processer = new FaceGenderAnalyzer();
		// 랜덤으로 40개만 추출함.
		return processer.getFaceListByRandom(movieFilePath, 40);
	}
	
	/**
	 * 동영상으로부터 얼굴을 60개 추출함.
	 * @param movieFilePath
	 * @return
	 */
	public List<FaceEntity> getFaceListByNormal(String movieFilePath) {
		FaceGenderAnalyzer processer = new FaceGenderAnalyzer();
		// 60개 추출
		return processer.getFaceListByNormal(movieFilePath, 60);
	}
	
	
	/**
	 * movie 모듈로 부터 타임스탬프의 시작과 끝 위치를 찾음.
	 * 타임테이블을 이용하여 객채를 검색하는 다른 모듈에서 사용하면 됨.
	 * @param movieFilePath
	 * @param thumbEntity
	 * @param isStartPoint
	 * @return {@link TimelineEntity}
	 */
	@Override
	public TimelineEntity getScreenCut(String movieFilePath, TimelineEntity thumbEntity, boolean isStartPoint) {
		// Returns null if the video cannot be opened or no change is found; with isStartPoint it
		// scans backward in 5-frame steps and moves 60 frames back on a hit, otherwise it scans
		// forward and moves 30 back.
		ScreenCutFinder finder = new ScreenCutFinder();
		return finder.getScreenCut(movieFilePath, thumbEntity, isStartPoint);
	}
}
