package com.brametix.opencv;

import com.brametix.opencv.service.OpenCVService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.IntFunction;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.videoio.VideoWriter;

/**
 * Test input: 300x300 pictures on a plain background, where a face is a solid red (female) or blue
 * (male) square at (100, 100), as the stand-in models see faces; MJPG .avi videos of such frames.
 */
public class TestMedia {
	public static final Scalar GREY = new Scalar(128, 128, 128), BLACK = new Scalar(0, 0, 0);
	public static final Scalar RED = new Scalar(0, 0, 255), BLUE = new Scalar(255, 0, 0);

	static {
		// loads the native library as the program does
		OpenCVService.getInstance();
	}

	public static Mat picture(Scalar background, Scalar face, int faceSize) {
		Mat mat = new Mat(300, 300, CvType.CV_8UC3, background);
		if (face != null) {
			Imgproc.rectangle(mat, new Point(100, 100), new Point(100 + faceSize - 1, 100 + faceSize - 1), face, -1);
		}
		return mat;
	}

	/** A frame with a 100 pixel face, which covers four of the face model's cells. */
	public static Mat frame(Scalar background, Scalar face) {
		return picture(background, face, 100);
	}

	public static byte[] encode(String ext, Mat mat) {
		MatOfByte bytes = new MatOfByte();
		Imgcodecs.imencode(ext, mat, bytes);
		return bytes.toArray();
	}

	public static Mat decode(byte[] data) {
		return Imgcodecs.imdecode(new MatOfByte(data), Imgcodecs.IMREAD_COLOR);
	}

	public static void assertColour(Scalar expected, double[] pixel) {
		for (int i = 0; i < 3; i++) {
			org.junit.Assert.assertEquals(expected.val[i], pixel[i], 4);
		}
	}

	public static String video(int frames, double fps, IntFunction<Mat> frameAt) throws IOException {
		File file = File.createTempFile("video", ".avi");
		file.deleteOnExit();
		VideoWriter writer = new VideoWriter(file.getPath(), VideoWriter.fourcc('M', 'J', 'P', 'G'), fps, new Size(300, 300));
		for (int i = 0; i < frames; i++) {
			writer.write(frameAt.apply(i));
		}
		writer.release();
		return file.getPath();
	}

	/** Overwrites the JPEG data of frame index of an MJPG .avi with zeros, so that it cannot be read. */
	public static void breakFrame(String video, int index) throws IOException {
		Path path = Paths.get(video);
		byte[] data = Files.readAllBytes(path);
		String text = new String(data, StandardCharsets.ISO_8859_1);
		int chunk = -1;
		for (int i = 0; i <= index; i++) {
			chunk = text.indexOf("00dc", chunk + 1);
		}
		int size = (data[chunk + 4] & 0xFF) | (data[chunk + 5] & 0xFF) << 8 | (data[chunk + 6] & 0xFF) << 16;
		Arrays.fill(data, chunk + 8, chunk + 8 + size, (byte) 0);
		Files.write(path, data);
	}
}
