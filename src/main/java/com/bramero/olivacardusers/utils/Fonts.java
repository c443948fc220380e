/*
 * Loads the app's typefaces from assets and keeps them both in a shared LruCache keyed by name and
 * in static fields read by the getters. Each getInstance(Context) call stores the context and
 * reruns initializeFonts, which resolves seven names through getTypeFace. Because of the cache,
 * repeated calls reuse typefaces already loaded instead of reading assets again.
 */
package com.bramero.olivacardusers.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;

import java.lang.ref.WeakReference;

public class Fonts {

	private static WeakReference<Activity> activityWeakReference;
	private static Context mContext;
	private static Fonts INSTANCE = null;
	private static Typeface mTypeface;
	private static Typeface ptSans;
	private static Typeface openSans;
	private static Typeface openSansLight;
	private static Typeface quickSand;
	private static Typeface quickSandRegular;
	private static Typeface quickSandBold;

	private static Typeface fontAwesome;
	/**
	 * Holds up to 12 entries, more than the seven names initializeFonts loads, so none of them are
	 * evicted.
	 */
	private static LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(
			12);

	/**
	 * The context is stored and the fonts resolved before the singleton check, so the latest
	 * context loads any font not yet cached.
	 */
	public static synchronized Fonts getInstance(Context context) {
		mContext = context;
		initializeFonts();

		if (INSTANCE == null) {
			INSTANCE = new Fonts();
		}
		return INSTANCE;

	}

	public static synchronized Fonts getInstance() {
		return INSTANCE;
	}

	private static void initializeFonts() {
		ptSans = getTypeFace("ptsans");
		openSans = getTypeFace("opensans");
		quickSand = getTypeFace("quicksand");
		quickSandRegular = getTypeFace("quicksandRegular");
		quickSandBold= getTypeFace("quicksandBold");
		openSansLight = getTypeFace("opensanslight");
		fontAwesome = getTypeFace("fontawesome");

	}

	/**
	 * Returns the cached typeface when present. Otherwise it maps the name to its asset file,
	 * loads it with the stored context and caches the result under that name. Names must match
	 * exactly, including case, and mContext must already be set through getInstance(Context).
	 */
	public static Typeface getTypeFace(String typefaceName) {
		mTypeface = sTypefaceCache.get(typefaceName);

		if (mTypeface == null) {

			if (typefaceName.equals("ptsans")) {

				mTypeface = Typeface.createFromAsset(mContext.getAssets(),
						"fonts/PT_Sans-Web-Regular.ttf");
			} else if (typefaceName.equals("opensanslight")) {

				mTypeface = Typeface.createFromAsset(mContext.getAssets(),
						"fonts/OpenSans-Light.ttf");

			} else if (typefaceName.equals("opensans")) {

				mTypeface = Typeface.createFromAsset(mContext.getAssets(),
						"fonts/OpenSans-Regular.ttf");

			} else if (typefaceName.equals("quicksand")){
				mTypeface = Typeface.createFromAsset(mContext.getAssets(),
						"fonts/Quicksand-Light.ttf");
			}
			else if (typefaceName.equals("quicksandRegular")){
				mTypeface = Typeface.createFromAsset(mContext.getAssets(),
						"fonts/Quicksand-Regular.ttf");
			}
			else if (typefaceName.equals("quicksandBold")){
				mTypeface = Typeface.createFromAsset(mContext.getAssets(),
						"fonts/Quicksand-Bold.ttf");
			}
				else if (typefaceName.equals("fontawesome")){

				mTypeface = Typeface.createFromAsset(mContext.getAssets(),
						"fonts/fontawesome-webfont.ttf");

			} else {
				mTypeface = null;
			}

			sTypefaceCache.put(typefaceName, mTypeface);

		}

		return mTypeface;
	}

	public Typeface getPtSans() {
		return ptSans;
	}

	public Typeface getOpenSans() {
		return openSans;
	}

	public Typeface getOpenSansLight() {
		return openSansLight;
	}

	public Typeface getQuickSand() {
		return quickSand;
	}

	public Typeface getQuickSandRegular() {
		return quickSandRegular;
	}

	
	public Typeface getFontAwesome() {
		return fontAwesome;
	}
	
	public Typeface getQuickSandBold() {
		return quickSandBold;
	}
}
