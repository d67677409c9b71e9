/*
 * Runs each public call of IOpenCVService once on a video and an image named on the command line,
 * saves every returned JPEG to the output folder and prints one summary line per call. Thumbnails
 * from the first getImageThumb call also give the starting frame for the final getScreenCut
 * search.
 */
package com.brametix.opencv.example;

import com.brametix.entity.TimelineEntity;
import com.brametix.model.type.MediaType;
import com.brametix.opencv.entity.FaceDetectType;
import com.brametix.opencv.entity.FaceEntity;
import com.brametix.opencv.process.TimelineExtractor.TimelineType;
import com.brametix.opencv.service.IOpenCVService;
import com.brametix.opencv.service.OpenCVService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls IOpenCVService as another bundle would, writes every returned image into the output folder
 * and prints one line a call. Arguments: a video file, an image file, an output folder.
 */
public class OpenCVServiceExample {
	/**
	 * Set by main before any write helper runs, and both helpers write into it.
	 */
	static File outDir;

	public static void main(String[] args) throws Exception {
		String video = args[0];
		byte[] image = Files.readAllBytes(new File(args[1]).toPath());
		outDir = new File(args[2]);
		outDir.mkdirs();

		IOpenCVService service = OpenCVService.getInstance();

		// Kept in a variable because its first entry later seeds getScreenCut.
		List<TimelineEntity> thumbs = service.getImageThumb(MediaType.Movie, video, FaceDetectType.None, 4);
		System.out.println("getImageThumb None 4: " + writeThumbs("thumb_none", thumbs));
		System.out.println("getImageThumb Female: "
				+ writeThumbs("thumb_female", service.getImageThumb(MediaType.Movie, video, FaceDetectType.Female, 1)));
		System.out.println("getTimelineThumbBySec 2: " + writeThumbs("timeline_sec", service.getTimelineThumbBySec(video, 2)));
		System.out.println("getTimelineThumb CNT 5: "
				+ writeThumbs("timeline_cnt", service.getTimelineThumb(TimelineType.CNT, video, 5, 160, 120)));
		System.out.println("getFaceList: " + writeFaces("face_image", service.getFaceList(image)));
		System.out.println("getFaceListByRandom: " + writeFaces("face_video", service.getFaceListByRandom(video)));

		// With no thumbnail there is no frame to search from, so the run ends here.
		if (thumbs.isEmpty()) {
			System.out.println("getScreenCut: no thumbnail to start from");
			return;
		}
		// false searches forward from the thumbnail's frame, and null comes back when no cut is
		// found.
		TimelineEntity cut = service.getScreenCut(video, thumbs.get(0), false);
		System.out.println("getScreenCut from frame " + thumbs.get(0).getThumbFrame() + ": "
				+ (cut == null ? "no cut found" : "cut reported at frame " + cut.getThumbFrame()));
	}

	/** Writes name_FRAME.jpg for each thumbnail; returns the count and the frame numbers. */
	static String writeThumbs(String name, List<TimelineEntity> thumbs) throws IOException {
		List<Long> frames = new ArrayList<Long>();
		for (TimelineEntity thumb : thumbs) {
			// Null entries are skipped, so neither the frame list nor a file gets anything for
			// them.
			if (thumb == null)  continue;
			frames.add(thumb.getThumbFrame());
			// Files are named by frame number, so two thumbnails of the same frame would share one
			// file.
			Files.write(new File(outDir, name + "_" + thumb.getThumbFrame() + ".jpg").toPath(), thumb.getThumbImage());
		}
		return frames.size() + " image(s), frames " + frames;
	}

	/** Writes name_N.jpg for each face; returns the count and the genders. */
	static String writeFaces(String name, List<FaceEntity> faces) throws IOException {
		List<String> genders = new ArrayList<String>();
		for (FaceEntity face : faces) {
			genders.add(String.valueOf(face.getGenderType()));
			// genders.size() is read after the add, so files are numbered from 1.
			Files.write(new File(outDir, name + "_" + genders.size() + ".jpg").toPath(), face.getImageData());
		}
		return faces.size() + " face(s), genders " + genders;
	}
}
