/*
 * Collects per-scan statistics in static fields, so one set is shared by the whole process. reset
 * puts them back to start values, the increment and set methods update them during a scan, and
 * toMap snapshots them as strings under fixed keys. focusLockFrame is reset to -1 but is not part
 * of the map.
 */
package io.card.payment;

import java.util.HashMap;
import java.util.Map;

final class ScanStats {
	private static int numFrames;
	private static int numManualRefocusings;
	private static int focusLockFrame;
	private static int numUnfocusedFrames;
	private static int captureMs;
	private static int preconnected;
	private static float focusScore;

	private ScanStats() {
	}

	/**
	 * Values carry over between scans until this runs; -1 marks capture time and focus lock frame
	 * as not yet recorded.
	 */
	public static void reset() {
		numFrames = 0;
		numManualRefocusings = 0;
		focusLockFrame = -1;
		numUnfocusedFrames = 0;
		captureMs = -1;
		preconnected = 0;
		focusScore = 0;
	}

	public static void setFocusScore(float focusScore) {
		ScanStats.focusScore = focusScore;
	}

	public static void setCaptureMs(int captureMs) {
		ScanStats.captureMs = captureMs;
	}

	public static void incrementFrames() {
		numFrames++;
	}

	public static void incrementManualRefocusings() {
		numManualRefocusings++;
	}

	public static void incrementUnfocusedFrames() {
		numUnfocusedFrames++;
	}

	/**
	 * The focus score is formatted to four decimals in the default locale, e.g. 0.12345 becomes
	 * "0.1235"; capture_ms reads "-1" if it was not set after the last reset.
	 */
	public static Map toMap() {
		final Map out = new HashMap();
		out.put("num_frames", String.valueOf(numFrames));
		out.put("num_manual_refocusings", String.valueOf(numManualRefocusings));
		out.put("num_unfocused_frames", String.valueOf(numUnfocusedFrames));
		out.put("focus_score", String.format("%.4f", focusScore));
		out.put("capture_ms", String.valueOf(captureMs));
		out.put("preconnected", String.valueOf(preconnected));
		return out;
	}
}
