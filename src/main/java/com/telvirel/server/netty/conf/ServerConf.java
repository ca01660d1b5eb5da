/*
 * Loads the server settings once, in the class's static initializer, and publishes them through
 * public static fields. The properties file comes from base.dir/conf when that system property is
 * set, otherwise from the classpath. Each directory listed under the web key, and each
 * subdirectory of the web root, becomes a URL prefix mapped to its absolute path, plus two
 * index-page mappings. logConfigure is separate and must be called explicitly; it finds a log4j
 * properties file by the same lookup order.
 */
package com.telvirel.server.netty.conf;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConf {
	private static final Logger log = LoggerFactory.getLogger(ServerConf.class);

	private static final String KEY_SERVER_PORT = "server.port";
	private static final String KEY_WEB = "web";
	private static final String KEY_WEB_ROOT = "web.root";

	private static final String KEY_BOOTSTRAP_BASE_PACKAGES = "bootstrap.base.packages";
	private static final String KEY_BOOTSTRAP_WEBSOCKET_SUPPORT = "bootstrap.websocket.support";
	private static final String KEY_BOOTSTRAP_WEBSOCKET_PREFIX = "bootstrap.websocket.prefix";

	/**
	 * When this is null, every file lookup below falls back to classpath resources.
	 */
	public static String BASE_DIR;
	public static int SERVER_PORT;
	/**
	 * Keys are "/" plus the directory's own name. A later directory with the same name replaces an
	 * earlier one, so web-root entries override web-list entries.
	 */
	public static Map<String, String> WEB_APPS = new HashMap<>();
	/**
	 * For example, a directory named admin maps both "/admin/" and "/admin" to
	 * "/admin/index.html".
	 */
	public static Map<String, String> WEB_INDEX_MAPPING = new HashMap<>();

	//bootstrap
	public static String[] BOOTSTRAP_BASE_PACKAGES = new String[0];
	public static boolean BOOTSTRAP_WEBSOCKET_SUPPORT = false;
	public static String BOOTSTRAP_WEBSOCKET_PREFIX = "/websocket";

	/**
	 * Stays empty when no configuration file is found, so the server.port lookup then yields null.
	 */
	private static Properties properties = new Properties();

	static {
		// Any exception here fails the class initialization, so a missing or non-numeric
		// server.port stops the start instead of binding a random port.
		try {
			BASE_DIR = System.getProperty("base.dir");
			loadServerConf();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static void loadServerConf() throws Exception {
		String conf = null;
		if (BASE_DIR != null) {
			conf = BASE_DIR + "/conf/server.conf";
		} else {
			// /conf/server.conf is tried before /server.conf.
			URL url = ServerConf.class.getResource("/conf/server.conf");
			if (url == null) {
				url = ServerConf.class.getResource("/server.conf");
			}
			if (url != null) {
				// For a resource inside a jar, the path is not a real file, so the exists check
				// below skips it and the properties stay empty.
				conf = url.getPath();
			}
		}
		if (conf != null) {
			File confFile = new File(conf);
			if (confFile.exists() && confFile.isFile()) {
				try (FileInputStream in = new FileInputStream(confFile)) {
					properties.load(in);
				}
			}
		}

		SERVER_PORT = Integer.parseInt(properties.getProperty(KEY_SERVER_PORT));
		String confWebs = properties.getProperty(KEY_WEB);
		if (StringUtils.isNotBlank(confWebs)) {
			// Entries are not trimmed, so "a, b" looks for a directory named " b". Entries that
			// are not existing directories are skipped without a message.
			for (String confWeb : confWebs.split(",")) {
				File webDir = new File(confWeb);
				if (webDir.exists() && webDir.isDirectory()) {
					WEB_APPS.put("/" + webDir.getName(), webDir.getAbsolutePath());
					WEB_INDEX_MAPPING.put("/" + webDir.getName() + "/", "/" + webDir.getName() + "/index.html");
					WEB_INDEX_MAPPING.put("/" + webDir.getName(), "/" + webDir.getName() + "/index.html");
				}
			}
		}

		String webRoot = properties.getProperty(KEY_WEB_ROOT);
		if (StringUtils.isBlank(webRoot)) {
			if (BASE_DIR != null) {
				webRoot = BASE_DIR + "/webroot";
			} else {
				URL url = ServerConf.class.getResource("/webroot");
				if (url != null) {
					webRoot = url.getPath();
				}
			}
		}
		if (StringUtils.isNotBlank(webRoot)) {
			File webParent = new File(webRoot);
			if (webParent.exists() && webParent.isDirectory()) {
				// Only immediate subdirectories become apps and plain files are ignored; listFiles
				// returns null on an I/O error.
				File[] files = webParent.listFiles();
				if (files != null) {
					for (File webDir : files) {
						if (webDir.isDirectory()) {
							WEB_APPS.put("/" + webDir.getName(), webDir.getAbsolutePath());
							WEB_INDEX_MAPPING.put("/" + webDir.getName() + "/", "/" + webDir.getName() + "/index.html");
							WEB_INDEX_MAPPING.put("/" + webDir.getName(), "/" + webDir.getName() + "/index.html");
						}
					}
				}
			}
		}

		// getString returns null when the key is absent, so the empty default array is kept. Split
		// items are not trimmed.
		String basePackages = getString(KEY_BOOTSTRAP_BASE_PACKAGES);
		if (StringUtils.isNotBlank(basePackages)) {
			BOOTSTRAP_BASE_PACKAGES = basePackages.split(",");
		}

		// Null means the key is absent, which keeps the default of false.
		Boolean websocketSupport = getBoolean(KEY_BOOTSTRAP_WEBSOCKET_SUPPORT);
		if (websocketSupport != null) {
			BOOTSTRAP_WEBSOCKET_SUPPORT = websocketSupport;
		}
		String websocketPrefix = getString(KEY_BOOTSTRAP_WEBSOCKET_PREFIX);
		if (StringUtils.isNotBlank(websocketPrefix)) {
			BOOTSTRAP_WEBSOCKET_PREFIX = websocketPrefix;
		}

		for (Map.Entry entry : properties.entrySet()) {
			System.out.println(entry.getKey() + ":" + entry.getValue());
		}
	}

	/**
	 * Does nothing when no file is found, leaving log4j with whatever configuration it already
	 * had.
	 */
	public static void logConfigure() {
		String conf = null;
		if (BASE_DIR != null) {
			conf = BASE_DIR + "/conf/log4j.properties";
		} else {
			URL url = ServerConf.class.getResource("/conf/log4j.properties");
			if (url == null) {
				url = ServerConf.class.getResource("/log4j.properties");
			}
			if (url != null) {
				conf = url.getPath();
			}
		}
		if (conf != null) {
			File confFile = new File(conf);
			if (confFile.exists() && confFile.isFile()) {
				PropertyConfigurator.configure(conf);
			}
		}
	}

	/**
	 * Returns null only when the key is absent; a key with an empty value yields "".
	 */
	public static String getString(String key) {
		String value = null;
		if (properties.containsKey(key)) {
			value = properties.getProperty(key);
		}
		return value;
	}

	/**
	 * Three-valued: null when the key is absent, true for "true" in any case or for "1" after
	 * trimming, and false for anything else, e.g. "yes" or "0".
	 */
	public static Boolean getBoolean(String key) {
		Boolean value = null;
		if (properties.containsKey(key)) {
			String temp = properties.getProperty(key).trim();
			if (StringUtils.equalsIgnoreCase("true", temp) || StringUtils.equals("1", temp)) {
				value = true;
			} else {
				value = false;
			}
		}
		return value;
	}
}
