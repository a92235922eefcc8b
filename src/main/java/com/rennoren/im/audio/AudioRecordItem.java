package com.rennoren.im.audio;

import java.io.File;
import java.io.Serializable;

/**
 * Result of one recording: the file (null when under one second), its length in whole seconds and
 * a resource id.
 */
public class AudioRecordItem implements Serializable {

	private static final long	serialVersionUID	= 4662059427114860472L;

	private File file;
	private int timeLengthInSec;
	private String resourceID;
	
	public File getFile() {
		return file;
	}
	public void setFile(File file) {
		this.file = file;
	}
	public int getTimeLengthInSec() {
		return timeLengthInSec;
	}
	public void setTimeLengthInSec(int timeLengthInSec) {
		this.timeLengthInSec = timeLengthInSec;
	}
	public String getResourceID() {
		return resourceID;
	}
	public void setResourceID(String resourceID) {
		this.resourceID = resourceID;
	}
	
	
}
