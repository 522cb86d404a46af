/*
 * Static helpers for image loading, pixel conversion, a faded bitmap strip, phone numbers, network
 * state, a forced-update dialog and input length checks. Image bytes pass from a URI through
 * getInputStreamByURI into a downsampled decode, an EXIF-based rotation and JPEG compression. For
 * phone numbers, a SIM number is first matched to a country by its call code and then cut down to
 * its local part. Several methods read shared app state through AQContext and Prefs.
 */
package com.quarovel.adviqo.adviqo_android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;
import com.quarovel.adviqo.adviqo_android.logging.Logg;
import com.quarovel.adviqo.adviqo_android.model.Country;
import com.quarovel.adviqo.adviqo_android.ui.register.PhoneCountry;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * Pixel bound for the larger side; since sampling only halves, a sampled side lands between
	 * about half of this value and this value.
	 */
	private static final double IMAGE_MAX_SIZE = 2048.0;

	/**
	 * Names the file from the current time down to milliseconds inside the public pictures
	 * directory; only the File object is built, nothing is created on disk here.
	 */
	public static File createImageFile(Context context) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
		String imageFileName = "jpg_" + timeStamp + "_";
		File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				imageFileName + ".jpg");
		return image;
	}

	/**
	 * A failed decode yields an empty array, not an exception; IOExceptions while reading EXIF
	 * still propagate.
	 */
	public static byte[] getCompressedImageFromUri(Context context, Uri mmsUri, int quality) throws IOException {

		Bitmap bm = getBitmapReducedSize(context, mmsUri);
		// getBitmapReducedSize turns every error into null, so this is the only sign of an
		// unreadable or missing image.
		if (bm == null) {
			return new byte[]{};
		}

		// EXIF is read through the same resolver as the bitmap, so content URIs find the orientation
		// too; systems before API 24 have no stream reader and read the URI path.
		ExifInterface originalImageExif;
		if (Build.VERSION.SDK_INT >= 24) {
			InputStream exifStream = getInputStreamByURI(context, mmsUri);
			try {
				originalImageExif = new ExifInterface(exifStream);
			} finally {
				exifStream.close();
			}
		} else {
			originalImageExif = new ExifInterface(mmsUri.getPath());
		}

		bm = ExifUtils.considerOrientatiton(bm, originalImageExif);

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, quality, buffer);
		buffer.flush();
		// Recycled only after compress has encoded the pixels into the buffer.
		bm.recycle();
		return buffer.toByteArray();
	}

	/**
	 * Content and file URIs go through the content resolver; any other string is opened as a plain
	 * file system path.
	 */
	private static InputStream getInputStreamByURI(Context context, Uri imageUri) throws IOException {
		InputStream inputStream;
		if (imageUri.toString().startsWith("content:") || imageUri.toString().startsWith("file:")) {
			inputStream = context.getContentResolver().openInputStream(imageUri);
		} else {
			inputStream = new FileInputStream(imageUri.toString());
		}
		return inputStream;
	}

	/**
	 * The first pass reads only the dimensions, so a large image is never fully loaded; any
	 * exception, including an unopenable URI, returns null.
	 */
	private static Bitmap getBitmapReducedSize(Context context, Uri imageUri) throws IOException {
		InputStream inputStream = getInputStreamByURI(context, imageUri);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
			// The bounds pass consumed the stream, so it is reopened before the real decode.
			inputStream = getInputStreamByURI(context, imageUri);
			// power-of-two sample size so that the larger side fits into IMAGE_MAX_SIZE
			int scale = 1;
			// Example: 5000x3000 gives 2048/5000 = 0.4096, log base 0.5 of that is about 1.29,
			// ceiling 2, scale 4, so the decode is 1250x750. Both sides up to 2048 keep scale 1.
			if (options.outHeight > IMAGE_MAX_SIZE || options.outWidth > IMAGE_MAX_SIZE) {
				scale = (int) Math.pow(2, (int) Math.ceil(Math.log(IMAGE_MAX_SIZE / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
			}

			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = scale;
			Bitmap selectedBitmap = BitmapFactory.decodeStream(inputStream, null, options2);
			inputStream.close();

			return selectedBitmap;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Reads the whole source into memory in 16 KB chunks; the stream is closed even when a read
	 * fails, and an empty source gives an empty array.
	 */
	public static byte[] getBytesFromUri(Context context, String uri) throws IOException {
		InputStream iStream;
		if (uri.startsWith("content:") || uri.startsWith("file:")) {
			iStream = context.getContentResolver().openInputStream(Uri.parse(uri));

		} else {
			iStream = new FileInputStream(uri);

		}
		BufferedInputStream bais = new BufferedInputStream(iStream);
		ByteArrayOutputStream buff = new ByteArrayOutputStream();

		byte[] byteBuff = new byte[16384];
		int bytesRead = 0;
		// Read data in and write it out.
		try {
			while ((bytesRead = bais.read(byteBuff, 0, byteBuff.length)) != -1) {
				buff.write(byteBuff, 0, bytesRead);
			}
		} finally {
			bais.close();
		}
		buff.flush();
		return buff.toByteArray();
    }

	/**
	 * Adding 0.5 before Math.round raises exact results: 48 dp at density 2.0 gives 96.5, rounded
	 * to 97.
	 */
	public static int dpToPx(int dp) {
		DisplayMetrics displayMetrics = AQContext.getContext().getResources().getDisplayMetrics();
		int px = (int) Math.round(dp * (displayMetrics.density) + 0.5);
		return px;
	}

	/**
	 * Copies one row at a time into a strip cropHeight tall, with alpha rising by a fixed step
	 * from startAlpha and capped at 255. With fromTop the copy starts at the strip's bottom row
	 * and walks upward, so the top ends most opaque; otherwise it starts at row 0 and walks
	 * downward.
	 */
	public static BitmapDrawable getTransparentBitmap(Bitmap bmp, int cropHeight, int startOffset, boolean fromTop, float posFullAlpha, int startAlpha) {
		Bitmap faderPic = Bitmap.createBitmap(bmp.getWidth(), cropHeight, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();

		Canvas canvas = new Canvas(faderPic);
		paint.setAlpha(startAlpha);
		Rect src, dest;

		int fromTopMultiplyer = 1;
		int startPosSrc = cropHeight + startOffset;
		int startPosDst = cropHeight;
		if (!fromTop) {
			fromTopMultiplyer = -1;
			startPosSrc = bmp.getHeight() - cropHeight + startOffset;
			startPosDst = 1;
		}

		src = new Rect(0, startPosSrc - 1, bmp.getWidth(), startPosSrc);
		dest = new Rect(0, startPosDst - 1, bmp.getWidth(), startPosDst);
		float oldAlpha = startAlpha;
		// Example: startAlpha 55, cropHeight 100, startOffset 0, posFullAlpha 0.5 gives 200 / 50 =
		// 4 per row, reaching 255 after 50 rows.
		float alphaSteps = (float) (255 - startAlpha) / (((float) (cropHeight - startOffset) * posFullAlpha));
		for (int i = 0; i < cropHeight; i++) {
			canvas.drawBitmap(bmp, src, dest, paint);
			dest.bottom = dest.bottom - fromTopMultiplyer;
			dest.top = dest.top - fromTopMultiplyer;

			src.bottom = src.bottom - fromTopMultiplyer;
			src.top = src.top - fromTopMultiplyer;

			float newAlpha = oldAlpha + alphaSteps;
			if (newAlpha > 255) newAlpha = 255;
			paint.setAlpha((int) newAlpha);
			oldAlpha = newAlpha;

		}

		return new BitmapDrawable(faderPic);
	}

	// forms phone number from entered text (without country code) and country code
	public static String getSavablePhoneNumber(PhoneCountry pc, String enteredPhone) {
		// Example: code "+49" with " 0151234 " gives "0049151234". Only one leading zero is
		// dropped; blank input returns null.
		String phone_text = enteredPhone.trim();
		if (phone_text.length() < 1)
			return null;
		String countCode = pc.getCountryCode();
		if (countCode.charAt(0) == '+') {
			countCode = countCode.substring(1);
		}

		if (phone_text.charAt(0) == '0')
			phone_text = phone_text.substring(1);

		return "00" + countCode + phone_text;
	}

	/**
	 * Any failure reaching the connectivity service is logged and reported as offline.
	 */
	public static boolean isNetworkOnline() {
		boolean status = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) AQContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			// Mobile and Wi-Fi are checked in turn; the device counts as online if either is
			// connected.
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			} else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
					status = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return status;
	}

	/**
	 * Does nothing unless the constant myVersion is below the minimum build number stored in
	 * Prefs; then a non-cancelable dialog is shown.
	 */
	public static void checkForceUpdate(final Activity act) {

		final int myVersion = 804;
		final int minVersion = Prefs.getMinBuildNumber();
		boolean showAlert = myVersion < minVersion;
		if (showAlert) {
			String title = "";
			String version = "";
			String text = "";
			String jSon = Prefs.getUpdateReasonJson();
			try {
				JSONObject obj = new JSONObject(jSon);
				title = obj.getString("title");
				version = obj.getString("version");
				text = obj.getString("text");
				Logg.d("", "");
			} catch (JSONException e) {
				// Fields are read in the order title, version, text, so a failure keeps what was
				// read before it: a title without a version keeps the title, takes the fallback
				// text and leaves version empty.
				if (TextUtils.isEmpty(title)) {
					title = AQContext.getResString(R.string.force_update_title_fallback);
				}

				if (TextUtils.isEmpty(text)) {
					text = AQContext.getResString(R.string.force_update_text_fallback);
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setPositiveButton(R.string.force_update_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {

					// The store app link is tried first; if no activity handles it, the web store
					// page for the same package opens.
					final String appPackageName = act.getPackageName();
					try {
						act.startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=" + appPackageName)));

					} catch (ActivityNotFoundException anfe) {
						act.startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("https://play.google.com/store/apps/details?id="
										+ appPackageName)));
					}

				}
			});
			builder.setCancelable(false);

			if (!TextUtils.isEmpty(version)) {
				// Example: text "Please update" with version "2.1" shows as "Please update   2.1".
				text = text + "   " + version;
			}

			builder.setTitle(title);
			builder.setMessage(text);
			builder.show();
		}


	}

	/**
	 * Gets the phone number of the SIM card without the international dialling code.
	 *
	 * @param countryList List of countries
	 * @return The phone number from a SIM card, or an empty string if none is available
	 */
	public static String getSimPhonenumber(Context context, ArrayList<Country> countryList) {
		// Returns "" when the SIM gives no number or one shorter than 5 characters.
		TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		String number = tm.getLine1Number();
		String numberWithoutCountryCode = "";
		if (number != null && number.length() >= 5) {
			// A 5-character number passes here but not the longer-than-5 check in
			// getCountryCodeFromNumber, so cc is null and the number returns unchanged, as it does
			// when no country matches.
			PhoneCountry cc = getCountryCodeFromNumber(number, countryList);
			numberWithoutCountryCode = getNumberWithoutCountryCode(cc, number);
		}
		return numberWithoutCountryCode;
	}


	/**
	 * Finds the country for a given phone number starting with "+" or "00".
	 *
	 * @param number      The phone number.
	 * @param countryList List of countries
	 * @return The matching country, or null if none was found.
	 */
	public static PhoneCountry getCountryCodeFromNumber(String number, ArrayList<Country> countryList) {
		PhoneCountry ret = null;
		// Length is checked before trimming; only numbers the platform accepts as global and
		// starting with "+" or "00" are matched.
		if (number != null && number.length() > 5) {
			number = number.trim();
			if (PhoneNumberUtils.isGlobalPhoneNumber(number)) {

				String check;
				if (number.startsWith("+")) {
					check = number.substring(1);
				} else if (number.startsWith("00")) {
					check = number.substring(2);
				} else {
					return ret;
				}
				// The first country in list order whose call code, minus its first character,
				// prefixes the digits wins, so an earlier shorter code shadows a later longer one.
				for (Country cInfo : countryList) {
					if (check.startsWith(cInfo.getCountryCallCode().substring(1))) {
						ret = new PhoneCountry(cInfo.getCountryName(), cInfo.getCountryCallCode(), cInfo.getCountryISO());
						break;
					}
				}
			} else {
				return ret;
			}
		}
		return ret;
	}

	/**
	 * Removes the country code from the {@code number}.
	 *
	 * @param countryInfo The country.
	 * @param number      The phone number.
	 * @return The phone number without the international dialling code.
	 */
	public static String getNumberWithoutCountryCode(PhoneCountry countryInfo, String number) {
		String resultPN = number;

		if (countryInfo != null && resultPN != null && resultPN.length() >= 5 && countryInfo.getCountryCode() != null) {
			String cc = countryInfo.getCountryCode();
			if (resultPN.startsWith("+")) {
				resultPN = resultPN.substring(1);
			} else if (resultPN.startsWith("00")) {
				resultPN = resultPN.substring(2);
			}
			if (cc.startsWith("+")) {
				cc = cc.substring(1);
			} else if (cc.startsWith("00")) {
				cc = cc.substring(2);
			}
			// The cut goes by length only: "+491511234" with "+49" becomes "491511234", then loses
			// two characters to "1511234".
			resultPN = resultPN.substring(cc.length());
		}

		return resultPN;
	}


	/**
	 * Accepts 8 to 18 characters that the platform treats as a global phone number.
	 */
	public static boolean isCorrectPhoneNumber(String phone) {
		if (phone == null || !(phone.length() >= 8 && phone.length() <= 18)) {
			return false;
		}
		return PhoneNumberUtils.isGlobalPhoneNumber(phone);
	}

	/**
	 * Only length counts: 4 to 28 characters inclusive.
	 */
	public static boolean isPasswordFullfilMinRequirements(String pw) {
		if (pw == null || !(pw.length() >= 4 && pw.length() <= 28)) {
			return false;
		}
		return true;
	}

}
