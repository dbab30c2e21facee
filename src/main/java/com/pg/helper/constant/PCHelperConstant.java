/*
 * Settings are loaded once, when the class is initialized, and are never reloaded; only the
 * system-property lookup is read anew on each call.
 */
package com.pg.helper.constant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Status names and the settings of this component, read from backend.properties on the class path;
 * a JVM system property of the same name overrides a setting.
 */
public final class PCHelperConstant {

	public static final String SETTINGS_FILE = "backend.properties";

	private static final Properties SETTINGS = new Properties();

	static {
		try (InputStream in = PCHelperConstant.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
			// A missing file leaves the settings empty, so every getSetting returns "" unless a
			// system property is set.
			if (in != null) {
				SETTINGS.load(in);
			}
		} catch (IOException e) {
			// A read failure fails class initialization, so every later use of the class throws.
			throw new IllegalStateException("cannot read " + SETTINGS_FILE, e);
		}
	}

	public enum BACKUP_STATUS {
		QUEUED, SCANNING, ABORTED
	}

	public enum REVISION_STATUS {
		DELETED
	}

	private PCHelperConstant() {
	}

	public static String getSetting(String name) {
		// Values are trimmed, so -Dthread.limit=" 8 " yields "8".
		return System.getProperty(name, SETTINGS.getProperty(name, "")).trim();
	}

	public static String getComponentName() {
		return getSetting("component.name");
	}

	public static String getGraphAppName() {
		return getSetting("graph.app.name");
	}

	public static long getPGOverloadLimit() {
		// Parsed on every call; an unset limit yields "", which throws NumberFormatException.
		return Long.parseLong(getSetting("overload.limit"));
	}

	public static long getThreadLimit() {
		return Long.parseLong(getSetting("thread.limit"));
	}
}
