/*
 * Turns the JSON text of one reply into a Reply, taking its author and its tucao from nested
 * values that are read as text and parsed again by User.jsonStrToObj and TuCao.jsonStrToObj.
 * Missing keys give -1 for the id, 0 for the counts and null for the rest.
 */
package com.obvozo.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class Reply {
	private int id;
	private User user;
	private TuCao tucao;
	private String content;
	private int likeNum;
	private int unlikeNum;
	private String pubTime;
	
	/**
	 * A nested part that fails to parse only leaves that field null, since both nested parsers
	 * return null instead of throwing; an error in this object's own keys makes the whole result
	 * null.
	 */
	public static Reply jsonStrToObj(String jsonStr){
		Reply reply = null;
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			reply = new Reply();
			// As in Comment and TuCao, the id is read from the tucaoid key.
			reply.setId(jsonObj.has("tucaoid")?jsonObj.getInt("tucaoid"):-1);
			reply.setUser(jsonObj.has("user")? User.jsonStrToObj(jsonObj.getString("user")):null);
			reply.setTucao(jsonObj.has("tucao") ? TuCao.jsonStrToObj(jsonObj.getString("tucao")):null);
			reply.setContent(jsonObj.has("content")?jsonObj.getString("content"):null);
			reply.setPubTime(jsonObj.has("pub_time")?jsonObj.getString("pub_time"):null);
			reply.setLikeNum(jsonObj.has("like")?jsonObj.getInt("like"):0);
			reply.setUnlikeNum(jsonObj.has("unlike")?jsonObj.getInt("unlike"):0);

		} catch (JSONException e) {
			reply = null;
		}
		return reply;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}
	public void setTucao(TuCao tucao) {
		this.tucao = tucao;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setLikeNum(int likeNum) {
		this.likeNum = likeNum;

	}
	public void setUnlikeNum(int unlikeNum) {
		this.unlikeNum = unlikeNum;
	}
	public int getId() {
		return id;
	}
	public User getUser() {
		return user;
	}
	public String getPubTime() {
		return pubTime;
	}
	public TuCao getTucao() {
		return tucao;
	}
	public String getContent() {
		return content;
	}
	public int getLikeNum() {
		return likeNum;
	}
	public int getUnlikeNum() {
		return unlikeNum;
	}


}
