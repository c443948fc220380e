package com.bramero.olivacardusers.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bramero.olivacardusers.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Small stateless helpers shared by the screens.
 */
public class Utils {

	/**
	 * Categories in the order of the resource arrays below.
	 */
	private static final List<String> CATEGORIES = Arrays.asList(Constants.CAT_EAT, Constants.CAT_GROCERY,
			Constants.CAT_CLOTHING, Constants.CAT_SPORT, Constants.CAT_HOME, Constants.CAT_LEISURE,
			Constants.CAT_HEALTH, Constants.CAT_OFFICE, Constants.CAT_COMMUNITY, Constants.CAT_ANIMAL,
			Constants.CAT_OTHER);

	/**
	 * This array and the three below must each have as many entries as CATEGORIES, in the same
	 * order. A new category has to be added at the same place in all of them.
	 */
	private static final int[] ROUND_IMAGES = {R.drawable.cat_eatery, R.drawable.cat_grocery,
			R.drawable.cat_clothing, R.drawable.cat_sport, R.drawable.cat_home_appliance,
			R.drawable.cat_leisure_culture, R.drawable.cat_beauty_health, R.drawable.cat_office_supply,
			R.drawable.cat_community, R.drawable.cat_animal, R.drawable.cat_other};

	private static final int[] MARKERS = {R.drawable.marker_eatery, R.drawable.marker_grocery,
			R.drawable.marker_clothing, R.drawable.marker_sport, R.drawable.marker_home_appliance,
			R.drawable.marker_leisure_culture, R.drawable.marker_beauty_health, R.drawable.marker_office_supply,
			R.drawable.marker_community, R.drawable.marker_animal, R.drawable.marker_other};

	private static final int[] MARKERS_SELECTED = {R.drawable.marker_eatery_selected,
			R.drawable.marker_grocery_selected, R.drawable.marker_clothing_selected,
			R.drawable.marker_sport_selected, R.drawable.marker_home_appliance_selected,
			R.drawable.marker_leisure_culture_selected, R.drawable.marker_beauty_health_selected,
			R.drawable.marker_office_supply_selected, R.drawable.marker_community_selected,
			R.drawable.marker_animal_selected, R.drawable.marker_other_selected};

	private static final int[] COLORS = {R.color.cat_eatery, R.color.cat_grocery, R.color.cat_clothing,
			R.color.cat_sport, R.color.cat_home_appliance, R.color.cat_leisure_culture,
			R.color.cat_beauty_health, R.color.cat_office_supply, R.color.cat_community, R.color.cat_animal,
			R.color.cat_other};

	public static boolean isNullorEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/**
	 * Whole community points, rounded down: 12.7 gives 12.
	 */
	public static int getintPoints(double points) {
		// Math.floor rounds negatives down too: -0.5 gives -1.
		return (int) Math.floor(points);
	}

	/**
	 * Progress from 0 to 100 towards the next whole point: 12.7 gives 70.
	 */
	public static int getpercentagePoints(double points) {
		// The fraction is taken from the floor. So 12.999 gives 100, not 99, and -0.3 gives 70.
		return (int) Math.round((points - Math.floor(points)) * 100);
	}

	/**
	 * The drawable (or, for TYPE_COLOR, the colour resource) of a merchant category. Merchants in
	 * community mode get the community art; an unknown category gets the "other" one.
	 */
	public static int getIconResourceFromCategory(String category, int type, String mode) {
		// Community mode wins over any category the merchant has.
		if (Constants.MERCHANT_COMMUNITY.equals(mode)) {
			category = Constants.CAT_COMMUNITY;
		}
		int index = CATEGORIES.indexOf(category);
		// An unknown category gets the "other" art instead of an index of -1.
		if (index < 0) {
			index = CATEGORIES.indexOf(Constants.CAT_OTHER);
		}
		// Any other type, including unknown values, gives the round image.
		switch (type) {
			case Constants.TYPE_MARKER:
				return MARKERS[index];
			case Constants.TYPE_MARKER_SELECTED:
				return MARKERS_SELECTED[index];
			case Constants.TYPE_COLOR:
				return COLORS[index];
			default:
				return ROUND_IMAGES[index];
		}
	}

	/**
	 * Epoch milliseconds as a short date; null, empty or "null" give an empty text.
	 */
	public static String prettyPrintDate(String epochMillis) {
		if (isNullorEmpty(epochMillis) || epochMillis.equals("null")) {
			return Constants.EMPTY_STRING;
		}
		// Long.parseLong throws NumberFormatException on text that is not a whole number. A new
		// SimpleDateFormat per call avoids sharing one across threads, since the class is not
		// thread-safe. The pattern is fixed; the locale only affects how digits are shown.
		return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(Long.parseLong(epochMillis)));
	}

	/**
	 * Gives a ListView inside a ScrollView the height of all its rows.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		// Before the list is laid out its width is unknown, and rows are measured at their natural width.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
				listView.getWidth() > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each measure.
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// n rows have n - 1 dividers. Three rows of 40 px with 1 px dividers give 122, and an
		// empty list gives 0.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	public static boolean deviceHasPhone(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * An OlivaCard card id is made of letters and digits only, so links and other codes are refused.
	 */
	public static boolean checkCard(String data) {
		// The + refuses the empty text, and only ASCII letters and digits pass.
		return data != null && data.matches("[A-Za-z0-9]+");
	}

	/**
	 * The QR code of the text as a bitmap, 250dp wide; null if the text can't be encoded.
	 */
	public static Bitmap generateQR(Context context, String text) {
		// At density 2 the side is 500 px.
		int size = (int) (250 * context.getResources().getDisplayMetrics().density);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					// BitMatrix.get takes the column first. The pixel array is row after row.
					pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}
}
