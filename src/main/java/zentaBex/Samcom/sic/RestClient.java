/*
 * Sends one GET or POST to a fixed url with 10000 ms connect and read timeouts, and keeps the
 * status code and body text for the getters. SICApplication also uses readAll to read the
 * central's answers.
 */
package zentaBex.Samcom.sic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request to a url, with its response code and body as text.
 */
public class RestClient
{
	public enum RequestMethod
	{
		GET, POST
	}

	private String url;
	private int responseCode;
	private String contentString;

	public RestClient(String url)
	{
		this.url = url;
	}

	public void Execute(RequestMethod method) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod(method.toString());
			// getResponseCode sends the request; the body is read after it, and the finally block
			// disconnects whether or not the read throws.
			responseCode = conn.getResponseCode();
			contentString = readAll(conn.getInputStream());
		}
		finally
		{
			conn.disconnect();
		}
	}

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	static String readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// read returns -1 at the end of the stream. Decoding waits until all bytes are in, so a
		// UTF-8 character split across two reads stays whole.
		while ((n = in.read(buffer)) > 0)
			bos.write(buffer, 0, n);
		in.close();
		return bos.toString("UTF-8");
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public String getContentString()
	{
		return contentString;
	}
}
