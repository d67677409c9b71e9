package com.brametix.opencv.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brametix.entity.TimelineEntity;
import com.brametix.model.type.MediaType;
import com.brametix.opencv.TestMedia;
import com.brametix.opencv.entity.FaceDetectType;
import com.brametix.opencv.process.TimelineExtractor.TimelineType;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Mat;

/**
 * The service's video jobs on one 200-frame, 10 fps video with a cut at frame 100: grey before,
 * black from there on.
 */
public class OpenCVServiceTest {
	static IOpenCVService service;
	static String video;

	@BeforeClass
	public static void makeVideo() throws Exception {
		service = OpenCVService.getInstance();
		video = TestMedia.video(200, 10, f -> TestMedia.frame(f < 100 ? TestMedia.GREY : TestMedia.BLACK, null));
	}

	static long[] frames(List<TimelineEntity> list) {
		return list.stream().mapToLong(TimelineEntity::getThumbFrame).toArray();
	}

	@Test
	public void getInstanceLoadsBothLibrariesFromExt() throws Exception {
		assertTrue(((OpenCVService) service).isLoadedLibrary);

		// started where ext holds no library: the instance comes back, with nothing loaded
		String dir = System.getProperty("user.dir");
		System.setProperty("user.dir", Files.createTempDirectory("noext").toString());
		OpenCVService.INSTANCE = null;
		try {
			assertFalse(((OpenCVService) OpenCVService.getInstance()).isLoadedLibrary);
		} finally {
			System.setProperty("user.dir", dir);
			OpenCVService.INSTANCE = (OpenCVService) service;
		}
	}

	@Test
	public void modelDirIsMadeInExt() throws Exception {
		File modelDir = new File("ext", "model");
		assertEquals(modelDir.getCanonicalPath(), service.getModelDirPath());
		assertTrue(modelDir.isDirectory());
	}

	@Test
	public void timelineThumbsBySecondsAndByCount() throws Exception {
		List<TimelineEntity> bySec = service.getTimelineThumb(TimelineType.TIME, video, 5, 160, 120);
		assertArrayEquals(new long[] {50, 100, 150}, frames(bySec));
		TimelineEntity first = bySec.get(0);
		assertEquals(200, first.getTotalFrame());
		assertEquals(10f, first.getFps(), 0.01);
		Mat image = TestMedia.decode(first.getThumbImage());
		assertEquals(160, image.width());
		assertEquals(120, image.height());

		assertArrayEquals(new long[] {40, 80, 120, 160}, frames(service.getTimelineThumb(TimelineType.CNT, video, 5, 160, 120)));

		List<TimelineEntity> defaultSize = service.getTimelineThumbBySec(video, 8);
		assertArrayEquals(new long[] {80, 160}, frames(defaultSize));
		assertEquals(OpenCVService.THUMB_TIMELINE_WIDTH, TestMedia.decode(defaultSize.get(1).getThumbImage()).width());
	}

	@Test(timeout = 20000)
	public void timelineFallsBackToQuarters() throws Exception {
		// a count of 1 reads quarters
		assertArrayEquals(new long[] {50, 100, 150}, frames(service.getTimelineThumb(TimelineType.CNT, video, 1, 160, 120)));
		// 30 seconds is 300 frames, past the end
		assertArrayEquals(new long[] {50, 100, 150}, frames(service.getTimelineThumb(TimelineType.TIME, video, 30, 160, 120)));
		// a quarter of 3 frames is no frame: every frame after the first
		String short3 = TestMedia.video(3, 10, f -> TestMedia.frame(TestMedia.GREY, null));
		assertArrayEquals(new long[] {1, 2}, frames(service.getTimelineThumb(TimelineType.CNT, short3, 1, 160, 120)));
	}

	@Test
	public void missingVideoGivesEmptyLists() throws Exception {
		assertTrue(service.getTimelineThumbBySec("no-such-video.avi", 1).isEmpty());
		assertTrue(service.getImageThumb(MediaType.Movie, "no-such-video.avi", FaceDetectType.None, 3).isEmpty());
		assertNull(service.getScreenCut("no-such-video.avi", new TimelineEntity(), true));
	}

	@Test
	public void imageThumbsEvenlySpacedOverTheFirst95Percent() throws Exception {
		// 95% of 200 frames is 190: a third of it is 63, a quarter 47
		List<TimelineEntity> thumbs = service.getImageThumb(MediaType.Movie, video, FaceDetectType.None, 3);
		assertArrayEquals(new long[] {63, 126, 189}, frames(thumbs));
		assertEquals(450, TestMedia.decode(thumbs.get(0).getThumbImage()).width());
		assertArrayEquals(new long[] {47}, frames(service.getImageThumb(MediaType.Movie, video, FaceDetectType.None, 1)));
	}

	@Test
	public void screenCutForwardAndBackward() {
		TimelineEntity thumb = new TimelineEntity();
		thumb.setThumbFrame(50);
		// forward: the change is seen at frame 100 and reported 30 frames earlier
		TimelineEntity cut = service.getScreenCut(video, thumb, false);
		assertEquals(70, cut.getThumbFrame());
		assertEquals(200, cut.getTotalFrame());

		// backward from 150: the change is seen at frame 95 and reported 60 frames earlier
		thumb.setThumbFrame(150);
		assertEquals(35, service.getScreenCut(video, thumb, true).getThumbFrame());

		// no cut between frame 110 and the end
		thumb.setThumbFrame(110);
		assertNull(service.getScreenCut(video, thumb, false));
	}
}
