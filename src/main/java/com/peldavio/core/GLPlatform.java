/*
 * Holds the SDK-wide activity references and runs one-time startup. Startup turns on debug logging
 * from app metadata, starts the switcher config load, then loads the PeldaVioCore native library.
 * initialize marks itself done only after the library loads, so after a failed load a later call
 * runs every step again.
 */
package com.peldavio.core;

import android.app.Activity;

import com.peldavio.tools.GLLog;
import com.peldavio.tools.MetaDataUtils;

public class GLPlatform {
	protected static boolean mIsLoadedSO = false;
	/**
	 * Set by initialize and cleared by releaseActivity; getActivity returns it as is, so it is
	 * null before initialization.
	 */
	private static volatile Activity mActivityCached = null;
	private static Activity mActivityCur = null;
	private static boolean isInitialized = false;
	private static boolean mIsLoadingSO = false;

	public static Activity getActivity() {
		return mActivityCached;
	}

	public static Activity getActivityCur() {
		// Falls back to the cached activity when no current one has been set through
		// setActivityCur.
		return mActivityCur == null ? mActivityCached : mActivityCur;
	}

	public static boolean initialize(Activity act) {
		if (isInitialized) {
			GLLog.d("GLSDK already initialized");
			return true;
		}

		// A null activity fails without changing any state.
		if (act == null) {
			return false;
		}

		mActivityCached = act;

		// debug
		boolean debugEnable = MetaDataUtils.readFromAppLN(mActivityCached,
				"PeldaVio.Debug", false);
		GLLog.setDebugEnable(debugEnable);

		// load configurations
		GLConfigManager.init(mActivityCached);

		// load so
		if (GLPlatform.loadSO() == false) {
			GLLog.d(" so library is not loaded");
			return false;
		}

		isInitialized = true;
		return true;
	}

	private static boolean loadSO() {
		// load so library
		if (mIsLoadedSO || mIsLoadingSO) {
			// so library is loaded or loading
			GLLog.d("PeldaVioCore.so have been loaded");
			mIsLoadingSO = false;
			// Once loaded, later calls skip System.loadLibrary and report success.
			return mIsLoadedSO;
		}

		mIsLoadingSO = true;

		GLLog.d("try to load PeldaVioCore.so");
		boolean success = true;
		try {
			System.loadLibrary("PeldaVioCore");
		} catch (UnsatisfiedLinkError | Exception e) {
			success = false;
			e.printStackTrace();
		}

		if (success) {
			mIsLoadedSO = true;
		} else {
			GLLog.d("PeldaVioCore.so loading failed.");
		}

		mIsLoadingSO = false;
		return mIsLoadedSO;
	}

	/**
	 * Clears both references, so getActivity and getActivityCur return null until setActivityCur
	 * supplies a new current activity.
	 */
	public static void releaseActivity() {
		if (mActivityCached != null) {
			mActivityCached = null;
		}

		if (mActivityCur != null) {
			mActivityCur = null;
		}
	}

	public static void setActivityCur(Activity aCurACT) {
		mActivityCur = aCurACT;
	}
}
