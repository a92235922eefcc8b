/*
 * Top level of a three-level category tree parsed from nested JSON: fromJson builds each entry
 * from name and code and hands its children array to CateTWO.fromJsom, which does the same for
 * CateTHREE.
 */
package com.selmedex.mrhelper.entites.course;

import org.json.JSONArray;
import org.json.JSONObject;

public class CateONE {

	private String name;
	private String code;
	private CateTWO[] cateTWO;
	
	public static CateONE[] fromJson(JSONArray jsonArray){
		CateONE[] categorys = null;
		if(jsonArray != null && jsonArray.length()>0){
			categorys= new CateONE[jsonArray.length()];
			JSONObject jsonObject=null;
			for(int i=0; i<jsonArray.length(); i++){
				jsonObject= jsonArray.optJSONObject(i);
				categorys[i]=new CateONE(jsonObject.optString("name"), jsonObject.optString("code"),
						CateTWO.fromJsom(jsonObject.optJSONArray("children")));
			}
		}else{
			// Null or empty input yields a single placeholder chain named 无 with codes 000, then
			// 0000 at each lower level, so the top-level result is never null or empty.
			categorys= new CateONE[1];
			categorys[0]= new CateONE("无", "000", new CateTWO[]{new CateTWO("无", "0000", new CateTHREE[]{new CateTHREE("0000", "无")})});
		}
		return categorys;
	}
	
	public CateONE(String name, String code, CateTWO[] cateTWO) {
		super();
		this.name = name;
		this.code = code;
		this.cateTWO = cateTWO;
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

	public CateTWO[] getCateTWO() {
		return cateTWO;
	}
	public void setCateTWO(CateTWO[] cateTWO) {
		this.cateTWO = cateTWO;
	}

	@Override
	public String toString() {
		return name; // the wheels show an item by its toString
	}
}
