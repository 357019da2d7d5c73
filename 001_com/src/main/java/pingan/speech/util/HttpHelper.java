/*
 * Builds POST connections with 15-second connect and read timeouts, and reads responses as UTF-8
 * text. post throws on failure, and postWithCode folds any failure into an empty string. upload
 * streams a multipart body and reports progress, the result and the end of the call to a
 * FileUploadListener. For status 400 and above, the body is read from the error stream.
 */
package pingan.speech.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** HTTP calls of the speech SDK (form posts and the log file upload). */
public class HttpHelper {
	/**
	 * Milliseconds, applied to both connecting and reading.
	 */
	private static final int TIMEOUT = 15000;

	/** Form POST; returns the response body, throws on a network error. */
	public static String post(String url, String body) throws IOException {
		HttpURLConnection conn = open(url);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream os = conn.getOutputStream()) {
			// Closing the output stream completes the request body before the response is read.
			os.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try {
			return read(conn);
		} finally {
			// disconnect runs even when reading the response throws.
			conn.disconnect();
		}
	}

	/** Form POST answering "body#httpStatus", or "" when the request failed. */
	public String postWithCode(String url, String body) {
		try {
			HttpURLConnection conn = open(url);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream os = conn.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int code = conn.getResponseCode();
			String text = read(conn);
			conn.disconnect();
			// Example: body {"ok":1} with status 200 gives {"ok":1}#200, so callers split on the
			// last #.
			return text + "#" + code;
		} catch (Exception e) {
			PALogUtil.e("HttpHelper", "postWithCode:" + e);
			return "";
		}
	}

	/** multipart/form-data POST of the fields and the file (part "file"); onFinally always runs. */
	public static void upload(String url, File file, Map<String, String> params, FileUploadListener listener) {
		// The current time makes the boundary unlikely to appear inside the file content.
		String boundary = "----PASpeechSDK" + System.currentTimeMillis();
		try {
			HttpURLConnection conn = open(url);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			try (OutputStream os = conn.getOutputStream()) {
				StringBuilder sb = new StringBuilder();
				if (params != null) {
					for (Map.Entry<String, String> e : params.entrySet()) {
						// Each text field is its own part, and a null value is sent as an empty
						// string.
						sb.append("--").append(boundary).append("\r\n")
								.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n")
								.append(e.getValue() == null ? "" : e.getValue()).append("\r\n");
					}
				}
				sb.append("--").append(boundary).append("\r\n")
						.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n")
						.append("Content-Type: application/octet-stream\r\n\r\n");
				os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
				long total = file.length();
				long sent = 0;
				try (InputStream is = new FileInputStream(file)) {
					byte[] buf = new byte[8192];
					int n;
					while ((n = is.read(buf)) > 0) {
						os.write(buf, 0, n);
						sent += n;
						if (listener != null) {
							// Reports bytes sent and bytes left; a 20000-byte file gives
							// 8192/11808, then 16384/3616, then 20000/0.
							listener.onProgress(sent, total - sent);
						}
					}
				}
				// The closing boundary ends in --, which marks the end of the multipart body.
				os.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			}
			int code = conn.getResponseCode();
			String response = read(conn);
			Map<String, List<String>> headers = conn.getHeaderFields();
			conn.disconnect();
			if (listener != null) {
				// Called only when the whole exchange succeeded; any exception skips it and is
				// only logged.
				listener.onFinish(code, response, headers);
			}
		} catch (Exception e) {
			PALogUtil.e("HttpHelper", "upload:" + e);
		} finally {
			if (listener != null) {
				// Runs on success and failure alike, after onFinish when that was called.
				listener.onFinally();
			}
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws IOException {
		// getResponseCode sends the request if it has not gone yet; an error response's body is on
		// getErrorStream, which can be null.
		InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (is == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = is) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
