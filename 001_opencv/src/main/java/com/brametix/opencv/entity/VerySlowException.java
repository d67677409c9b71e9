/*
 * Checked signal that reading one video frame exceeded the time limit.
 */
package com.brametix.opencv.entity;

public class VerySlowException extends Exception {
	
}
