package com.brametix.model.type;

/**
 * Kind of media a request is about.
 */
public enum MediaType {
	Movie
}
