package com.bramero.olivacardusers.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes the app's images in its private folder: the profile picture and the card's QR
 * code, saved once per card id under Constants.QR_FILEPATH.
 */
public class ImageUtils {

	private static final String PROFILE_NAME = "profile.jpg";
	private static Context context;
	private static ImageUtils INSTANCE = null;

	/**
	 * Every call replaces the stored context with the application context of the latest caller.
	 * The static methods need getInstance to have run at least once, or context is null.
	 */
	public static synchronized ImageUtils getInstance(Context currentContext) {
		context = currentContext.getApplicationContext();
		if (INSTANCE == null) {
			INSTANCE = new ImageUtils();
		}
		return INSTANCE;
	}

	private static File getImageFile(String name) {
		// The profile picture and the QR codes share the folder named by QR_FILEPATH.
		return new File(context.getDir(Constants.QR_FILEPATH, Context.MODE_PRIVATE), name);
	}

	public static boolean profilePictureExists() {
		return getImageFile(PROFILE_NAME).exists();
	}

	public static Bitmap loadProfileImage() {
		return BitmapFactory.decodeFile(getImageFile(PROFILE_NAME).getPath());
	}

	/**
	 * Null when no QR was saved for this card id.
	 */
	public Bitmap loadQRImage(String cardId) {
		// For card AB12 the file name is "AB12_" followed by QR_NAME.
		File file = getImageFile(cardId + "_" + Constants.QR_NAME);
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public void saveQRImage(Bitmap bitmap, String cardId) {
		try (FileOutputStream out = new FileOutputStream(getImageFile(cardId + "_" + Constants.QR_NAME))) {
			// JPEG at quality 100. On an IOException the error is only printed, and the file may
			// be partial or missing.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
