/*
 * Keeps a single in-memory catalogue of radio channels and recent songs, loaded on first use and
 * written back as XML. Built-in channels come from the playlist.xml asset, while user channels,
 * favourites and songs come from files under the cache directory. buildList merges both channel
 * lists into channels, with user channels first. Favourite flags live on the RadioChannel objects
 * themselves, so rebuilding the merged list keeps them. Callers move through all channels or only
 * the favourites with wrap-around next, previous and random picks, and call save to persist
 * everything.
 */
package com.cydavel.animeradio.data;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.cydavel.animeradio.MyApp;
import com.garrorel.utils.FileUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class RadioList {
	/**
	 * log writes to Logcat under this tag only while inDebug is true, and it drops null messages.
	 */
	static String tag = "RadioList";
	static boolean inDebug = false;

	private static final int SONG_COUNT = 100;
	
	/**
	 * internalChannels holds the channels from the asset and customChannels those from the cache
	 * file. channels is the merged view and must be rebuilt with buildList after either one
	 * changes.
	 */
	private final ArrayList<RadioChannel> internalChannels = new ArrayList<RadioChannel>();
	private final ArrayList<RadioChannel> customChannels = new ArrayList<RadioChannel>();
	public ArrayList<SongItem> songList = new ArrayList<SongItem>();
	public ArrayList<RadioChannel> channels = new ArrayList<RadioChannel>();
	/**
	 * Built-in ids count from 0 in asset order and custom ids from 1000, so the two ranges stay
	 * apart while there are fewer than 1000 built-in channels. Custom ids are reassigned in file
	 * order on each load.
	 */
	private int lastInternalId = 0;
	private int lastCustomId = 1000;

	private static RadioList instance;

	public static RadioList getInstance() {
		if (instance == null) {
			instance = new RadioList();
		}
		return instance;
	}

	private RadioList() {
		super();
		load();
		loadSongs();
	}

	public static void log(String message) {
		if (inDebug && message != null) {
			Log.i(tag, message);
		}
	}

	private void load() {
		try {
			loadInternalList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadCustomList();
		buildList();
		loadFavorites();
		
		String r = "#EXTM3U";
		for (int i = 50; i < internalChannels.size(); i++) {
			r += "$$#EXTINF:-1, - " + internalChannels.get(i).title + "$" + internalChannels.get(i).stream;
		}
		log(r);
		
		r = "[playlist]\nnumberofentries=" + internalChannels.size();
		for (int i = 50; i < internalChannels.size(); i++) {
			r += "$File" + (i+1) + "=" + internalChannels.get(i).stream + "$Title" + (i+1) + "=" + internalChannels.get(i).title + "$Length" + (i+1) + "=-1";
		}
		log(r);
	}
	
	private void buildList() {
		// Custom channels are placed first, so index 0, the fallback for failed lookups, is a
		// custom channel whenever any exist.
		channels.clear();
		channels.addAll(customChannels);
		channels.addAll(internalChannels);
	}
	
	/**
	 * Writes custom channels, song history and favourites to three separate files. Each write
	 * catches its own errors, so one failure does not stop the others.
	 */
	public void save() {
		saveCustomChannels();
		saveSongs();
		saveFavorites();
	}
	
	/**
	 * Only channels flagged as favourite are written, each with both its id and its title, so
	 * loadFavorites can match by title and fall back to the id.
	 */
	public void saveFavorites() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "favorites");
			for (RadioChannel c : channels) {
				if (c.isFavorite) {
					serializer.startTag("", "favorite");
					serializer.attribute("", "id", String.valueOf(c.id));
					serializer.attribute("", "title", String.valueOf(c.title));
					serializer.endTag("", "favorite");
				}
			}
			serializer.endTag("", "favorites");
			serializer.endDocument();
			FileUtils.writeFile(writer.toString(), MyApp.get().getCacheDir() + "favorites.xml");
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadInternalList() throws UnsupportedEncodingException, IOException {
		String xmlData = FileUtils.readAssetTextFile(MyApp.get(), "playlist.xml");
				
		RootElement root = new RootElement("playlist");
		Element channel = root.getChild("channel");
		channel.setStartElementListener(new StartElementListener() {
			public void start(Attributes attr) {
				internalChannels.add(new RadioChannel(lastInternalId++, attr.getValue("name"), attr.getValue("stream"), attr.getValue("site"), attr.getValue("logo"), attr.getValue("type"), attr.getValue("bitrate")));
			}
		});

		try {
			// Cleared just before parsing so a repeated load does not duplicate entries. Missing
			// attributes become null fields.
			internalChannels.clear();
			Xml.parse(xmlData, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadCustomList() {
		if (!FileUtils.checkFile(MyApp.get().getCacheDir() + "playlist.xml"))
			return;
		
		try {
			String xmlData = FileUtils.readFile(MyApp.get().getCacheDir() + "playlist.xml");		
			
			RootElement root = new RootElement("playlist");
			Element channel = root.getChild("channel");
			channel.setStartElementListener(new StartElementListener() {
				public void start(Attributes attr) {
					// A file written without a type falls back to mp3 in the constructor.
					customChannels.add(new RadioChannel(lastCustomId++, attr.getValue("name"), attr.getValue("stream"), attr.getValue("type")));
				}
			});

			try {
				customChannels.clear();
				Xml.parse(xmlData, root.getContentHandler());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}		
		
	/**
	 * Applies saved favourites to channels already merged by buildList, so it must run after both
	 * channel lists are loaded. A missing file leaves every channel unfavourited.
	 */
	private void loadFavorites() {
		if (!FileUtils.checkFile(MyApp.get().getCacheDir() + "favorites.xml"))
			return;
		
		try {
			String xmlData = FileUtils.readFile(MyApp.get().getCacheDir() + "favorites.xml");		
			
			RootElement root = new RootElement("favorites");
			Element favorite = root.getChild("favorite");
			favorite.setStartElementListener(new StartElementListener() {
				public void start(Attributes attr) {
					int id = Integer.valueOf(attr.getValue("id"));
					String title = attr.getValue("title");
					
					// The title is preferred because custom ids can change between runs. For
					// example, a saved entry titled "Jazz" marks the first channel titled "jazz"
					// in any case, whatever its id.
					if (title != null) {
						setFavorite(title);
					} else if (getChannel(id) != null) {
						getChannel(id).isFavorite = true;
					}
				}
			});

			try {
				Xml.parse(xmlData, root.getContentHandler());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Marks only the first channel whose title matches ignoring case. Later channels with the same
	 * title are left unchanged.
	 */
	protected void setFavorite(String title) {
		for (RadioChannel c : channels) {
			if (c.title.equalsIgnoreCase(title)) {
				c.isFavorite = true;
				break;
			}
		}
	}

	/**
	 * Only user channels are written, as name, stream and type. Ids are not stored and are
	 * reassigned on the next load.
	 */
	private void saveCustomChannels() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "playlist");
			for (RadioChannel c : customChannels) {
				serializer.startTag("", "channel");
				serializer.attribute("", "name", c.title);
				serializer.attribute("", "stream", c.stream);
				serializer.attribute("", "type", c.type);
				serializer.endTag("", "channel");
			}
			serializer.endTag("", "playlist");
			serializer.endDocument();
			
			FileUtils.writeFile(writer.toString(), MyApp.get().getCacheDir() + "playlist.xml");
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadSongs() {
		if (!FileUtils.checkFile(MyApp.get().getCacheDir() + "songlist.xml"))
			return;
		
		try {
			String xmlData = FileUtils.readFile(MyApp.get().getCacheDir() + "songlist.xml");		
			
			RootElement root = new RootElement("songlist");
			Element song = root.getChild("song");
			song.setStartElementListener(new StartElementListener() {
				public void start(Attributes attr) {
					// A missing isFavorite reads as false, as does any value other than "true"
					// ignoring case. The saved time is read back; a missing one reads as empty.
					boolean favorite = attr.getValue("isFavorite") == null ? false : Boolean.valueOf(attr.getValue("isFavorite"));
					String time = attr.getValue("time") == null ? "" : attr.getValue("time");
					songList.add(new SongItem(attr.getValue("title"), attr.getValue("track"), time, attr.getValue("station"), favorite));
				}
			});

			try {
				songList.clear();
				Xml.parse(xmlData, root.getContentHandler());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the whole history in list order, newest first, with the favourite flag as "true" or
	 * "false" so loadSongs can read it back.
	 */
	public void saveSongs() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "songlist");
			for (SongItem s : songList) {
				serializer.startTag("", "song");
				serializer.attribute("", "title", s.title);
				serializer.attribute("", "track", s.track);
				serializer.attribute("", "station", s.station);
				serializer.attribute("", "time", s.time);
				serializer.attribute("", "isFavorite", String.valueOf(s.isFavorite));				
				serializer.endTag("", "song");
			}
			serializer.endTag("", "songlist");
			serializer.endDocument();
			
			FileUtils.writeFile(writer.toString(), MyApp.get().getCacheDir() + "songlist.xml");
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}		

	/**
	 * Only custom channels can be removed; a built-in channel passed here stays in the rebuilt
	 * list. The removal is not written to disk until save runs.
	 */
	public void removeChannel(RadioChannel channel) {
		customChannels.remove(channel);
		buildList();
	}

	/**
	 * The custom channel file is written from customChannels, so it already includes the new
	 * entry. The merged list picks the entry up in the buildList call that follows.
	 */
	public void addChannel(String title, String stream, String type) {
		customChannels.add(new RadioChannel(lastCustomId++, title, stream, type));
		save();
		buildList();
	}

	/**
	 * Linear search by id. An unknown id returns the first merged channel rather than null.
	 */
	public RadioChannel getChannel(int channelId) {
		for (RadioChannel c : channels) {
			if (c.id == channelId)
				return c;
		}
		return channels.get(0);
	}
	
	public void addSong(String title, String track, String time, String station) {
		// A blank title is ignored, and an entry whose title and track equal the newest entry's,
		// ignoring case, is skipped, so repeated metadata for one song adds one entry.
		if (title.trim().equalsIgnoreCase(""))
			return;
		if (songList.size() > 0 && title.equalsIgnoreCase(songList.get(0).title) && track.equalsIgnoreCase(songList.get(0).track))
			return;
		
		// New songs go to index 0, so the list runs newest first. For example, with 99 entries,
		// adding one makes 100, which reaches SONG_COUNT and removes the oldest entry, leaving 99.
		songList.add(0, new SongItem(title, track, time, station, false));
        if (songList.size() >= SONG_COUNT)
            songList.remove(songList.size() - 1);
	}

	/**
	 * Matches the stream URL ignoring case. As in getChannel, an unknown URL returns the first
	 * merged channel.
	 */
	public RadioChannel getChannelByUrl(String url) {
		for (RadioChannel c : channels) {
			if (c.stream.equalsIgnoreCase(url)) {
				return c;
			}
		}
		return channels.get(0);
	}

	public ArrayList<RadioChannel> getFavorites() {
		ArrayList<RadioChannel> favs = new ArrayList<RadioChannel>();
		for (RadioChannel c : channels) {
			if (c.isFavorite)
				favs.add(c);
		}
		return favs;
	}

	/**
	 * With favoriteOnly set and no favourites, the result is null.
	 */
	public RadioChannel getRandomChannel(boolean favoriteOnly, RadioChannel current) {
		RadioChannel next = null; 
		if (favoriteOnly) {
			final ArrayList<RadioChannel> list = getFavorites();
			if (list.size() > 0)
				next = list.get(new Random().nextInt(list.size()));
		} else {
			next = channels.get(new Random().nextInt(channels.size()));
		}

		// If the random pick equals the current channel, this steps to the next channel in the
		// same list. With only one candidate, this wraps back to the same channel.
		if (current == next && next != null) {
			next = getNextChannel(next, favoriteOnly); 
		}
    	return next;
	}
	
	public RadioChannel getNextChannel(RadioChannel current, boolean favoriteOnly) {
		return getNextChannel(current.id, favoriteOnly ? getFavorites() : channels);
	}

	public RadioChannel getPrevChannel(RadioChannel current, boolean favoriteOnly) {
		return getPrevChannel(current.id, favoriteOnly ? getFavorites() : channels);
	}

	/**
	 * Finds the entry with this id and returns the one after it, wrapping from last to first. For
	 * example, ids [1000, 0, 1] with current 1 gives 1000. An id not in the list returns the first
	 * entry, and an empty list returns null.
	 */
	public RadioChannel getNextChannel(int channelId, ArrayList<RadioChannel> list) {
		if (list.size() == 0)
			return null;
		
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).id == channelId) {
				return i < list.size() -1 ? list.get(i + 1) : list.get(0);
			}
		}
		return list.get(0);
	}

	/**
	 * Mirrors getNextChannel but wraps from first to last. For example, ids [1000, 0, 1] with
	 * current 1000 gives 1. An id not in the list still returns the first entry, not the last.
	 */
	public RadioChannel getPrevChannel(int channelId, ArrayList<RadioChannel> list) {
		if (list.size() == 0)
			return null;

		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).id == channelId) {
				return i > 0 ? list.get(i - 1) : list.get(list.size() - 1);
			}
		}
		return list.get(0);
	}	
}
