package com.brametix.opencv.service;

import com.brametix.entity.TimelineEntity;
import com.brametix.model.type.MediaType;
import com.brametix.opencv.entity.FaceDetectType;
import com.brametix.opencv.entity.FaceEntity;
import com.brametix.opencv.entity.VerySlowException;
import com.brametix.opencv.process.TimelineExtractor;

import java.util.List;

import org.opencv.core.Core;

public interface IOpenCVService {
	/**
     * 오픈 CV dll 파일명
     */
    final String OPENCV_FILE = Core.NATIVE_LIBRARY_NAME + ".dll";
    /**
     * loadLibrary loads this file from the ext directory after the core library, so the name must
     * match the file there.
     */
    final String OPENCV_FFMPEG_FILE = "opencv_videoio_ffmpeg451_64.dll";
    
    /**
     * opencv 사용을 위한 라이브러리 로딩함.
     */
    public void loadLibrary();
    
    /**
     * Returns the directory holding OpenCV model files.
     */
    public String getModelDirPath();
    
    /**
     * 동영상에서 썸네일 이미지를 추출함.
     * 
     * @param mediaType
     * @param movieFilePath
     * @param detectedType
     * @param cnt
     * @return
     */
    public List<TimelineEntity> getImageThumb(MediaType mediaType, String movieFilePath, FaceDetectType detectedType, int cnt) throws VerySlowException;
    
    /**
     * Returns thumbnails taken every sec seconds at the default timeline size.
     */
    public List<TimelineEntity> getTimelineThumbBySec(String movieFilePath, long sec) throws VerySlowException;
    
    /**
     * @param type
     * @param movieFilePath
     * @param secOrCnt
     * @param width
     * @param height
     * @return 동영상에서 Timeline Thumnailimage를 추출함.
     * 
     */
    public List<TimelineEntity> getTimelineThumb(TimelineExtractor.TimelineType type, String movieFilePath, long secOrCnt, int width, int height) throws VerySlowException;
    
    /**
     * 이미지에서 얼굴을 찾음.
     * @param imageData
     * @return
     */
    public List<FaceEntity> getFaceList(byte[] imageData);
    
    /**
     * 동영상으로부터 랜덤으로 얼굴을 찾음.
     * @param movieFilePath
     * @return
     */
    public List<FaceEntity> getFaceListByRandom(String movieFilePath);
    
    /**
     * movie 모듈로 부터 타임스탬프의 시작과 끝 위치를 찾음.
     * 타임테이블을 이용하여 객채를 검색하는 다른 모듈에서 사용하면 됨.
     * @param movieFilePath
     * @param thumbEntity
     * @param isStartPoint
     * @return TimelineEntity타임라인에서 특정 프래임을 찾을 수 있는 종합적인 정보를 포함하고 있음.
     */
    public TimelineEntity getScreenCut(String movieFilePath, TimelineEntity thumbEntity, boolean isStartPoint);
    
}
