/*
 * Resolves and loads the DNN models: a TensorFlow face detector and a Caffe gender classifier,
 * each taken from fixed paths in test mode or from the service's model directory otherwise. A
 * model missing from that directory is first copied there from a classpath resource. On any
 * failure the path lookup prints the error and returns null, which the loaders then pass straight
 * to the Dnn readers.
 */
package com.brametix.opencv.util;

import com.brametix.opencv.model.OpenCVModelType;
import com.brametix.opencv.service.OpenCVService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;

public class DNNLoader
{
	/**
	 * Label tables read by position: eight age ranges and two gender labels.
	 */
	public static final String[] AGE_LIST = {"(0, 2)","(4, 6)","(8, 12)","(15, 20)","(25, 32)","(38, 43)","(48, 53)","(60, 100)"};
	public static final String[] GENDER_LIST = {"남자", "여자"};

	public static Net getFaceNet(boolean isTest)
	{
		String modelFile = "Z:\\eclipse\\rcp-2020-03\\eclipse\\ext\\model\\opencv_face_detector_uint8.pb";
		String configFile = "Z:\\eclipse\\rcp-2020-03\\eclipse\\ext\\model\\opencv_face_detector.pbtxt";
		
		if (!isTest)
		{
			modelFile = getModelFilePath("opencv_face_detector_uint8.pb");
			configFile = getModelFilePath("opencv_face_detector.pbtxt");
		}
		
		Net net = Dnn.readNetFromTensorflow(modelFile, configFile);
		
		return net;
	}
	
	public static Net getGenerNet(boolean isTest)
	{
		String protoFile = "Z:\\eclipse\\rcp-2020-03\\eclipse\\ext\\model\\deploy_gender.prototxt";
		String modelFile = "Z:\\eclipse\\rcp-2020-03\\eclipse\\ext\\model\\gender_net.caffemodel";
		
		if (!isTest)
		{
			protoFile = getModelFilePath("deploy_gender.prototxt");			
			modelFile = getModelFilePath("gender_net.caffemodel");
		}
		
		return getCateNet(protoFile, modelFile);
	}
	
	/**
	 * Caffe loading takes the prototxt network description first and the trained weights second.
	 */
	private static Net getCateNet(String protoFile, String modelFile)
	{
		Net net = Dnn.readNetFromCaffe(protoFile, modelFile);
		return net;
	}	
	
	
	public static String getModelFilePath(OpenCVModelType modelType)
	{
		// The enum's toString is used directly as the file name.
		return getModelFilePath(modelType.toString());
	}
	
	public static String getModelFilePath(String fileName)
	{
		try
		{			
			String modelDir = OpenCVService.getInstance().getModelDirPath();
			File modelFile = new File(modelDir, fileName);			
			if (!modelFile.exists())
			{				
				// A relative resource name resolves against the package of OpenCVModelType, and
				// the copy only happens once per directory because an existing file is reused.
				try (InputStream in = OpenCVModelType.class.getResourceAsStream(fileName);
						FileOutputStream out = new FileOutputStream(modelFile))
				{
					IOUtils.copy(in, out);
				} catch (Exception e)
				{
					// no empty or partial copy is left to pass for the model
					modelFile.delete();
					throw e;
				}
			}

			return modelFile.getAbsolutePath();
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
}
