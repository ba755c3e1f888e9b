/*
 * Holds app-wide state as static fields that other screens read and write directly, such as the
 * logged-in profile id, session key, notification counts, the sent-tab flag and fixed screen
 * codes, plus helpers that load the Ubuntu fonts from assets.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

public class MainActivity extends Activity {

	public static Bitmap MY_PROFILE_IMAGE;
	public static String MY_PROFILE_IMAGE_URL;
	public static String IMAGE_URL = "http://www.datingsite.example/";

	/**
	 * Computed once when the class loads, so a later change to IMAGE_URL does not update it.
	 */
	public static String SITE_URL=IMAGE_URL+"mobile/";

	public static int MY_NOTIFICATIONS_CHAT=0;
	public static int MY_NOTIFICATIONS_MAIL=0;
	public static int MY_GENDER;

	public static String MY_PROFILE_ID="";
	public static String SESSION_KEY;

	public static String PROFILE_NAME="";

	public static String SERVER_TIMEZONE="";

	public static boolean SENT_MESSAGETAB=false;

	public static final int _FROMHOMESCREEN=27;

	public static final int _FROMNEWSFEED=23;

	public static final int _NEWSFEED=6;

	public static final int _SEARCH=0;

	public static final int _NEW=1;

	public static final int _ONLINE=2;

	public static final int _MYWATCH=3;

	public static final int _FEATURED=4;

	public static final int _BOOKMARK=5;

	public static Boolean isUrlCustomized(){

		// True unless IMAGE_URL still equals the vendor demo address.
		boolean result=!IMAGE_URL.equals("http://www.appvendor.example/demo/");
		
		return result;}

	public static final Typeface  Ubuntu(Context ctx) {

		// Each call creates a new Typeface from the asset file.
		return Typeface.createFromAsset(ctx.getAssets(),"fonts/Ubuntu-Bold.ttf");}

	public static final Typeface UbuntuRegular(Context ctx) {

		return Typeface.createFromAsset(ctx.getAssets(),"fonts/Ubuntu-Regular.ttf");}

}
