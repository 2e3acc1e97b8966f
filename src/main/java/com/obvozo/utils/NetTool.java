/*
 * Sends HTTP POST requests and returns the reply body as UTF-8 text. Each public method builds a
 * body, either URL-encoded form pairs or a multipart form, and passes it through two helpers. open
 * sets timeouts, POST and any saved session cookie. send writes the body and reads the reply,
 * using the error stream for status 400 and above so the server's error text is returned instead
 * of thrown. doLoginPost is the only method that stores a cookie. open reads that cookie back for
 * doCookiePost, sendDrawable and uploadSubmit.
 */
package com.obvozo.utils;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 网络请求工具：表单POST、带cookie的POST和文件上传，返回服务器应答的文本
 */
public class NetTool {
	/**
	 * Preference key under which the session cookie is saved and read back.
	 */
	private static final String COOKIE = "cookie";
	/**
	 * Each part starts with -- plus this string, and the body ends with -- plus this string plus
	 * --. Multipart requires that this string never appear inside the uploaded data.
	 */
	private static final String BOUNDARY = "----obvozoFormBoundary";

	/**
	 * 登录请求，保存服务器返回的session cookie
	 */
	public static String doLoginPost(String url, List<BasicNameValuePair> params,
			ApplicationUtils app, SharedPreferences sp) throws Exception {
		// No preferences are passed, so the login request carries no old cookie.
		HttpURLConnection conn = open(url, null);
		String ret = send(conn, formBody(params, "utf-8"), "application/x-www-form-urlencoded");
		// Only the name=value pair before the first semicolon is kept, so sid=abc; Path=/ is saved
		// as sid=abc.
		String cookie = conn.getHeaderField("Set-Cookie");
		if (cookie != null) {
			sp.edit().putString(COOKIE, cookie.split(";")[0]).commit();
		}
		return ret;
	}

	public static String doCookiePost(String url, List<? extends NameValuePair> params,
			SharedPreferences sp) throws Exception {
		return send(open(url, sp), formBody(params, "utf-8"), "application/x-www-form-urlencoded");
	}

	public static String sendPostRequest(String url, Map<String, String> params,
			String encoding) throws Exception {
		// Builds the same key=value&key=value body as formBody, but from a Map with a charset
		// chosen by the caller, and names that charset in Content-Type. No cookie is sent.
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (body.length() > 0) body.append('&');
			body.append(URLEncoder.encode(entry.getKey(), encoding)).append('=')
					.append(URLEncoder.encode(entry.getValue(), encoding));
		}
		return send(open(url, null), body.toString().getBytes(encoding),
				"application/x-www-form-urlencoded; charset=" + encoding);
	}

	/**
	 * 上传一张图片（头像）
	 */
	public static String sendDrawable(String url, InputStream in, String fileName,
			SharedPreferences sp) throws Exception {
		// The body holds one file part named photo plus the closing boundary. The stream is read
		// to its end but not closed, so the caller keeps ownership of it.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		filePart(body, "photo", fileName, in);
		body.write(("--" + BOUNDARY + "--\r\n").getBytes("utf-8"));
		return send(open(url, sp), body.toByteArray(), "multipart/form-data; boundary=" + BOUNDARY);
	}

	/**
	 * 带文件的表单提交
	 */
	public static String uploadSubmit(String url, Map<String, String> params, File file,
			SharedPreferences sp) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Text fields come first, each as its own part, followed by the file part named image.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
					+ entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("utf-8"));
		}
		InputStream in = new FileInputStream(file);
		// finally closes the file even when copying it fails.
		try {
			filePart(body, "image", file.getName(), in);
		} finally {
			in.close();
		}
		body.write(("--" + BOUNDARY + "--\r\n").getBytes("utf-8"));
		return send(open(url, sp), body.toByteArray(), "multipart/form-data; boundary=" + BOUNDARY);
	}

	private static void filePart(ByteArrayOutputStream body, String name, String fileName,
			InputStream in) throws Exception {
		// A part header is the boundary line, a Content-Disposition with the field and file names,
		// a generic octet-stream type, and a blank line before the raw bytes. The CRLF after the
		// bytes ends the part.
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name
				+ "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
				.getBytes("utf-8"));
		copy(in, body);
		body.write("\r\n".getBytes("utf-8"));
	}

	private static byte[] formBody(List<? extends NameValuePair> params, String encoding)
			throws Exception {
		StringBuilder body = new StringBuilder();
		for (NameValuePair pair : params) {
			if (body.length() > 0) body.append('&');
			// URLEncoder turns spaces into + and escapes & and =, so a b&c is sent as a+b%26c.
			body.append(URLEncoder.encode(pair.getName(), encoding)).append('=')
					.append(URLEncoder.encode(pair.getValue(), encoding));
		}
		return body.toString().getBytes(encoding);
	}

	private static HttpURLConnection open(String url, SharedPreferences sp) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 10 s to connect and 20 s to wait for reply data; running out of either time throws to
		// the caller.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		// The Cookie header is added only when preferences are given and they hold a saved cookie.
		if (sp != null && sp.getString(COOKIE, null) != null) {
			conn.setRequestProperty("Cookie", sp.getString(COOKIE, null));
		}
		return conn;
	}

	private static String send(HttpURLConnection conn, byte[] body, String contentType)
			throws Exception {
		conn.setRequestProperty("Content-Type", contentType);
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		// getErrorStream can return null, and in that case an empty string is returned.
		if (in != null) {
			copy(in, ret);
			in.close();
		}
		return ret.toString("utf-8");
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[4096];
		int len;
		// Copies in 4 KB chunks until read returns -1; neither stream is closed here.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
