/*
 * Static helpers for an Android app: number and phone parsing, display formatting of money, codes
 * and phone numbers, styled text built from SpannableString, an HMAC-MD5 hex digest, connectivity
 * and location checks, and intents for mail, SMS and links. Several helpers reach the current
 * activity through MainActivity.getActivity(), so they need that activity to be available when
 * called. The only shared state is the cached Display. getRotation and getSizes fill it on first
 * use, and orientationChanged clears it so the next call fetches it again. Parsing helpers return
 * 0 instead of throwing.
 */
package ru.zaltevio.mydss.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;

public class Utils {
	
	/**
	 * Cached default display. It is filled on first use by getRotation or getSizes and reset to
	 * null by orientationChanged.
	 */
	private static Display display;
	
	/**
	 * Indexes into the two-element array returned by getSizes.
	 */
	public static final int WIDTH = 0, HEIGHT = 1;
	
	/**
	 * Strips every non-digit before parsing, so "a-12b" gives 12 and the sign is lost. A result
	 * too large for int makes parseInt return 0.
	 */
	public static int parseIntFromString(String in) {
		String number = in.replaceAll("[\\D]", "");
		return parseInt(number);
	}
	
	public static void formatedString(TextView tView, String replaceString, Resources res) {
		tView.setText(replaceString);
	}
	
	/**
	 * Returns true when there is an active network that is connected or connecting. If anything
	 * throws, including a null context, isOnline stays true.
	 */
	public static boolean isNetworkConnectionOnline(Context context) {
		boolean isOnline = true;
		try {
			ConnectivityManager connectivityManager =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			isOnline = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
		} catch (Exception ex) {
		}
		return isOnline;
	}
	
	/**
	 * Logs every extra and returns true if the "type" extra contains "PayControl", or if any other
	 * extra's string form contains it. A null intent or one without extras gives false.
	 */
	public static boolean parseIntent(Intent intent) {
		boolean isPush = false;
		if (intent == null) return false;
		
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			Set<String> keys = bundle.keySet();
			for (String key: keys) {
				Object obj = bundle.get(key);
				String value = obj != null ? obj.toString() : null;
				
				LogSystem.e("Utils", "key = " + key + ", value = " + value);
				
				if (key.equalsIgnoreCase("type")) {
					String type = bundle.getString("type");
					if (type != null && type.contains("PayControl")) {
						isPush = true;
					}
				} else {
					if (value != null && value.contains("PayControl")) {
						isPush = true;
					}
				}
			}
			
			if (!isPush) {
				if (bundle.containsKey("type")) {
					String type = bundle.getString("type");
					if (type != null && type.contains("PayControl")) {
						isPush = true;
					}
				}
			}
		}
		
		LogSystem.e("Utils", "isPush = " + isPush);
		return isPush;
	}
	
	public static SpannableString rubleText(String in, String ruble) {
		in = (in == null) ? "" : in;
		SpannableString spannableString = new SpannableString(in);
		spannableString.setSpan(new StrikethroughSpan(), in.indexOf(ruble), in.indexOf(ruble) + ruble.length(), 0);
		return spannableString;
	}
	
	/**
	 * A URL is valid only if it both parses as a java.net.URL and converts to a URI without a
	 * syntax error.
	 */
	public static boolean isValidURL(String url) {
		boolean valid = true;
		try {
			URL url1 = new URL(url);
			url1.toURI();
		} catch (MalformedURLException e) {
			valid = false;
		} catch (URISyntaxException e) {
			valid = false;
		}
		return valid;
	}

	/**
	 * Treats the input as a count of minor units. "5" gives ".05", "12" gives ".12", and "12345"
	 * gives "123,45", with a comma before the last two digits.
	 */
	public static String setPenny(String text) {
		if (text == null || text.length() == 0) return "";
		if (text.length() == 1) return ".0" + text;
		if (text.length() == 2) return "." + text;
		return text.substring(0, text.length() - 2) + "," + text.substring(text.length() - 2);
	}
	
	/**
	 * Same check as isNetworkConnectionOnline, but it returns true at once for a null context.
	 */
	public static boolean isOnline(Context context) {
		if (context == null) return true;
		boolean isOnline = true;
		try {
			ConnectivityManager connectivityManager =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			isOnline = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
		} catch (Exception ex) {
		}
		return isOnline;
	}
	
	/**
	 * Opens a chooser over apps that handle a mailto address. Any failure is only printed.
	 */
	public static void sendMail(String mail) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mail, null));
		try {
			MainActivity.getActivity().startActivity(Intent.createChooser(intent, MainActivity.getActivity().getString(R.string.txt_choose_mail_app)));
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * True if either the GPS or the network location provider is enabled.
	 */
	public static boolean checkLocationServiceEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE );
		boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean statusOfNetwork = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return statusOfGPS || statusOfNetwork;
	}
	
	/**
	 * Keys the MAC with the UTF-8 bytes of secret and hashes the ASCII bytes of in. The result is
	 * lowercase hex with two digits per byte, so byte 0x0A becomes "0a". If any of the caught
	 * exceptions is thrown, the method returns null.
	 */
	public static String sStringToHMACMD5(final String in, final String secret) {
		final String algorithm = "HmacMD5";
		String macRezult = null;
		try {
			byte[] data = secret.getBytes("UTF-8");
			byte[] rawMacResult = null;
			final SecretKeySpec key = new SecretKeySpec(data, algorithm);
			final Mac mac = Mac.getInstance(algorithm);
			mac.init(key);
			rawMacResult = mac.doFinal(in.getBytes("ASCII"));

			StringBuffer hexStrBuf = new StringBuffer();
			for (int i = 0; i < rawMacResult.length; ++i) {
			       // Masking with 0xFF turns negative bytes into 0..255, so -1 gives "ff" rather
			       // than a sign-extended value.
			       String hexStr = Integer.toHexString(rawMacResult[i] & 0xFF);
			       if (hexStr.length() == 1) {
			           hexStrBuf.append('0');
			       }
			       hexStrBuf.append(hexStr);
			}
			macRezult = hexStrBuf.toString();
		} catch (UnsupportedEncodingException e) {
		} catch (final InvalidKeyException e) {
		} catch (final NoSuchAlgorithmException e) {
		} catch (final IllegalArgumentException e) {
		}
		return macRezult;
	}
	
	/**
	 * Removes the dashes from a random UUID and keeps the first 10 hex characters.
	 */
	public static String generateUUID() {
		String actionId = UUID.randomUUID().toString();
		actionId = actionId.replace("-", "").substring(0, 10);
		return actionId;
	}

    /**
     * Two locations count as the same when latitude and longitude, each formatted to three
     * decimals, match as strings. For example 55.75581 and 55.7562 both become "55.756". Both
     * strings use the same default-locale format, so the decimal separator cannot cause a
     * mismatch.
     */
    public static boolean isCompareLocations(Location newLocation, Location lastLocation) {
        String latStr = String.format("%.3f", newLocation.getLatitude());
        String lonStr = String.format("%.3f", newLocation.getLongitude());

        String locLatStr = String.format("%.3f", lastLocation.getLatitude());
        String locLonStr = String.format("%.3f", lastLocation.getLongitude());

        String locString = latStr + ", " + lonStr;
        String lastLocString = locLatStr + ", " + locLonStr;

        boolean isCompareLocations = latStr.equalsIgnoreCase(locLatStr) && lonStr.equalsIgnoreCase(locLonStr);

        LogSystem.e("Utils", "isCompareLocations::location = (" + locString + "), lastLocation = (" + lastLocString + "), isCompare = " + isCompareLocations);

        return isCompareLocations;
    }
	
	/**
	 * Only ActivityNotFoundException is caught. An unparseable URL or a missing activity still
	 * propagates.
	 */
	public static void openUrl(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			MainActivity.getActivity().startActivity(intent);
		} catch (ActivityNotFoundException ex) {
		}
	}
	
	/**
	 * Opens an SMS app addressed to number, with the message text passed in the "sms_body" extra.
	 */
	public static void sendSms(String sms, String number) {
		Uri smsUri = Uri.parse("smsto:" + number);
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
		intent.putExtra("sms_body", sms);
		try {
			MainActivity.getActivity().startActivity(intent);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return;
	}
	
	/**
	 * Spaces inside the number are removed, so " 1 000 " parses as 1000. Any failure, null
	 * included, prints the stack trace and returns 0.
	 */
	public static int parseInt(String str) {
		int rez = 0;
		try{
			String preparedStr = str.trim().replace(" ", "");
			rez = Integer.parseInt(preparedStr);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return rez;
	}
	
	/**
	 * Returns 0 on any failure, including null or malformed input.
	 */
	public static long parseLong(String str) {
		long rez = 0;
		try{
			rez = Long.parseLong(str);
		} catch(Exception ex) {
		}
		return rez;
	}
	
	/**
	 * Returns 0 on any failure, including null or malformed input.
	 */
	public static double parseDouble(String str) {
		double rez = 0;
		try{
			rez = Double.parseDouble(str);
		} catch(Exception ex) {
		}
		return rez;
	}
	
	/**
	 * Null input becomes the string "null". "+7 (912) 345-67-89" loses its dashes, has "+7"
	 * replaced by "8", then loses spaces and parentheses, giving "89123456789".
	 */
	public static String getCorrectPhone(String phone){
		String rezult = "";
		
		phone = "" + phone;
		rezult = phone.replace("-", "");
		rezult = rezult.replace("+7", "8");
		rezult = rezult.replace(" ", "");
		rezult = rezult.replace("(", "");
		rezult = rezult.replace(")", "");
		return rezult;
	}

	/**
	 * Strips "+", spaces and parentheses, then drops one leading '8'. The digits are regrouped as
	 * (XXX) XXX XX XX, so "89123456789" with isPlus7 set gives "+7 (912) 345 67 89". The stripped
	 * string must be non-empty because charAt(0) is read.
	 */
	public static String separatePhone(String phone, boolean isPlus7) {
		String rezult = "";
		
		phone = "" + phone;
		phone = phone.replace("+", "");
		phone = phone.replace(" ", "");
		phone = phone.replace("(", "");
		phone = phone.replace(")", "");
		if (isPlus7) {
			rezult = "+7 ";
		}
		if (phone.charAt(0) == '8') {
			phone = phone.substring(1);
		}

		// The separators go before positions 0, 3, 6 and 8. Digits past the tenth are appended
		// without more spacing.
		for (int i = 0; i < phone.length(); i++) {
			if (i == 0) {
				rezult += "(";
			} else if (i == 3) {
				rezult += ") ";
			} else if (i == 6 || i == 8) {
				rezult += " ";
			}
			rezult += phone.substring(i, i + 1);
		}
		return rezult;
	}
	
	/**
	 * Applies the StyleTxtAboutTitle text appearance to the first occurrence of keyword only. The
	 * text is left plain if keyword is absent. The style is resolved through MainActivity's
	 * activity.
	 */
	public static SpannableString mediumText(String in, String keyword) {
		in = (in == null) ? "" : in;
		SpannableString spannableString = new SpannableString(in);
		int indexStart = in.indexOf(keyword);
			
		if (indexStart >= 0) {
			TextAppearanceSpan textAppearanceSpan =
					new TextAppearanceSpan(MainActivity.getActivity(), R.style.StyleTxtAboutTitle);
			spannableString.setSpan(textAppearanceSpan, indexStart,
					indexStart + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
			
		return spannableString;
	}
	
	public static SpannableString italicStyleText(String in, String keyword) {
		in = (in == null) ? "" : in;
		SpannableString spannableString = new SpannableString(in);
		in.indexOf(keyword);
		
		return spannableString;
	}
	
	/**
	 * Colours only the first occurrence of keyword.
	 */
	public static SpannableString splitColorText(String in, String keyword, int color) {
		in = (in == null) ? "" : in;
		SpannableString spannableString = new SpannableString(in);
		int indexStart = in.indexOf(keyword);
		
		if (indexStart >= 0) {
			spannableString.setSpan(new ForegroundColorSpan(color),
					indexStart, indexStart + keyword.length(), 0); 
		}
		
		return spannableString;
	}
	
	/**
	 * Strikes through the whole string, so an empty or null input yields an empty, unstyled
	 * result.
	 */
	public static  SpannableString strikeText(String in) {
		in = (in == null) ? "" : in;
		SpannableString spannableString = new SpannableString(in);
		spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE | Spannable.SPAN_INCLUSIVE_INCLUSIVE); 
		return spannableString;
	}
	
	/**
	 * Italicises only the first occurrence of keyword.
	 */
	public static SpannableString italicText(String in, String keyword) {
		in = (in == null) ? "" : in;
		SpannableString spannableString = new SpannableString(in);
		int start = in.indexOf(keyword);
		if (start >= 0) {
			spannableString.setSpan(new StyleSpan(Typeface.ITALIC),  start, start + keyword.length(), 0); 
		}
		return spannableString;
	}
	
	public static SpannableString underlineText(String in) {
		in = (in == null) ? "" : in;
		SpannableString spannableString = new SpannableString(in);
		spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE | Spannable.SPAN_INCLUSIVE_INCLUSIVE); 
		return spannableString;
	}
	
	/**
	 * Measures the tight pixel bounds of the text at textSize, adds scaleX as extra pixels, and
	 * truncates the sum to int.
	 */
	public static int getStringWidth(String mystring, float textSize, float scaleX) {
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(false);
		textPaint.setTextSize(textSize);
		Rect bounds = new Rect();
		textPaint.getTextBounds(mystring, 0, mystring.length(), bounds);
		return (int) (bounds.width() + scaleX);
	}
	
	/**
	 * Whole values print without a decimal part, so 2.0f gives "2". Other values use Float's
	 * string form with trailing zeros and a bare trailing dot removed.
	 */
	public static String stringFromFloat(float in) {
		int intVal = (int) in;
		String str = "" + intVal;
		if (intVal == in) {
			str = "" + intVal;
			return str;
		}
		str = "" + in;
		while (str.length() > 1 && str.substring(str.length() - 1).equalsIgnoreCase("0")) {
			str = str.substring(0, str.length() - 1);
		}
		if (str.substring(str.length() - 1).equalsIgnoreCase(".")) {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}
	
	/**
	 * Upper-cases only the first character using the default locale. An empty string is returned
	 * unchanged.
	 */
	public static String capitalizeFirstLetter(String original){
        if(original.isEmpty()) {
            return original;
        }
        return original.substring(0, 1).toUpperCase() + original.substring(1);
    }
	
	/**
	 * Flattens pairs into one array of length 2 × size. [["a","b"],["c","d"]] becomes [a, b, c,
	 * d]. Each element must have at least two entries, and any entries beyond the second are
	 * ignored.
	 */
	public static String[] convertListToArray(ArrayList<String[]> dataList) {
		int size = dataList.size();
		String[] array = new String[2 * size];
		int counts = 0;
		
		for (String[] line : dataList) {
			array[counts] = line[0]; counts++;
			array[counts] = line[1]; counts++;
		}
		return array;
	}
	
	public static String getSearchResults(Context context, int count, int appArrayId) {
		// Same slot rule as pluralToString. The chosen resource string gets count as its format
		// argument.
		String searchSubj = context.getResources().getStringArray(appArrayId)[count < 20 ? getPluralIndex(count) : getPluralIndex(count % 10)];
		return String.format(searchSubj, count);
	}
	
	/**
	 * Joins the values with commas, so {1,2,3} gives "1,2,3". The last character is cut off, so
	 * the array must be non-empty.
	 */
	public static String arrayToString(int[] array) {
		String strArray = "";
		for (int i = 0; i < array.length; i++) {
			strArray += array[i] + ",";
		}
		strArray = strArray.substring(0, strArray.length() - 1);
		return strArray;
	}
	
	/**
	 * A code of up to 10 characters gets one space at its midpoint: "123456" gives "123 456" and
	 * "12345" gives "12 345". Longer codes are split into groups of four, with a newline instead
	 * of a space after every 16 characters.
	 */
	public static String getCodeWithSpace(String oldString) {
		String newString = "";
		if (oldString == null || oldString.length() == 0) return newString;
		int gap = 0;
		if (oldString.length() <= 10) {
			gap = oldString.length() / 2;
		}

		int count = 0;
		for (int i = 0; i < oldString.length(); i++) {
			if (oldString.length() <= 10) {
				if (count == gap) {
					newString += " ";
				}
			} else {
				if (count % 16 == 0 && count > 0) {
					newString += "\n";
				} else if (count % 4 == 0 && count > 0) {
					newString += " ";
				}
			}
			newString += oldString.charAt(i);
			count++;
		}
		return newString;
	}
	
	/**
	 * Groups characters in threes from the right with spaces, so "1234567" gives "1 234 567". With
	 * isFileDigits set, the last three characters are left out of the grouping and appended
	 * unchanged, and the input must then have at least three characters.
	 */
	public static String getStringWithSpace(String oldString, boolean isFileDigits) {
		String newString = "";
		if (oldString == null || oldString.length() == 0) return newString;
		int filteDigit = 0;
		if (isFileDigits) {
			filteDigit = 3;
		}
		
		int count = 0;
		for (int i = oldString.length() - 1 - filteDigit; i >= 0; i--) {
			if (count % 3 == 0 && count > 0) {
				newString = " " + newString;
			}
			newString = oldString.charAt(i) + newString;
			count++;
		}
		if (isFileDigits) {
			newString += oldString.substring(oldString.length() - filteDigit);
		}
		return newString;
	}
	
	/**
	 * The height is the number of wrapped lines times the height of "Py", plus the font's ascent
	 * and descent.
	 */
	public static int getTextHeight(String text, int width, float textSize, Typeface typeface) {
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(typeface);
		
	    int textLength = text.length();
	    int i = 0;
	    // Each pass takes one line; a width too narrow for any character still takes one.
	    for (int j = 0; j < textLength; i++) {
	    	j += Math.max(1, textPaint.breakText(text, j, textLength, true, width, null));
	    }
	    Rect bounds = new Rect();
	    textPaint.getTextBounds("Py", 0, 2, bounds);
	    return (int) Math.floor(i * bounds.height() + Math.abs(textPaint.ascent()) + Math.abs(textPaint.descent()));
	}
	
	/**
	 * The count itself picks the form below 20; from 20 up only its last digit does. So 12 gives
	 * slot 2, while 21 gives slot 0. switchString needs at least three entries, and with isNumber
	 * set the chosen entry is formatted with count.
	 */
	public static String pluralToString(int count, String[] switchString, boolean isNumber) {
		int index = count < 20 ? getPluralIndex(count) : getPluralIndex(count % 10);
		return isNumber ? String.format(switchString[index], count) : switchString[index];
	}
	
	/**
	 * Makes the row selector and divider transparent and keeps only the divider's height as
	 * spacing.
	 */
	public static void setList(ListView listView, Context context, int dividerHeight) {
		listView.setSelector(android.R.color.transparent); 
		listView.setDivider(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
		listView.setDividerHeight(dividerHeight);
	}
	
	/**
	 * Call after a rotation so the next getRotation or getSizes fetches the display again instead
	 * of reusing the cached one.
	 */
	public static void orientationChanged() {
		display = null;
	}
	
	public static boolean isLandscape(Resources res) {
		return res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * Maps the display's Surface rotation constant to degrees. Any other value leaves 0.
	 */
	public static double getRotation() {
		double rotation = 0;
		if (display == null) {
			display = ((WindowManager) MainActivity.getActivity().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
		}
		switch (display.getRotation()) {
			case Surface.ROTATION_0:
				rotation = 0.0;
				break;
			case Surface.ROTATION_90:
				rotation = 90.0;
				break;
			case Surface.ROTATION_180:
				rotation = 180.0;
				break;
			case Surface.ROTATION_270:
				rotation = 270.0;
				break;
		}
		return rotation;
	}
	
	/**
	 * Returns a new array each call, holding the display size in pixels at WIDTH and HEIGHT.
	 */
	public static int[] getSizes() {
		int [] screenSizes = new int[2];
		if (display == null) {
			display = ((WindowManager) MainActivity.getActivity().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
		}
		Point screenPoint = new Point();
		
		display.getSize(screenPoint);
		screenSizes[WIDTH] = screenPoint.x;
		screenSizes[HEIGHT] = screenPoint.y;
		return screenSizes;
	}
	
	public static int getWidth() {
		return getSizes()[Utils.WIDTH];
	}
	
	public static int getHeight() {
		return getSizes()[Utils.HEIGHT];
	}
	
	/**
	 * Same as the other setList overload, but the divider is the drawable resource given by
	 * divider.
	 */
	public static void setList(ListView listView, Context context, int dividerHeight, int divider) {
		listView.setSelector(android.R.color.transparent); 
		listView.setDivider(context.getResources().getDrawable(divider));
		listView.setDividerHeight(dividerHeight);
	}
	
	/**
	 * If no view has focus, getCurrentFocus returns null and the exception is swallowed, so
	 * nothing happens.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		try {
			InputMethodManager inputMethodManager = 
				(InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		} catch(Exception ex) {
		}
	}
	
	/**
	 * Uses the given view's window token instead of the focused view. HIDE_NOT_ALWAYS leaves a
	 * keyboard that was opened explicitly in place.
	 */
	public static void hideSoftKeyboard(Activity activity, View view) {
		try {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(
				      Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * SHOW_IMPLICIT requests the keyboard as an implicit, not user-forced, show.
	 */
	public static void openSoftKeyboard(Activity activity, View view) {
		try {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(
				      Activity.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Shuffles in place from the end down. Each slot i swaps with a random index from 0 to i,
	 * which gives every permutation equal odds, as in Fisher–Yates.
	 */
	public static void shuffleArray(Object[] cards) {
		Random rnd = new Random();
	    for (int i = cards.length - 1; i > 0; i--) {
	    	int index = rnd.nextInt(i + 1);
	        Object a = cards[index];
	        cards[index] = cards[i];
	        cards[i] = a;
	    }
	}
	
	/**
	 * Inserts a space before every fourth character, so "1234567812345678" gives "1234 5678 1234
	 * 5678".
	 */
	public static String getSplittedPan(String info) {
		String pan = "";
		for (int i = 0; i < info.length(); i++) {
			if (i % 4 == 0 && i > 0) {
				pan += " ";
			}
			pan += info.charAt(i);
		}
		return pan;
	}
	
	/**
	 * Count 1 gives slot 0, counts 2 to 4 give slot 1, and 0, 5 and above, and negatives give slot
	 * 2.
	 */
	private static int getPluralIndex(int count) {
		int index = 0;
		if (count == 0) {
			index = 2;
		} else if (count == 1) {
			index = 0;
		} else if (count > 1 && count < 5) {
			index = 1;
		} else {
			index = 2;
		}
		return index;
	}
}
