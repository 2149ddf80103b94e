package com.cydavel.animeradio.service;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the stream title from a stream's ICY metadata, for players that do not report it.
 */
public class IcyStreamMeta {

	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);

	private final URL streamUrl;
	private String streamTitle = "";

	public IcyStreamMeta(URL streamUrl) {
		this.streamUrl = streamUrl;
	}

	public String getStreamTitle() {
		return streamTitle;
	}

	/**
	 * Skips icy-metaint audio bytes and reads the metadata block after them. A stream that sends
	 * no metadata gives an empty title.
	 */
	public void refreshMeta() throws IOException {
		HttpURLConnection con = (HttpURLConnection) streamUrl.openConnection();
		con.setRequestProperty("Icy-MetaData", "1");
		con.setConnectTimeout(5000);
		con.setReadTimeout(10000);
		try {
			DataInputStream in = new DataInputStream(con.getInputStream());
			String title = "";
			int metaInt = con.getHeaderFieldInt("icy-metaint", 0);
			if (metaInt > 0) {
				in.readFully(new byte[metaInt]);
				byte[] meta = new byte[in.readUnsignedByte() * 16];
				in.readFully(meta);
				Matcher m = STREAM_TITLE.matcher(new String(meta, "UTF-8"));
				if (m.find())
					title = m.group(1);
			}
			streamTitle = title;
		} finally {
			con.disconnect();
		}
	}
}
