/*
 * Wraps HttpURLConnection for blocking GET and POST calls that return the response body as a
 * string. Its AsyncTask wrappers run those calls on the shared thread pool and hand the body to
 * one registered listener on the UI thread. Each blocking request method catches every exception
 * and returns an empty or partly filled result instead of throwing, so an empty string is the
 * usual sign of failure. Most connections come from getConnection, which returns null rather than
 * throwing; the request methods then fail inside their own try blocks. A listener must be set
 * before an async request finishes, because each task reads the field only in onPostExecute.
 */
package com.norvatro.shopmanagementtasco;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpHelper
{
	/**
	 * Content type for form bodies, whose values can be prepared with UrlEncode.
	 */
	public static final String CONTENT_TYPE_APPLICATION_URLENCODED = "application/x-www-form-urlencoded";

	/**
	 * Single callback shared by both async task types; setting a new listener replaces the old one
	 * for requests still in flight.
	 */
	private OnRequestCompleteListener listener;

	Context context;

	public HttpHelper(Context ctx)
	{
		context = ctx;
	}

	public interface OnRequestCompleteListener
	{
		void onRequestComplete(String results);
	}

	/**
	 * Percent-encodes a value as UTF-8 form data, e.g. "a b&c" becomes "a+b%26c"; if encoding
	 * throws, including on a null value, the input is returned unchanged.
	 */
	public static String UrlEncode(String value)
	{
		try
		{
			value = URLEncoder.encode(value, "UTF-8");
		}
		catch (Exception ex)
		{
		}
		return value;
	}

	/**
	 * Blocking POST that sends parameters as a UTF-8 body and returns both the body and the first
	 * cookie set by the server; on failure the result keeps whatever was filled so far, starting
	 * from empty strings.
	 */
	public static HttpResponse HttpPost(String uri, String parameters, String contenttype)
	{
		HttpResponse result = new HttpResponse();
		try
		{
			// Create connection
			URL url = new URL(uri);
			HttpURLConnection connection = null;
			// HTTPS URLs are opened directly; other schemes go through getConnection, which yields
			// null for a bad URL so the next call throws into the catch.
			if (url.getProtocol().toLowerCase().equals("https"))
			{
				connection = (HttpsURLConnection) url.openConnection();
			}
			else
			{
				connection = getConnection(uri);
			}

			connection.setRequestMethod("POST");
			// contenttype must be non-null because equals is called on it; an empty string skips
			// the header.
			if (!contenttype.equals(""))
			{
				connection.setRequestProperty("Content-Type", contenttype);
			}
			// Length is counted in UTF-8 bytes, not chars: "a=é" is three chars but four bytes, so
			// Content-Length is 4.
			byte[] body = parameters.getBytes("UTF-8");
			connection.setRequestProperty("Content-Length", "" + Integer.toString(body.length));
			connection.setRequestProperty("connection", "close");

			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(true);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.connect();
			// Send request

			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.write(body);
			wr.flush();
			wr.close();

			// Get response
			InputStream is = connection.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			StringBuffer response = new StringBuffer();
			char[] buf = new char[2048];
			int charsRead = 0;
			// Reads in 2048-char chunks until read returns -1 at end of stream, keeping the body
			// whole with its line breaks.
			while ((charsRead = rd.read(buf, 0, buf.length)) > 0)
			{
				response.append(buf, 0, charsRead);
			}
			result.Response = response.toString();
			rd.close();

			result.Cookie = connection.getHeaderField("Set-Cookie");
			if (result.Cookie != null)
			{
				// Keeps only the first name=value pair: "SID=abc; Path=/" becomes "SID=abc". A
				// header without ';' makes substring throw, and the catch leaves the full header
				// in Cookie.
				result.Cookie = result.Cookie.substring(0, result.Cookie.indexOf(';'));
			}
			else
			{
				result.Cookie = "";
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;

	}

	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier()
	{
		public boolean verify(String hostname, SSLSession session)
		{
			return true;
		}
	};

	/**
	 * Result of HttpPost; both fields start empty and HttpPost never leaves them null, so callers
	 * can test for "" instead of null.
	 */
	public static class HttpResponse
	{
		String Response = "";
		String Cookie = "";
	}

	/**
	 * Opens a connection object without contacting the server; returns null if opening fails.
	 */
	public static HttpURLConnection getConnection(URL url)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) url.openConnection();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return connection;
	}

	/**
	 * A malformed URL is swallowed here and null returned, so callers fail later inside their own
	 * catch.
	 */
	public static HttpURLConnection getConnection(String url)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = getConnection(new URL(url));
		}
		catch (Exception ex)
		{

		}
		return connection;
	}

	/**
	 * Blocking GET returning the body, or "" on any failure; a null cookies argument throws at the
	 * equals check and also yields "".
	 */
	public static String HttpGet(String uri, String cookies)
	{
		String result = "";
		try
		{
			// Parsed only so a malformed URI throws here and lands in the catch before any
			// connection work.
			new URL(uri);
			StringBuilder response = new StringBuilder();
			HttpURLConnection conn = getConnection(uri);

			conn.setRequestMethod("GET");
			if (!cookies.equals(""))
			{
			}
			if (uri.contains("askatech"))
			{
				conn.setRequestProperty("Cookie", "AATLSearchInfo=IsProdemandUser=True");
			}
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			char[] buf = new char[2048];
			int charsRead = 0;
			while ((charsRead = rd.read(buf, 0, buf.length)) > 0)
			{
				response.append(buf, 0, charsRead);
			}
			result = response.toString();
			rd.close();

		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Runs HttpGet on the thread pool, so several requests may overlap; the body reaches the
	 * listener, not the caller.
	 */
	public void HttpGetAsync(String uri, String cookies)
	{
		httpGetTask task = new httpGetTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri, cookies);
	}

	/**
	 * results is written on the worker thread and read in onPostExecute on the UI thread after
	 * doInBackground returns.
	 */
	private class httpGetTask extends AsyncTask<String, Void, Void>
	{
		String results = "";

		@Override
		protected Void doInBackground(String... params)
		{
			results = HttpHelper.HttpGet(params[0], params[1]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (HttpHelper.this.listener != null)
			{
				HttpHelper.this.listener.onRequestComplete(results);
			}
		}
	}

	/**
	 * Wraps the arguments in HttpRequestParameters with an empty header list and delegates to
	 * httpPost(HttpRequestParameters).
	 */
	public String httpPost(String uri, String data, String contenttype)
	{
		HttpRequestParameters parameters = new HttpRequestParameters();
		parameters.url = uri;
		parameters.data = data;
		parameters.contentType = contenttype;
		return httpPost(parameters);

	}

	/**
	 * POST with 15-second connect and read timeouts (60 * 250 ms) that keeps a body only for HTTP
	 * 200; any other status, or an exception, yields "".
	 */
	public String httpPost2(HttpRequestParameters parameters)
	{
		String response = "";
		try
		{
			System.out.println("0" + parameters.url);
			URL url = new URL(parameters.url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(60 * 250);
			conn.setConnectTimeout(60 * 250);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			if (parameters.contentType != null && !parameters.contentType.equals(""))
			{
				conn.setRequestProperty("Content-Type", parameters.contentType);
			}

			// Each pair's ID is the header name and Description its value; a later pair with the
			// same name replaces the earlier one.
			for (GenericIdDescriptionPair header : parameters.headers)
			{
				conn.setRequestProperty(header.ID, header.Description);
			}
			System.out.println("1" + parameters.url);
			OutputStream os = conn.getOutputStream();
			System.out.println("2" + parameters.url);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			System.out.println("3" + parameters.url);
			writer.write(parameters.data);
			System.out.println("4" + parameters.url);
			writer.flush();
			System.out.println("5" + parameters.url);
			writer.close();
			System.out.println("6" + parameters.url);
			os.close();
			System.out.println("7" + parameters.url);
			int responseCode = conn.getResponseCode();
			System.out.println("8" + parameters.url);
			if (responseCode == HttpsURLConnection.HTTP_OK)
			{
				System.out.println("9" + parameters.url);
				String line;
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				System.out.println("10" + parameters.url);
				// readLine drops line terminators, so a body "a\nb" comes back as "ab".
				while ((line = br.readLine()) != null)
				{
					response += line;
				}
				System.out.println("11" + parameters.url);
			}
			else
			{
				response = "";
			}
			conn.disconnect();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return response;
	}

	/**
	 * Writes data as UTF-8 after setting the optional content type and the extra headers, and
	 * returns the whole body, or "" on any failure such as a null url or data.
	 */
	public String httpPost(HttpRequestParameters parameters)
	{
		String result = "";
		try
		{
			new URL(parameters.url);
			HttpURLConnection connection = getConnection(parameters.url);
			connection.setRequestMethod("POST");
			if (parameters.contentType != null && !parameters.contentType.equals(""))
			{
				connection.setRequestProperty("Content-Type", parameters.contentType);
			}

			for (GenericIdDescriptionPair header : parameters.headers)
			{
				connection.setRequestProperty(header.ID, header.Description);
			}

			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(true);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.connect();

			BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(new DataOutputStream(connection.getOutputStream()), "UTF-8"));
			wr.write(parameters.data);
			wr.flush();
			wr.close();

			InputStream is = connection.getInputStream();

			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			StringBuffer response = new StringBuffer();
			char[] buf = new char[2048];
			int charsRead = 0;
			while ((charsRead = rd.read(buf, 0, buf.length)) > 0)
			{
				response.append(buf, 0, charsRead);
			}
			result = response.toString();
			rd.close();

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;

	}

	/**
	 * Sends data with only a Connection header and reads the response to its end without returning
	 * it; failures are only printed.
	 */
	public void post(String uri, String data)
	{
		try
		{
			// Create connection
			new URL(uri);
			HttpURLConnection connection = getConnection(uri);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");

			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(true);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.connect();
			// Send request

			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(data);
			wr.flush();
			wr.close();
			connection.connect();
			// Get response
			InputStream is = connection.getInputStream();

			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			StringBuffer response = new StringBuffer();
			char[] buf = new char[2048];
			int charsRead = 0;
			while ((charsRead = rd.read(buf, 0, buf.length)) > 0)
			{
				response.append(buf, 0, charsRead);
			}
			response.toString();
			rd.close();

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	/**
	 * Runs httpPost(uri, parameters, contenttype) on the thread pool and reports the body, or ""
	 * on failure, to the listener.
	 */
	public void httpPostAsync(String uri, String parameters, String contenttype)
	{
		httpPostTask task = new httpPostTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri, parameters, contenttype);
	}

	private class httpPostTask extends AsyncTask<String, Void, Void>
	{
		String results = "";

		@Override
		protected Void doInBackground(String... params)
		{
			results = httpPost(params[0], params[1], params[2]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (HttpHelper.this.listener != null)
			{
				HttpHelper.this.listener.onRequestComplete(results);
			}
		}
	}

	public void setRequestCompleteListener(OnRequestCompleteListener l)
	{
		listener = l;
	}
}
