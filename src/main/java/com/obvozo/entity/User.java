/*
 * Turns the JSON text of one user into a User, reading each field from its key with -1 for a
 * missing userid or level and null for missing strings; any JSON error, such as a non-numeric
 * level, makes the result null.
 */
package com.obvozo.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	private int id;				//userid
	private String name;
	private String alias;
	private String email;
	private String phone;
	private int level;
	private String avatar;
	
	public static User jsonStrToObj(String jsonStr){
		User user = null;
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			user = new User();
			user.setId(jsonObj.has("userid")?jsonObj.getInt("userid"):-1);
			// Name is set before alias because the alias fallback in the next statement reads
			// getName(): for {"name":"x","alias":"null"} or with no alias key the alias becomes
			// "x", and it stays null if name is also missing.
			user.setName(jsonObj.has("name")?jsonObj.getString("name"):null);
			//alias 为空时使用name
			user.setAlias(jsonObj.has("alias") ? (jsonObj.getString("alias")==null || "null".equals(jsonObj.getString("alias")))?user.getName():jsonObj.getString("alias") : user.getName());
			user.setEmail(jsonObj.has("email")?jsonObj.getString("email"):null);
			user.setPhone(jsonObj.has("phone")?jsonObj.getString("phone"):null);
			user.setAvatar(jsonObj.has("avatar")?jsonObj.getString("avatar"):null);
			// Level defaults to -1, unlike the counters of the other entities, which default to 0.
			user.setLevel(jsonObj.has("level")?jsonObj.getInt("level"):-1);
		} catch (JSONException e) {
			user = null;
		}
		return user;
	}

	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	

	public String getEmail() {
		return email;
	}
	public String getPhone() {
		return phone;
	}
	public int getLevel() {
		return level;
	}

	public String getAvatar() {
		return avatar;
	}


	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
