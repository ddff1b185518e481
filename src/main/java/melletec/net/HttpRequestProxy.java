/*
 * Sends GET and POST requests over HttpURLConnection and reads the whole response body into a
 * string. Both public methods open a connection, pass it to readBody, and always disconnect in a
 * finally block. get turns error statuses and I/O failures into null. send lets exceptions
 * propagate and returns the body of an error response as well.
 */
package melletec.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP请求，基于JDK的HttpURLConnection.
 */
public class HttpRequestProxy {
	private static final String DEFAULT_CHARSET = "utf-8";

	/**
	 * GET请求.
	 * 
	 * @param url 请求地址
	 * @return 响应内容，连接失败或HTTP错误状态时返回null
	 */
	public static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("GET");
			// Any 4xx or 5xx status returns null before the body is read, so readBody only ever
			// reads the normal input stream here.
			if (conn.getResponseCode() >= 400) {
				return null;
			}
			return readBody(conn, DEFAULT_CHARSET);
		} catch (IOException ex) {
			return null;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * POST请求，HTTP错误状态时返回错误流的内容.
	 * 
	 * @param url 请求地址
	 * @param body 请求内容
	 * @param headers 请求头
	 * @param charset 请求内容的编码
	 * @return 响应内容
	 */
	public static String send(String url, String body, Map<String, String> headers, String charset) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			if (headers != null) {
				for (Map.Entry<String, String> item : headers.entrySet()) {
					conn.setRequestProperty(item.getKey(), item.getValue());
				}
			}
			OutputStream out = conn.getOutputStream();
			try {
				// A null body still opens and closes the output stream, so the POST is sent with
				// an empty body.
				out.write(body == null ? new byte[0] : body.getBytes(charset));
			} finally {
				out.close();
			}
			return readBody(conn, charset);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 读取响应内容，编码优先取响应Content-Type中的charset.
	 */
	private static String readBody(HttpURLConnection conn, String charset) throws Exception {
		// An error status carries its body on the error stream, which is null when the server sent
		// none; that case becomes an exception naming the status and URL.
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in == null) {
			throw new Exception("HTTP " + conn.getResponseCode() + ": " + conn.getURL());
		}
		String contentType = conn.getContentType();
		if (contentType != null && contentType.toLowerCase().contains("charset=")) {
			// For a Content-Type of text/html; charset="ISO-8859-1" this takes the text after
			// charset=, drops the quotes and anything after a following semicolon, and gets
			// ISO-8859-1, which overrides the caller's charset.
			charset = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).replace("\"", "").split(";")[0].trim();
		}
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] bytes = new byte[4096];
			int len;
			while ((len = in.read(bytes)) != -1) {
				buffer.write(bytes, 0, len);
			}
			return new String(buffer.toByteArray(), charset);
		} finally {
			in.close();
		}
	}
}
