// Small working replacement for the photo selector's PhotoModel: one chosen image file.
package com.photoselector.model;

import java.io.Serializable;

public class PhotoModel implements Serializable {
	private String originalPath;

	public PhotoModel() {
	}

	public PhotoModel(String originalPath) {
		this.originalPath = originalPath;
	}

	public String getOriginalPath() {
		return originalPath;
	}
}
