package com.Melsaza.music.miiiido;

/**
 * Status of Audio521004_PlaylistManager, stored by name in its SharedPreferences.
 */
enum PlaylistStatus {
	/**
	 * Stored by name, so renaming a constant stops saved statuses from being read back.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
