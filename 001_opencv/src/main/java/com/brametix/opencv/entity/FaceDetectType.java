package com.brametix.opencv.entity;

/**
 * Selects what getThumbImage looks for. Only None, Female and MaleOrFemale produce thumbnails
 * there.
 */
public enum FaceDetectType {
	/**
	 * Male and Female type
	 */
	MaleAndFemale,

	/**
	 * Male type
	 */
	Male, 
	
	/**
	 * Female type
	 */
	Female, 
	
	/**
	 * Male or Female type
	 */
	MaleOrFemale, 
	
	/**
	 * none type
	 */
	None
}
