package com.selridex.mydating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import com.selridex.mydating.util.ConnectToNetwork;

import datingsite.Site;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the screen tests: a fresh stand-in site for each test, with the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Site site;

	@Before
	public void startSite() throws Exception {
		site = Site.start(0);
		MainActivity.IMAGE_URL = site.url();
		MainActivity.SITE_URL = MainActivity.IMAGE_URL + "mobile/";
		// The app's statics as a fresh start has them.
		MainActivity.MY_NOTIFICATIONS_CHAT = 0;
		MainActivity.MY_NOTIFICATIONS_MAIL = 0;
		MainActivity.SENT_MESSAGETAB = false;
		MailboxActivity.currentTab = "inbox";
	}

	@After
	public void stopSite() {
		site.stop();
	}

	/** Runs the main looper until the condition holds, failing after about 15 seconds. */
	protected static void until(BooleanSupplier condition) {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not met in time");
	}

	/** Signs in on the site and keeps the session as SignInActivity does. */
	protected static void signIn(String username) throws Exception {
		JSONObject js = new JSONObject(ConnectToNetwork.getData("SignIn/index.php?param=login&u=" + username + "&p=secret1&t=1", true));
		MainActivity.MY_PROFILE_ID = js.getString("profile_id");
		MainActivity.SESSION_KEY = js.getString("skey");
		MainActivity.MY_PROFILE_IMAGE_URL = js.getString("Profile_Pic");
		MainActivity.PROFILE_NAME = username;
		MainActivity.MY_GENDER = js.getInt("sex");
		MainActivity.SERVER_TIMEZONE = js.getString("Time");
	}

	/** The next screen the activity opened, checked to be the given one. */
	protected static Intent next(Activity from, Class<?> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The screen of a tab host's tab "id"+i, which Robolectric's tab host doesn't start. */
	protected static Intent tab(TabHost tabs, int i, Class<?> screen) {
		Intent in = shadowOf(shadowOf(tabs).getSpecByTag("id" + i)).getContentAsIntent();
		assertEquals(screen.getName(), in.getComponent().getClassName());
		return in;
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
