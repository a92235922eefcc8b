package com.selmedex.mrhelper.common.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器应答 {"success":…, "data":{…}, "errorCode":…, "errorMessage":…}
 */
public class ResponseEntity {

	private boolean success;
	private JSONObject dataObject;
	private String errorCode;
	private String errorMessage;
	private String originalText;

	public ResponseEntity(String text) throws JSONException {
		JSONObject json = new JSONObject(text);
		originalText = text;
		success = json.optBoolean("success");
		dataObject = json.optJSONObject("data");
		errorCode = json.optString("errorCode");
		errorMessage = json.optString("errorMessage");
	}

	public boolean isSuccess() {
		return success;
	}

	public JSONObject getDataObject() {
		return dataObject;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getOriginalText() {
		return originalText;
	}
}
