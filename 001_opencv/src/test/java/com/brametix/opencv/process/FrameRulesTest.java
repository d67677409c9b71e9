/*
 * Checks the rules the frame jobs rely on: how TimelineExtractor unpacks a FOURCC int into text,
 * what getPSNR gives for equal, slightly and strongly different frames, which crop boxes
 * cordXYCheck accepts, and how imageScaleReduce reads and narrows images.
 */
package com.brametix.opencv.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brametix.opencv.TestMedia;
import com.brametix.opencv.util.OpenCVUtils;

import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/**
 * The rules that the frame jobs rest on: FOURCC text, PSNR, box checks and image narrowing.
 */
public class FrameRulesTest {

	@Test
	public void formatUnpacksFourCharactersLowByteFirst() {
		// The lowest byte becomes the first character, so the packed int reads back as the four
		// letters in order.
		assertEquals("MJPG", new TimelineExtractor().getFormat(0x47504A4D));
	}

	@Test
	public void psnrOfIdenticalAndOfDifferentFrames() {
		Mat grey = TestMedia.frame(TestMedia.GREY, null);
		// Identical frames have an mse of zero, so the PSNR is infinite.
		assertEquals(Double.POSITIVE_INFINITY, ScreenCutFinder.getPSNR(grey, grey.clone()), 0);
		// a difference of 1 everywhere: mse 1
		assertEquals(48.13, ScreenCutFinder.getPSNR(grey, TestMedia.frame(new Scalar(129, 129, 129), null)), 0.01);
		// Grey against black differs by 128 per channel, giving an mse of 16384 and a PSNR of
		// about 6 dB, which must fall below CHANGE_DETECT_RATIO.
		assertTrue(ScreenCutFinder.getPSNR(grey, TestMedia.frame(TestMedia.BLACK, null)) < ScreenCutFinder.CHANGE_DETECT_RATIO);
	}

	@Test
	public void boxMustLieInsideWithPositiveSize() {
		// Right and bottom are exclusive edges, so a box reaching exactly 300x200 still fits.
		assertTrue(OpenCVUtils.cordXYCheck(new int[] {0, 0, 300, 200}, 300, 200));
		assertFalse(OpenCVUtils.cordXYCheck(new int[] {-1, 0, 100, 100}, 300, 200));
		assertFalse(OpenCVUtils.cordXYCheck(new int[] {0, -1, 100, 100}, 300, 200));
		assertFalse(OpenCVUtils.cordXYCheck(new int[] {0, 0, 301, 100}, 300, 200));
		assertFalse(OpenCVUtils.cordXYCheck(new int[] {0, 0, 100, 201}, 300, 200));
		// Equal left and right give zero width, and the next box has its bottom above its top.
		assertFalse(OpenCVUtils.cordXYCheck(new int[] {100, 0, 100, 100}, 300, 200));
		assertFalse(OpenCVUtils.cordXYCheck(new int[] {0, 100, 100, 50}, 300, 200));
	}

	@Test
	public void imageIsReadAsBgrAndNarrowedKeepingItsAspect() {
		Mat bgra = new Mat(450, 600, CvType.CV_8UC4, new Scalar(128, 128, 128, 255));
		Mat narrowed = OpenCVUtils.imageScaleReduce(TestMedia.encode(".png", bgra), 200);
		assertEquals(3, narrowed.channels());
		assertEquals(200, narrowed.width());
		// 450 / 600 * 200 = 150, so the 4:3 aspect is kept.
		assertEquals(150, narrowed.height());
		// an image already narrow enough keeps its size
		assertEquals(300, OpenCVUtils.imageScaleReduce(TestMedia.encode(".jpg", TestMedia.frame(TestMedia.GREY, null)), 800).width());
	}
}
