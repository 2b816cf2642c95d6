package com.app.jbop.utils;

import com.app.jbop.model.Constant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One request to the app's server: the params are posted as a form and the body of the answer is
 * returned.
 */
public class HttpRequest {
	private String url;
	private Map<String, String> params;

	/**
	 * mode 2, posting the form, is the only mode the app uses.
	 */
	public HttpRequest(String url, Map<String, String> params, int mode) {
		this.url = url;
		this.params = params;
	}

	public String sendRequest() {
		return sendRequest(Constant.timeOutDefault);
	}

	/**
	 * Returns "" when the server cannot be reached, so callers read it as an unreadable answer.
	 */
	public String sendRequest(int timeout) {
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> p : params.entrySet()) {
				// Example: v = {"a":1} is sent as v=%7B%22a%22%3A1%7D.
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// The timeout is in milliseconds. It applies to connecting, and separately to each
			// read.
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			// Enabling output makes the request a POST.
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// An HTTP error status makes getInputStream throw, so that case also returns "".
			InputStream in = con.getInputStream();
			byte[] body = readBody(in);
			in.close();
			con.disconnect();
			// The body is decoded as UTF-8, whatever charset the answer declares.
			return new String(body, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Reads the stream to its end.
	 */
	public static byte[] readBody(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		while ((length = in.read(buffer)) > 0) {
			body.write(buffer, 0, length);
		}
		return body.toByteArray();
	}
}
