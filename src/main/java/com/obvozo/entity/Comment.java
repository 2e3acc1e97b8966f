/*
 * Turns the JSON text of one comment into a Comment, taking each field from its key or a default
 * when the key is absent, and passing the nested user on as text to User.jsonStrToObj; the rest
 * are plain accessors.
 */
package com.obvozo.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
	private int id;
	private User user;
	private String content;
	private String image;
	private String pubTime;
	private int like;
	private int unlike;
	private int userLike;
	
	/**
	 * Returns null instead of throwing when the text is not a JSON object or a present numeric key
	 * holds something getInt cannot read; a user that fails its own parse leaves user null but
	 * keeps the comment.
	 */
	public static Comment jsonStrToObj(String jsonStr){
		Comment comment = null;
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			comment = new Comment();
			// The id is read from the tucaoid key, with -1 for an absent one, while the three
			// counters below default to 0.
			comment.setId(jsonObj.has("tucaoid")?jsonObj.getInt("tucaoid"):-1);
			comment.setUser(jsonObj.has("user")? User.jsonStrToObj(jsonObj.getString("user")):null);
			comment.setContent(jsonObj.has("content")?jsonObj.getString("content"):null);
			comment.setImage(jsonObj.has("image")?jsonObj.getString("image"):null);
			comment.setPubTime(jsonObj.has("pub_time")?jsonObj.getString("pub_time"):null);
			comment.setLike(jsonObj.has("like")?jsonObj.getInt("like"):0);
			comment.setUnlike(jsonObj.has("unlike")?jsonObj.getInt("unlike"):0);
			comment.setUserLike(jsonObj.has("user_like")?jsonObj.getInt("user_like"):0);
		} catch (JSONException e) {
			comment = null;
		}
		return comment;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getPubTime() {
		return pubTime;
	}

	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}

	public int getLike() {
		return like;
	}

	public void setLike(int like) {
		this.like = like;
	}

	public int getUnlike() {
		return unlike;
	}

	public void setUnlike(int unlike) {
		this.unlike = unlike;
	}

	public int getUserLike() {
		return userLike;
	}

	public void setUserLike(int userLike) {
		this.userLike = userLike;
	}
	
}
