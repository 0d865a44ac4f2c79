package com.ralterex.android.sdk.self.config;

/**
 * Where the SDK talks to, and how clicks behave. The ad server's base address is the system
 * property ralterex.server (default http://localhost:8080, the stub server in stubs/);
 * ralterex.browserMode=true opens download clicks in the system browser.
 */
public final class AppConfig {

	private AppConfig() {
	}

	/** Download clicks open in the system browser instead of downloading. */
	public static boolean isBrowserMode() {
		// True only when the property is set to "true", ignoring case; an absent property or any
		// other text means false.
		return Boolean.getBoolean("ralterex.browserMode");
	}

	public static final class ConfigProvider {

		private ConfigProvider() {
		}

		private static String base() {
			return System.getProperty("ralterex.server", "http://localhost:8080");
		}

		/** Ad requests of all four formats. */
		public static String getServerUrl() {
			return base() + "/ad";
		}

		/** Ad event reports. */
		public static String getEventReportUrl() {
			return base() + "/event";
		}
	}
}
