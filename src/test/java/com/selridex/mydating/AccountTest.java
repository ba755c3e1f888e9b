/*
 * Drives the account screens through Robolectric against a site started fresh for each test. Each
 * test then checks both what the screens show and what the site records, for example by asking the
 * site whether a session key still works. Tests build each activity themselves, click its views,
 * and wait through until for work done in the background. The static helpers read the next started
 * activity, answer alert dialogs by their message, type into fields and pick spinner items once
 * they are offered.
 */
package com.selridex.mydating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.belnevio.mydating.R;
import com.selridex.mydating.util.ConnectToNetwork;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	@Test
	public void signInOpensHomeOrSaysWhy() throws Exception {
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		type(signIn, R.id.et_email, "anna");
		type(signIn, R.id.et_pass, "wrong1");
		signIn.findViewById(R.id.big_signin).performClick();
		// A wrong password must produce this dialog with an authentication-failure title. dialog()
		// closes it so the next attempt starts clean.
		AlertDialog failed = dialog("Invalid username or password");
		assertEquals("Authentication failed", shadowOf(failed).getTitle().toString());

		// A three-letter username is refused. The assertNull that follows shows that neither
		// failed attempt started a screen.
		type(signIn, R.id.et_email, "ann");
		type(signIn, R.id.et_pass, "secret1");
		signIn.findViewById(R.id.big_signin).performClick();
		dialog("Username requires minimum 4 characters");
		assertNull(shadowOf(signIn).getNextStartedActivity());

		// Only the case of the username changes here, and the test expects sign-in to succeed.
		type(signIn, R.id.et_email, "Anna");
		signIn.findViewById(R.id.big_signin).performClick();
		Intent home = next(HomeScreenActivity.class);
		assertEquals("1", MainActivity.MY_PROFILE_ID);
		assertEquals("Anna", MainActivity.PROFILE_NAME);
		assertEquals(1, MainActivity.MY_GENDER);
		assertEquals("UTC", MainActivity.SERVER_TIMEZONE);
		// The picture stored by sign-in must equal what the site reports for the new session key.
		JSONObject state = new JSONObject(ConnectToNetwork.getData("NotificationCount/?pid=1&skey=" + MainActivity.SESSION_KEY, true));
		assertEquals(state.getString("Profile_Pic"), MainActivity.MY_PROFILE_IMAGE_URL);
		Robolectric.buildActivity(HomeScreenActivity.class, home).setup().pause().stop().destroy();
	}

	@Test
	public void signUpFromTheLauncher() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.splash_signup).performClick();
		SignUp1Activity one = Robolectric.buildActivity(SignUp1Activity.class, next(SignUp1Activity.class)).setup().get();
		// Next with every field empty must be refused with this dialog. A username the site
		// already has is refused, and a new one moves on to the second step.
		one.findViewById(R.id.Next_Button).performClick();
		dialog("Multiple fields are empty");
		choose(one, "anna", "secret2");
		dialog("This username is already used. Choose another");
		choose(one, "newbie", "secret2");

		// The controller is kept so the second step can be taken through pause, stop and destroy
		// at the end.
		ActivityController<Signup2Activity> two = Robolectric.buildActivity(Signup2Activity.class, next(Signup2Activity.class)).setup();
		Activity s = two.get();
		s.findViewById(R.id.Button_Iam_Man).performClick();
		s.findViewById(R.id.LokkingforButton_Iam_Women1).performClick();
		s.findViewById(R.id.spinner_dob_year).performClick();
		// The year field opens a date picker. updateDate takes a zero-based month, and OK applies
		// the chosen date.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(1990, 4, 10);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// pick waits for each list to contain the place before selecting it, so a list that fills
		// only after the one above it is chosen still works.
		pick(s, R.id.spinner_country, "France");
		pick(s, R.id.spinner_state, "Ile-de-France");
		pick(s, R.id.spinner_city, "Paris");
		s.findViewById(R.id.CheckBox_Age).performClick();
		// The terms link shows the full terms text in a dialog, which dialog() must match exactly
		// and then close.
		s.findViewById(R.id.terms).performClick();
		dialog("Terms of use: be kind, be honest, be over 20, and never share another member's pictures. Rule #1: have fun.");
		type(s, R.id.myprofile_et_email, "anna@example.com");
		type(s, R.id.myprofile_et_confirmmail, "anna@example.com");
		s.findViewById(R.id.big_signup).performClick();
		// An email the site already has blocks sign-up, and the screen stays for another try.
		dialog("Provided email id is already in use. Choose another.");

		type(s, R.id.myprofile_et_email, "newbie@example.com");
		type(s, R.id.myprofile_et_confirmmail, "newbie@example.com");
		s.findViewById(R.id.big_signup).performClick();
		Intent home = next(HomeScreenActivity.class);
		// The gender picked on the second step comes back as 2, and the new session key must be
		// accepted by the site.
		assertEquals(2, MainActivity.MY_GENDER);
		assertTrue(works(MainActivity.SESSION_KEY));
		// Signing in directly with the chosen credentials must return the same profile id the app
		// stored, which shows the account was created with them.
		JSONObject signedIn = new JSONObject(ConnectToNetwork.getData("SignIn/index.php?param=login&u=newbie&p=secret2&t=1", true));
		assertEquals(MainActivity.MY_PROFILE_ID, signedIn.getString("profile_id"));
		two.pause().stop().destroy();
		Robolectric.buildActivity(HomeScreenActivity.class, home).setup().pause().stop().destroy();
	}

	@Test
	public void forgotPasswordSendsFromTheEmailField() {
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		signIn.findViewById(R.id.label_forgot).performClick();
		Activity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, next(ForgotPasswordActivity.class)).setup().get();
		// The site address field is hidden on this screen.
		assertEquals(View.INVISIBLE, forgot.findViewById(R.id.site_url1_cont).getVisibility());

		type(forgot, R.id.et_email, "anna.example.com");
		// The screen is expected to submit on Enter in the email field, so no button is clicked.
		enter(forgot);
		dialog("Please enter a valid email id.");

		type(forgot, R.id.et_email, "anna@example.com");
		enter(forgot);
		// The answer arrives as a toast after a request, so the test waits with until instead of
		// reading the toast at once.
		until(() -> "A new password has been sent to anna@example.com".equals(ShadowToast.getTextOfLatestToast()));
		type(forgot, R.id.et_email, "nobody@example.com");
		enter(forgot);
		until(() -> "No member has this email id".equals(ShadowToast.getTextOfLatestToast()));

		// Adds a member whose email holds a plus sign, quoted (%22) and encoded (%2B, %40). The
		// expected toast keeps the + intact, since a raw + in a query would decode as a space.
		ConnectToNetwork.getData("Join/index.php?email=%22hanna%2Bdates%40example.com%22&username=%22hanna%22", true);
		type(forgot, R.id.et_email, "hanna+dates@example.com");
		enter(forgot);
		until(() -> "A new password has been sent to hanna+dates@example.com".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aSiteAddressTypedWithHttpsKeepsIt() {
		// the host's HTTP client can't open https, so only the address the app goes on with is checked
		String https = "https://127.0.0.1:1";
		// IMAGE_URL is first set to a plain http address, so the assertion sees only what the
		// typed address changed it to. The trailing slash is expected to be appended.
		MainActivity.IMAGE_URL = "http://www.appvendor.example/demo/";
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		type(signIn, R.id.et_siteurl, https);
		type(signIn, R.id.et_email, "anna");
		type(signIn, R.id.et_pass, "secret1");
		signIn.findViewById(R.id.big_signin).performClick();
		assertEquals(https + "/", MainActivity.IMAGE_URL);

		MainActivity.IMAGE_URL = "http://www.appvendor.example/demo/";
		// The same rule holds for the address field on the first sign-up step.
		SignUp1Activity one = Robolectric.buildActivity(SignUp1Activity.class).setup().get();
		type(one, R.id.et_urls, https);
		choose(one, "newbie", "secret2");
		assertEquals(https + "/", MainActivity.IMAGE_URL);
	}

	@Test
	public void signOutFromHomeAndFromMyProfile() throws Exception {
		signIn("anna");
		// The key is copied before sign-out, so the site can be asked about it afterwards.
		String skey = MainActivity.SESSION_KEY;
		ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		home.get().findViewById(R.id.ProfileImage).performClick();
		// Tapping the profile picture opens a menu. Item 0 signs out here, and item 1 opens My
		// Profile below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		next(SignInActivity.class);
		// After sign-out the site must no longer accept the old key.
		assertFalse(works(skey));
		home.pause().stop().destroy();

		signIn("anna");
		skey = MainActivity.SESSION_KEY;
		home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		home.get().findViewById(R.id.ProfileImage).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ActivityController<MyProfileActivity> profile = Robolectric.buildActivity(MyProfileActivity.class, next(MyProfileActivity.class)).setup();
		profile.get().findViewById(R.id.logout).performClick();
		next(SignInActivity.class);
		assertFalse(works(skey));
		profile.pause().stop().destroy();
		home.pause().stop().destroy();
	}

	@Test
	public void homePollerActsOnSessionAndAccountState() throws Exception {
		signIn("anna");
		// The session ends on the site, as when the member signs out elsewhere.
		ConnectToNetwork.getData("SignOut/?id=1", true);
		ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		// Home opened with a session the site has ended must lead to the expiry screen, whose OK
		// goes to sign-in.
		Activity expired = Robolectric.buildActivity(SessionExpirationActivity.class, next(SessionExpirationActivity.class)).setup().get();
		expired.findViewById(R.id.s_e_okbutton).performClick();
		next(SignInActivity.class);
		home.pause().stop().destroy();

		signIn("frank");
		String skey = MainActivity.SESSION_KEY;
		home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		// This member is expected to be suspended, so home opens the suspended screen. Back there
		// returns to sign-in, and the session ends in the background, hence the until.
		Activity suspended = Robolectric.buildActivity(Suspended.class, next(Suspended.class)).setup().get();
		suspended.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		next(SignInActivity.class);
		until(() -> !works(skey));
		home.pause().stop().destroy();

		signIn("gina");
		// This member is expected to be unregistered: home goes straight to sign-in with a toast
		// and no other screen.
		home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		next(SignInActivity.class);
		assertEquals("You have been un-registered. Contact our support for any concerns", ShadowToast.getTextOfLatestToast());
		home.pause().stop().destroy();
	}

	/** Waits for the next screen the app opens and checks which it is. */
	static Intent next(Class<? extends Activity> screen) {
		// A one-element array lets the lambda keep the intent it polled, because a lambda cannot
		// assign a local variable.
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call to next consumes
		// exactly one started screen.
		until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Waits for a dialog with the message and closes it with its first button. */
	static AlertDialog dialog(String message) {
		until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a null message into "null", so the comparison fails instead of
			// throwing.
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click runs the dialog's handler before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	static void type(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	static void enter(Activity a) {
		a.findViewById(R.id.et_email).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	static void choose(Activity signUp, String username, String password) {
		type(signUp, R.id.et_User, username);
		type(signUp, R.id.et_Pwd, password);
		type(signUp, R.id.et_conpwd, password);
		signUp.findViewById(R.id.Next_Button).performClick();
	}

	/** Waits for the spinner to offer the place and selects it. */
	static void pick(Activity a, int spinner, String place) {
		Spinner s = a.findViewById(spinner);
		// The index is held in an array so the lambda can set it. If the place appears twice, the
		// last match wins, and isShown also requires the spinner to be on screen.
		int[] at = { -1 };
		until(() -> {
			for (int i = 0; i < s.getCount(); i++)
				if (place.equals(String.valueOf(s.getItemAtPosition(i))))
					at[0] = i;
			return at[0] >= 0 && s.isShown();
		});
		s.setSelection(at[0]);
	}

	/** Whether the site still takes the session key. */
	static boolean works(String skey) {
		// A key counts as dead when the notification count reply contains "session expired".
		return !ConnectToNetwork.getData("NotificationCount/?pid=" + MainActivity.MY_PROFILE_ID + "&skey=" + skey, true)
				.contains("session expired");
	}
}
