package com.brametix.opencv.process;

import static com.brametix.opencv.TestMedia.BLUE;
import static com.brametix.opencv.TestMedia.GREY;
import static com.brametix.opencv.TestMedia.RED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brametix.opencv.TestMedia;
import com.brametix.opencv.entity.FaceDetectType;
import com.brametix.opencv.entity.FaceGenderEntity;
import com.brametix.opencv.util.DNNLoader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * The older face calls, which report gender as GENDER_LIST text.
 */
public class OlderProcessTest {

	@Test
	public void facesInAPngWithAlpha() {
		Mat picture = TestMedia.picture(GREY, RED, 50);
		Imgproc.rectangle(picture, new Point(200, 200), new Point(249, 249), BLUE, -1);
		Mat bgra = new Mat();
		Imgproc.cvtColor(picture, bgra, Imgproc.COLOR_BGR2BGRA);

		List<FaceGenderEntity> faces = FaceDetector.getFaceImgData(TestMedia.encode(".png", bgra));
		assertEquals(2, faces.size());
		// one male and one female face
		assertEquals(new HashSet<>(Arrays.asList(DNNLoader.GENDER_LIST)),
				faces.stream().map(FaceGenderEntity::getGender).collect(Collectors.toSet()));

		// no image in the data
		assertTrue(FaceDetector.getFaceImgData(new byte[0]).isEmpty());
	}

	@Test
	public void facesFromAVideoWithCodecAndMinutes() throws Exception {
		// 1000 frames at 5 fps: 200 seconds; the analysed frames 45, 91, 137, ... have a red
		// (female) and a blue (male) face in turn, so each clip gives faces of both
		String video = TestMedia.video(1000, 5, f -> TestMedia.frame(GREY, (f + 1) / 46 % 2 == 0 ? RED : BLUE));
		List<FaceGenderEntity> faces = MovieFaceDetector.getFaceImages(video);
		assertFalse(faces.isEmpty());
		for (FaceGenderEntity face : faces) {
			assertEquals("300x300,MJPG", face.getCodec());
			assertEquals(3, face.getVideoLength());
			// each face keeps the gender of its own frame
			assertEquals(DNNLoader.GENDER_LIST[(face.getCurrentFrame() + 1) / 46 % 2 == 0 ? 1 : 0], face.getGender());
		}
		assertNull(MovieFaceDetector.getFaceImages("no-such-video.avi"));
	}

	@Test
	public void thumbImageForNoneAndFemale() throws Exception {
		// frames 46, 92 and 138 are analysed: no face, a blue face, a red face
		String video = TestMedia.video(200, 10, f -> TestMedia.frame(GREY, f < 60 ? null : f < 120 ? BLUE : RED));

		FaceGenderEntity none = OpenCVTest.getThumbImage(video, FaceDetectType.None);
		Mat image = TestMedia.decode(none.getImgData());
		assertEquals(OpenCVTest.THUMB_WIDTH, image.width());
		TestMedia.assertColour(GREY, image.get(150, 175));

		FaceGenderEntity female = OpenCVTest.getThumbImage(video, FaceDetectType.Female);
		// the face centre, scaled to 350x300
		TestMedia.assertColour(RED, TestMedia.decode(female.getImgData()).get(150, 175));
		assertEquals("300x300,MJPG", female.getCodec());
	}
}
