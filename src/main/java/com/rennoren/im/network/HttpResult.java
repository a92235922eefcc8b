package com.rennoren.im.network;

import org.json.JSONObject;

/**
 * 服务器应答：由宿主的DataProvider填充
 */
public class HttpResult {

	private boolean success;
	private JSONObject dataObject;
	private String errorCode;
	private String errorMessage;
	private String originalText;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public JSONObject getDataObject() {
		return dataObject;
	}

	public void setDataObject(JSONObject dataObject) {
		this.dataObject = dataObject;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setOriginalText(String originalText) {
		this.originalText = originalText;
	}
}
