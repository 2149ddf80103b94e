/*
 * Loads app settings once from the bundled asset app_setup.xml into a single shared instance, and
 * defines preference key names and store link constants. Each child element of the app root
 * (billing, crittercism, paths, files, config) has a start listener that copies its attributes
 * into public fields during one SAX parse. Other code reads the fields through get(). The instance
 * is created lazily, at the latest while the class initializes RECORDING_DIR. The application
 * instance must already exist by then, because several constants call MyApp.get() while the class
 * loads.
 */
package com.cydavel.animeradio;

import android.os.Environment;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.garrorel.utils.FileUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;

public class AppSetup {

	public static final int   LIB_VERSION  = 2;

    public static final String PREFS_NAME = "AnimeRadio";
    public static final String PREFS_GENDER = "gender";
    public static final String PREFS_AGE = "age";
    
    public static final String PREF_PROXY_SERVER = "proxy_server";
    public static final String PREF_USE_DEFAULT_PLAYER = "use_default_player";
	public static final String PREF_USE_PROXY = "use_proxy";
	public static final String PREF_EQ_ENABLED = "eq_enabled";
	public static final String PREF_EQ_PARAM = "eq_param_";
	public static final String PREF_STOP_WHEN_UNPLUGGED = "stopIfUnplugged";
	public static final String PREF_AUTOSTART = "autostart";
	public static final String PREF_CONNECTIONS_ATTEMPS = "reconnect_attemps";

	/**
	 * Static initializers run in textual order, so this null assignment runs before RECORDING_DIR
	 * calls get(). If it came after that line, it would wipe the instance that had just been built
	 * and loaded.
	 */
	private static AppSetup instance = null;

	public static final int UPDATE_INTERVAL = 86400000; // 1 day
	public static final String MORE_APPS_URL = "market://search?q=pub:Sample+Studio";
    /**
     * These constants call MyApp.get() while the class initializes, so touching AppSetup before
     * the application object is constructed would throw a NullPointerException.
     */
    public static final String APP_URL = "market://details?id="+ MyApp.get().getPackageName();
    public static final String AMAZON_APP_URL = "http://www.amazon.com/gp/mas/dl/android?p="+ MyApp.get().getPackageName();
    public static final String MORE_APPS_AMAZON_URL = "http://www.amazon.com/gp/mas/dl/android?p="+ MyApp.get().getPackageName()+"&showAll=1";
    public static final String APP_FULL_URL = "https://play.google.com/store/apps/details?id="+ MyApp.get().getPackageName();
    
  /**
   * Calling get() here forces the XML load during class initialization. If the paths element or
   * its records attribute is missing, recordDir is null and string concatenation puts the text
   * "null" into the path.
   */
  public static final String	RECORDING_DIR=Environment.getExternalStorageDirectory()+"/"+get().recordDir+"/";
	
	/*
	 * Setup from XML
	 */
	public String billingPublicKey;
    public String crittercismId;
    public String recordDir;
    public String vkUrl=null;
    public String facebookUrl=null;
    public String promoUrl=null;
    
    public String playlistUrl;
    public String versionUrl;
    
    public boolean enableAds=true;
    public boolean enableIap=true;

	/**
	 * Synchronized so that concurrent first callers share one instance and load the XML only once.
	 */
	static public synchronized AppSetup get() {
		if (instance == null) {
			instance = new AppSetup();
		}
		return instance;
	}

	/**
	 * If reading the asset fails, the exception is only printed, and every field keeps its
	 * default: null strings, and true for both flags.
	 */
	private AppSetup() {
		try {
			load();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void load() throws UnsupportedEncodingException, IOException {
		String setupData = FileUtils.readAssetTextFile(MyApp.get(),"app_setup.xml");
		RootElement root = new RootElement("app");
		root.getChild("billing").setStartElementListener(new StartElementListener() {
				public void start(Attributes attr) {
					billingPublicKey = attr.getValue("key");
				}
			});
		root.getChild("crittercism").setStartElementListener(new StartElementListener() {
				public void start(Attributes attr) {
					crittercismId = attr.getValue("id");
				}
			});

		root.getChild("paths").setStartElementListener(new StartElementListener() {
				public void start(Attributes attr) {
					recordDir = attr.getValue("records");
					vkUrl = attr.getValue("vkUrl");
					facebookUrl = attr.getValue("facebookUrl");
					promoUrl = attr.getValue("promoUrl");
					
				}
			});

		root.getChild("files").setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				playlistUrl = attributes.getValue("playlist");
				versionUrl = attributes.getValue("version");
			}
		});
		root.getChild("config").setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Boolean.valueOf returns true only for a case-insensitive "true"; a missing
				// attribute gives null and so false. If the config element is present without
				// enableAds, ads are therefore turned off. If the element is absent, the listener
				// never runs and the defaults of true remain.
				enableAds=Boolean.valueOf(attributes.getValue("enableAds"));
				enableIap=Boolean.valueOf(attributes.getValue("enableIap"));
			}
		});
		// Parse errors are only printed, so fields set by listeners that ran before the error keep
		// their values and the rest keep their defaults.
		try {
			Xml.parse(setupData, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
