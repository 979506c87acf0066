package nl.meltavex.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP helpers.
 */
public class HttpUtil {

	/**
	 * Post text (UTF-8, as XML) to a URL and get the response body as a stream.
	 * @param url The URL to post to.
	 * @param postData The text to post.
	 * @return The response body, to be closed by the caller.
	 * @throws IOException If the request fails or is answered with an HTTP error.
	 */
	public static InputStream getInputStreamFromURL(String url, String postData) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		OutputStream out = con.getOutputStream();
		try {
			out.write(postData.getBytes(StandardCharsets.UTF_8));
		} finally {
			FileUtil.close(out);
		}
		return con.getInputStream();
	}

	/**
	 * Post text (UTF-8, as XML) to a URL and get the response body as a string.
	 * @param url The URL to post to.
	 * @param postData The text to post.
	 * @return The response body, read as UTF-8.
	 * @throws IOException If the request fails or is answered with an HTTP error.
	 */
	public static String getStringFromURL(String url, String postData) throws IOException {
		InputStream in = getInputStreamFromURL(url, postData);
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			FileUtil.close(in);
		}
	}
}
