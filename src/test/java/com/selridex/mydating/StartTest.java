/*
 * Checks that the launch screen's sign-in and sign-up buttons start SignInActivity and
 * SignUp1Activity, and that each can be created from the intent it got.
 */
package com.selridex.mydating;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belnevio.mydating.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	@Test
	public void launcherOpensSignInAndSignUp() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		splash.findViewById(R.id.splash_signin).performClick();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(SignInActivity.class, next).setup();

		// getNextStartedActivity removed the first intent, so this call returns the sign-up
		// intent.
		splash.findViewById(R.id.splash_signup).performClick();
		next = shadowOf(splash).getNextStartedActivity();
		assertEquals(SignUp1Activity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(SignUp1Activity.class, next).setup();
	}
}
