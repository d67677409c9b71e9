package com.brametix.opencv.entity;

/**
 * Result of genderDetect. When both scores are equal, the result is Female.
 */
public enum GenderType {
	/**
	 * Male type
	 */
	Male, 
	
	/**
	 * Female type
	 */
	Female
}
