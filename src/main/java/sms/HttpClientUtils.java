/*
 * Sends a map of fields as one UTF-8 URL-encoded form POST and returns the whole response body as
 * UTF-8 text. The form string is built completely before connecting, written and closed, and only
 * then is the response read.
 */
package sms;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP 请求工具类
 */
public class HttpClientUtils {
	/**
	 * 以 UTF-8 表单提交 POST 请求
	 * 
	 * @param url
	 *            请求地址
	 * @param params
	 *            表单参数
	 * @return 返回内容，按 UTF-8 读取
	 */
	public static String sendPostRequest(String url, Map<String, String> params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Puts '&' only between pairs, so an empty map sends an empty body.
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();

		// An HTTP error status or a connection failure makes this call throw, so the caller gets
		// the exception instead of a body.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			body.write(buf, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}
}
