/*
 * Blocking HTTP helpers: download writes a URL's body to a file, and getContent returns a body as
 * text, optionally after a POST. Each ends by handing a DownloadResult, with the file name or the
 * text, to the optional RequestCompleteListener on the thread that ran it. The Async variants
 * start a new thread per call, so their listeners run off the caller's thread. Logging goes
 * through log and prints only when inDebug is true.
 */
package com.garrorel.utils;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader
{
	static boolean inDebug = false;
	static String tag = "FileDownloader";

	public static void log(String mess)
	{
		if (inDebug && mess != null)
			Log.i(tag, mess);
	}

	public static void download(final String path,
			final String name, final RequestCompleteListener listener)
	{
		log("download " + path + " --> " + name);
		DownloadResult result;
		HttpURLConnection c = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(path);
			c = (HttpURLConnection) url.openConnection();
			c.setUseCaches(false);
			c.setConnectTimeout(5000);
			c.setDoInput(true);

			// Reading the response code sends the request; codes above 400 end as NOT_FOUND
			// without reading a body.
			int respCode = c.getResponseCode();
			if (respCode > 400)
			{
				result = DownloadResult.NOT_FOUND;
			}
			else
			{
				c.connect();

				InputStream is = c.getInputStream();
				// Free space is measured on the external storage root: 1000 available blocks of
				// 4096 bytes give 4,096,000 bytes, so a body with Content-Length 5,000,000 ends as
				// NOT_ENOUGH_SPACE. An unknown length is -1 and always passes.
				StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
				double sdAvailSize = (double)sf.getAvailableBlocks() * sf.getBlockSize();
				if (sdAvailSize < c.getContentLength())
				{
					is.close();
					c.disconnect();
					result = DownloadResult.NOT_ENOUGH_SPACE;
				}
				else
				{
					// Creates the target's parent folders; the file itself is then truncated and
					// rewritten.
					FileUtils.checkDir(name);
					File f = new File(name);
					fos = new FileOutputStream(f, false);
					byte[] buffer = new byte[1024];
					int size = 0;
					int len;
					while ((len = is.read(buffer)) > 0)
					{
						fos.write(buffer, 0, len);
						size += len;
					}
					fos.close();
					is.close();
					c.disconnect();
					// A body of zero bytes removes the empty file and reports UNKNOW_ERROR rather
					// than OK.
					if (size == 0)
					{
						f.delete();
						result = DownloadResult.UNKNOW_ERROR;
					} else
						result = DownloadResult.OK;
				}
			}
		}
		catch (IOException e)
		{
			// Any I/O failure, including a connect timeout or a failed write, maps to
			// NETWORK_ERROR; other exceptions map to UNKNOW_ERROR.
			result = DownloadResult.NETWORK_ERROR;
			e.printStackTrace();
		}
		catch (Exception e)
		{
			result = DownloadResult.UNKNOW_ERROR;
			e.printStackTrace();
		}
		finally
		{
			// A read or write that fails part way still releases the file and the connection.
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (c != null)
				c.disconnect();
		}
		log("result " + result);

		// The listener receives the target path, not the file contents, whatever the result.
		if (listener != null)
			listener.onRequestComplete(name, result);
	}

	public static void downloadAsync(final String path,
			final String name, final RequestCompleteListener listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				download(path, name, listener);
			}
		}).start();
	}

	/**
	 * @param postData если не null, то будет использоваться метод POST,
	 *  данные для передачи искобые
	 */
	public static String getContent(final String path, final String postData,
			RequestCompleteListener listener, String charset)
	{
		DownloadResult result;
		String content = null;
		HttpURLConnection con = null;

		try
		{
			// charset only decodes the response; a POST body is always encoded as UTF-8, and its
			// Content-Length is that byte count, for example 4 for a=é.
			if (charset == null)
				charset = "UTF-8";
			URL url = new URL(path);
			con = (HttpURLConnection) url.openConnection();
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
			con.setConnectTimeout(5000);

			if (postData != null)
			{
				log("post " + postData);
				con.setRequestProperty("Content-Length", Integer.toString(postData.getBytes("UTF-8").length));
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.write(postData.getBytes("UTF-8"));
				wr.flush();
				wr.close();
			}
			int respCode = con.getResponseCode();

			if (respCode > 400)
			{
				log("Download error code " + respCode);
				result = DownloadResult.NOT_FOUND;
			}
			else
			{
				// The request already went out when the code was read, so this connect has no
				// further effect.
				con.connect();
				log("Response coge: " + con.getResponseCode());

				InputStream is = con.getInputStream();
				if (is != null)
				{
					// Lines are rejoined with a newline each, so CRLF endings become plain
					// newlines and non-empty text ends with one.
					BufferedReader rd = new BufferedReader(new InputStreamReader(is, charset));
					String line;
					StringBuilder response = new StringBuilder();
					while ((line = rd.readLine()) != null) {
						response.append(line).append("\n");
					}
					content = response.toString();
				}
				is.close();

				result = DownloadResult.OK;
			}
			con.disconnect();
		}
		catch (IOException e)
		{
			result = DownloadResult.NETWORK_ERROR;
			e.printStackTrace();
		}
		catch (Exception e)
		{
			result = DownloadResult.UNKNOW_ERROR;
			e.printStackTrace();
		}
		finally
		{
			// Also closes the response stream when reading it failed.
			if (con != null)
				con.disconnect();
		}
		// The listener gets the same text that is returned, which is null when no body was read.
		log("Content: " + content);
		if (listener != null)
			listener.onRequestComplete(content, result);
		return content;
	}

	public static void getContentAsync(final String path, final String postData,
			final RequestCompleteListener listener, final String charset)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				getContent(path, postData, listener, charset);
			}
		}).start();
	}
}
