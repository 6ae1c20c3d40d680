package com.sysazo.dangdutremix;

/**
 * Status of a playlist manager's load, expand or save, kept in its preferences under STATUS.
 */
public enum PlaylistStatus {
	/**
	 * The values fall into groups for loading, expanding and saving.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
} // PlaylistStatus
