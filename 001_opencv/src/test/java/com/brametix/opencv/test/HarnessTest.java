package com.brametix.opencv.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brametix.opencv.TestMedia;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * The developer harness writes boxed JPEGs under E:/OpenCV/output/, a relative folder here.
 */
public class HarnessTest {

	@Test
	public void faceDetectWritesTheBoxedImage() throws Exception {
		File output = new File("E:/OpenCV/output");
		FileUtils.deleteDirectory(new File("E:"));
		output.mkdirs();
		File input = File.createTempFile("faces", ".png");
		input.deleteOnExit();
		Imgcodecs.imwrite(input.getPath(), TestMedia.picture(TestMedia.GREY, TestMedia.BLUE, 50));

		FaceDetector.faceDetect(input.getPath());
		Mat boxed = Imgcodecs.imread(new File(output, input.getName().replace(".png", ".jpg")).getPath());
		// the green box on the face's edge, blurred by JPEG
		assertTrue(boxed.get(100, 125)[1] > 150);
		assertTrue(boxed.get(110, 125)[1] < 50);

		FaceDetector.faceDetect(TestMedia.picture(TestMedia.GREY, null, 0), "none");
		assertFalse(new File(output, "none.jpg").exists());

		// faces in frames 115 and 230 of a video
		MovieFaceDetector.movieFaceDetect(TestMedia.video(240, 10, f -> TestMedia.frame(TestMedia.GREY, TestMedia.RED)));
		assertTrue(new File(output, "115.jpg").exists());
		assertTrue(new File(output, "230.jpg").exists());
		FileUtils.deleteDirectory(new File("E:"));
	}
}
