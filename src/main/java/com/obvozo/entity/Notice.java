/*
 * Turns the JSON text of one notice into a Notice, reading id from messageid (-1 if absent),
 * status as an int defaulting to 0, and content and pub_time as strings defaulting to null.
 */
package com.obvozo.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class Notice {
	private int id;
	private String content;
	private int status;
	private String pubTime;
	
	/**
	 * Any JSONException, such as malformed text or a non-numeric status, yields null rather than a
	 * partly filled Notice.
	 */
	public static Notice jsonStrToObj(String jsonStr){
		Notice notice = null;
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			notice = new Notice();
			notice.setId(jsonObj.has("messageid")?jsonObj.getInt("messageid"):-1);
			notice.setContent(jsonObj.has("content")?jsonObj.getString("content"):null);
			notice.setStatus(jsonObj.has("status")?jsonObj.getInt("status"):0);
			notice.setPubTime(jsonObj.has("pub_time")?jsonObj.getString("pub_time"):null);
		} catch (JSONException e) {
			notice = null;
		}
		return notice;
	}
	
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}

	public int getId() {
		return id;
	}
	public String getContent() {
		return content;
	}
	public int getStatus() {
		return status;
	}
	public String getPubTime() {
		return pubTime;
	}

}
