/*
 * A closed set of failure reasons: the constructor is private, so the constants are the only
 * instances and can be compared by identity.
 */
package com.ralterex.android.sdk.self.entity;

/**
 * Why an ad failed. Codes above 100 are found on this side alone (no request could be built or
 * sent) and are never reported to the event server.
 */
public final class Failed {

	/**
	 * Codes 0 to 8 run consecutively from the show timeout to the display limit; the two local
	 * codes follow at 101 and 102.
	 */
	public static final Failed FAILED_SHOW_OUTTIME = new Failed(0, "ad show timed out");
	public static final Failed FAILED_SHOW_UNPARSING = new Failed(1, "ad data could not be parsed");
	public static final Failed FAILED_REQUEST_NO_FILL = new Failed(2, "no ad fill");
	public static final Failed FAILED_VIDEODOWNLOAD_FAILED = new Failed(3, "video download failed");
	public static final Failed FAILED_REQUEST_DECRYPTION = new Failed(4, "request could not be decrypted");
	public static final Failed FAILED_REQUEST_PARAMETER_MALFORMED = new Failed(5, "request parameters malformed");
	public static final Failed FAILED_REQUEST_PARAMETER_ERROR = new Failed(6, "request parameters wrong");
	public static final Failed FAILED_REQUEST_SYSTEM = new Failed(7, "ad server error");
	public static final Failed FAILED_REQUEST_DISPLAY_EXCESS = new Failed(8, "display limit reached");
	public static final Failed FAILED_REQUEST_PARAMS_ERROR = new Failed(101, "request parameters could not be built");
	public static final Failed FAILED_REQUEST_OUTTIME = new Failed(102, "ad request failed or timed out");

	/**
	 * Codes are unique among the constants, so a code alone identifies a reason.
	 */
	private final int code;
	private final String msg;

	private Failed(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	/**
	 * The readable text of the reason, fixed per constant.
	 */
	public String getMsg() {
		return msg;
	}
}
