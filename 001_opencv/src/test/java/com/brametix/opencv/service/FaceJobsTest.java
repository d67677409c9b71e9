package com.brametix.opencv.service;

import static com.brametix.opencv.TestMedia.BLUE;
import static com.brametix.opencv.TestMedia.GREY;
import static com.brametix.opencv.TestMedia.RED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brametix.entity.TimelineEntity;
import com.brametix.model.type.MediaType;
import com.brametix.opencv.TestMedia;
import com.brametix.opencv.entity.FaceDetectType;
import com.brametix.opencv.entity.FaceEntity;
import com.brametix.opencv.entity.GenderType;
import com.brametix.opencv.model.OpenCVModelType;
import com.brametix.opencv.util.DNNLoader;

import java.io.File;
import java.nio.file.Files;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Mat;
import org.opencv.dnn.Net;
import org.opencv.imgproc.Imgproc;

/**
 * The service's face jobs through the stand-in models, on 200-frame videos. getThumbImage reads
 * every third frame from 3 to 150 there.
 */
public class FaceJobsTest {
	static OpenCVService service;
	/** no face up to frame 60, a blue face up to 120, then a red one */
	static String noneBlueRed;

	@BeforeClass
	public static void makeVideo() throws Exception {
		service = (OpenCVService) OpenCVService.getInstance();
		noneBlueRed = TestMedia.video(200, 10, f -> TestMedia.frame(GREY, f < 60 ? null : f < 120 ? BLUE : RED));
	}

	@Test
	public void missingModelIsCopiedFromTheBundleAndNetsLoad() throws Exception {
		File config = new File(service.getModelDirPath(), "opencv_face_detector.pbtxt");
		config.delete();
		assertEquals(config.getAbsolutePath(), DNNLoader.getModelFilePath(OpenCVModelType.FaceDetectorConfig));
		byte[] resource = Files.readAllBytes(new File("../stubs/model/opencv_face_detector.pbtxt").toPath());
		assertArrayEquals(resource, Files.readAllBytes(config.toPath()));
		for (Net net : new Net[] {DNNLoader.getFaceNet(false), DNNLoader.getGenerNet(false)}) {
			assertFalse(net.empty());
		}
	}

	static long thumbFrame(String video, FaceDetectType type) throws Exception {
		List<TimelineEntity> thumbs = service.getImageThumb(MediaType.Movie, video, type, 1);
		assertEquals(1, thumbs.size());
		return thumbs.get(0).getThumbFrame();
	}

	@Test
	public void femaleThumbTakesTheFirstRedFaceElseFallsBack() throws Exception {
		assertEquals(120, thumbFrame(noneBlueRed, FaceDetectType.Female));
		// only blue faces from frame 60: the last frame read with one
		String noneBlue = TestMedia.video(200, 10, f -> TestMedia.frame(GREY, f < 60 ? null : BLUE));
		assertEquals(150, thumbFrame(noneBlue, FaceDetectType.Female));
		// no face: the first frame read
		String none = TestMedia.video(200, 10, f -> TestMedia.frame(GREY, null));
		assertEquals(3, thumbFrame(none, FaceDetectType.Female));
	}

	@Test
	public void maleOrFemaleThumbTakesTheFirstFace() throws Exception {
		assertEquals(60, thumbFrame(noneBlueRed, FaceDetectType.MaleOrFemale));
	}

	@Test
	public void maleThumbsAreEmpty() throws Exception {
		assertTrue(service.getImageThumb(MediaType.Movie, noneBlueRed, FaceDetectType.Male, 1).isEmpty());
		assertTrue(service.getImageThumb(MediaType.Movie, noneBlueRed, FaceDetectType.MaleAndFemale, 1).isEmpty());
	}

	static List<FaceEntity> faces(Mat picture) {
		return service.getFaceList(TestMedia.encode(".jpg", picture));
	}

	@Test
	public void facesInAnImage() {
		// a 50 pixel square covers one of the face model's cells
		List<FaceEntity> red = faces(TestMedia.picture(GREY, RED, 50));
		assertEquals(1, red.size());
		assertEquals(GenderType.Female, red.get(0).getGenderType());
		Mat crop = TestMedia.decode(red.get(0).getImageData());
		// the 50 pixel box widened by a tenth at the sides
		assertTrue(crop.width() > 55);

		// a PNG with alpha is read as three channels
		Mat bgra = new Mat();
		Imgproc.cvtColor(TestMedia.picture(GREY, BLUE, 50), bgra, Imgproc.COLOR_BGR2BGRA);
		List<FaceEntity> blue = service.getFaceList(TestMedia.encode(".png", bgra));
		assertEquals(1, blue.size());
		assertEquals(GenderType.Male, blue.get(0).getGenderType());

		assertTrue(faces(TestMedia.picture(GREY, null, 0)).isEmpty());
		// no image in the data
		assertTrue(service.getFaceList(new byte[0]).isEmpty());
	}

	@Test
	public void facesFromAVideo() throws Exception {
		String red = TestMedia.video(200, 10, f -> TestMedia.frame(GREY, RED));
		// the first of the normal scan's frames 3, 6, ... 180 cannot be read
		TestMedia.breakFrame(red, 3);
		List<FaceEntity> normal = service.getFaceListByNormal(red);
		// the other 59 frames still give their four faces each
		assertEquals(59 * 4, normal.size());
		for (List<FaceEntity> faces : new List[] {service.getFaceListByRandom(red), normal}) {
			assertFalse(faces.isEmpty());
			for (FaceEntity face : faces) {
				assertEquals(GenderType.Female, face.getGenderType());
			}
		}
	}
}
