/*
 * Second level of the category tree: fromJsom turns each JSON object into a name, a code and the
 * CateTHREE array parsed from its children key, keeping array order.
 */
package com.selmedex.mrhelper.entites.course;

import org.json.JSONArray;
import org.json.JSONObject;

public class CateTWO {
	private String name;
	private String code;
	private CateTHREE[] cataTHREE;
	
	public static CateTWO[] fromJsom(JSONArray jsonArray){
		CateTWO[] categorys=null;
		if(jsonArray != null && jsonArray.length()>0){
			categorys= new CateTWO[jsonArray.length()];
			JSONObject jsonObject=null;
			for(int i=0; i<jsonArray.length(); i++){
				// optString yields an empty string for a missing name or code.
				jsonObject= jsonArray.optJSONObject(i);
				categorys[i]= new CateTWO(jsonObject.optString("name"), jsonObject.optString("code"),
						CateTHREE.fromJson(jsonObject.optJSONArray("children")));
			}
		}else{
			// Null or empty input returns one placeholder 无 with code 0000 and a single
			// third-level 无 entry, so CateONE entries with no children still get a non-empty array
			// here.
			categorys= new CateTWO[1];
			categorys[0]= new CateTWO("无", "0000", new CateTHREE[]{new CateTHREE("0000", "无")});
		}
		return categorys;
	}
	
	public CateTWO(String name, String code, CateTHREE[] cataTHREE) {
		super();
		this.name = name;
		this.code = code;
		this.cataTHREE = cataTHREE;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public CateTHREE[] getCataTHREE() {
		return cataTHREE;
	}

	public void setCataTHREE(CateTHREE[] cataTHREE) {
		this.cataTHREE = cataTHREE;
	}

	@Override
	public String toString() {
		return name; // the wheels show an item by its toString
	}
	
	
}
