/*
 * Turns the JSON text of one post into a TuCao, parsing its user with User.jsonStrToObj and each
 * comments element with Comment.jsonStrToObj; a JSON error in the post itself is printed and
 * yields null.
 */
package com.obvozo.entity;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TuCao {
	private int id;
	private User user;
	private String content;
	private String image;
	/**
	 * Taken from the commentnum key, separately from the comments list, so it need not match that
	 * list's size.
	 */
	private int commentNum;
	private List<Comment> comments;
	private String pubTime;
	
	public static TuCao jsonStrToObj(String jsonStr){
		TuCao tuCao = null;
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			tuCao = new TuCao();
			tuCao.setId(jsonObj.has("tucaoid")?jsonObj.getInt("tucaoid"):-1);
			tuCao.setUser(jsonObj.has("user")? User.jsonStrToObj(jsonObj.getString("user")):null);
			tuCao.setContent(jsonObj.has("content")?jsonObj.getString("content"):null);
			tuCao.setImage(jsonObj.has("image")?jsonObj.getString("image"):null);
			tuCao.setCommentNum(jsonObj.has("commentnum")?jsonObj.getInt("commentnum"):0);
			tuCao.setPubTime(jsonObj.has("pub_time")?jsonObj.getString("pub_time"):null);
			JSONArray commentsArr = null;
			if(jsonObj.has("comments")) commentsArr = jsonObj.getJSONArray("comments");
			// An absent or empty comments array leaves comments null rather than an empty list, so
			// getComments returns null in both cases.
			if(commentsArr!=null && commentsArr.length()>0){
				List<Comment> comments = new ArrayList<Comment>();
				for(int i=0;i<commentsArr.length();i++){
					// An element that is not a JSON object throws and drops the whole TuCao,
					// whereas one that fails Comment parsing adds a null entry to the list.
					comments.add(Comment.jsonStrToObj(commentsArr.getJSONObject(i).toString()));
					// Logs each comment's image value, which optString turns into an empty string
					// when the key is absent.
					Log.i("comment image", commentsArr.getJSONObject(i).optString("image"));
				}
				tuCao.setComments(comments);
			}else{
				tuCao.setComments(null);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			tuCao = null;
		}
		return tuCao;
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

	public int getCommentNum() {
		return commentNum;
	}

	public void setCommentNum(int commentNum) {
		this.commentNum = commentNum;
	}

	public List<Comment> getComments() {
		return comments;
	}

	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}

}
