/*
 * Drives the app's member screens under Robolectric: the member list tabs with paging, another
 * member's profile and photos, bookmarks, the search form and saved searches, and the nearby list.
 * Each test signs a member in through the AppTest base, builds screens from intents with start(),
 * and waits with until() for lists, dialogs and toasts before asserting. Rows are read by building
 * each row view from the list's adapter. Dialogs are read through Robolectric's latest-dialog
 * shadow, so message() shows whatever alert came last until a newer one appears.
 */
package com.selridex.mydating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.belnevio.mydating.R;
import com.selridex.mydating.util.ConnectToNetwork;

import datingsite.Site;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MembersTest extends AppTest {

	/**
	 * Ids of the name text in a member-list row (NAME) and in a search-result row (FOUND); cell()
	 * reads either one.
	 */
	static final int NAME = R.id.member_results_membername, FOUND = R.id.tv_searchresults_membername;

	@Test
	public void memberListsPageOpenProfilesAndSayWhenEmpty() throws Exception {
		// Twenty-one members, member10 to member30, join before anna signs in, so the new-members
		// list has more than one page of 20.
		for (int i = 10; i <= 30; i++)
			join("member" + i);
		signIn("anna");
		NewMembersActivity fresh = (NewMembersActivity) start(members(1, NewMembersActivity.class));
		ListView list = fresh.findViewById(R.id.list_new_members);
		// The first page has 20 rows, newest first, so member30, the last to join, is row 0.
		until(() -> list.getCount() == 20);
		assertEquals("member30", cell(list, 0, NAME));
		// Flinging and then selecting the last row, 19, loads the next page: 5 more rows, 25 in
		// all, ending with bruno.
		fresh.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		list.setSelection(19);
		until(() -> list.getCount() == 25);
		assertEquals("bruno", cell(list, 24, NAME));
		// Tapping row 0 opens member30's profile, and tab 1 of that profile is the info tab.
		list.performItemClick(null, 0, 0);
		TabHost profile = ((TabActivity) start(next(fresh, OtherMemberProfileActivity.class))).getTabHost();
		Activity info = start(tab(profile, 1, OtherMemberProfileInfoActivity.class));
		until(() -> "member30".equals(text(info, R.id.tv_username)));

		// The online tab (2) shows 20 rows with member10 first, and the watches tab (3) shows only
		// member30, whose profile was opened above. The featured tab (4) shows dave, and the
		// bookmarks tab (5) is empty and says so in a dialog.
		assertEquals("member10", cell(list(2, OnlineMembersActivity.class, R.id.list_online_members, 20), 0, NAME));
		assertEquals("member30", cell(list(3, MyWatchesActivity.class, R.id.list_mywatches, 1), 0, NAME));
		assertEquals("dave", cell(list(4, FeaturedMembersActivity.class, R.id.list_featured_members, 1), 0, NAME));
		start(members(5, BoomarksMembersActivity.class));
		until(() -> "No members available".equals(message()));
	}

	@Test
	public void aPageThatFailsIsAskedForAgainOnTheNextScroll() throws Exception {
		for (int i = 10; i <= 30; i++)
			join("member" + i);
		signIn("anna");
		// All members become featured, so the featured list also has more than 20 rows to page
		// through.
		feature(site);
		// anna opens the profile of each id from 2 to 99, so her watches list also passes one
		// page.
		for (int id = 2; id < 100; id++) // every member, the 21 new ones included
			ConnectToNetwork.getData("Profile_View/?id=" + id + "&skey=" + MainActivity.SESSION_KEY, true);
		// Each list must reach 25 rows after its second page fails once and is fetched again; the
		// search for ages 20 to 103 reaches 23.
		retried(start(members(1, NewMembersActivity.class)), R.id.list_new_members, 25);
		retried(start(members(4, FeaturedMembersActivity.class)), R.id.list_featured_members, 25);
		retried(start(members(3, MyWatchesActivity.class)), R.id.list_mywatches, 25);
		retried(start(search(2, "20", "103", "n", "n")), R.id.list_newsearchresults, 23);
	}

	@Test
	public void anotherMembersProfileInfoAndPhotos() throws Exception {
		// bruno opens anna's profile from the featured tab, where tab 1 is the info tab and tab 2
		// the photos.
		signIn("bruno");
		TabHost host = profile("anna").getTabHost();
		Activity info = start(tab(host, 1, OtherMemberProfileInfoActivity.class));
		until(() -> "anna".equals(text(info, R.id.tv_username)));
		assertEquals("Anna Martin", text(info, R.id.txt_realname));
		// Read more opens the full description in ReadMore.
		info.findViewById(R.id.txt_readmore).performClick();
		assertTrue(text(start(next(info, ReadMore.class)), R.id.readmore_txt).endsWith("museums on rainy days."));

		// The photos tab is built through an ActivityController so the test can pause, restart and
		// destroy it below.
		ActivityController<OtherMemberProfilePhotoActivity> photos = Robolectric.buildActivity(
				OtherMemberProfilePhotoActivity.class, tab(host, 2, OtherMemberProfilePhotoActivity.class)).setup();
		GridView grid = photos.get().findViewById(R.id.gridview);
		until(() -> grid.getAdapter().getCount() == 2);
		Thread poller = photos.get().thread;
		photos.pause().stop().restart().resume(); // back within the poll interval: one poller goes on
		// The poller captured before the restart must have ended within 5 seconds.
		poller.join(5000);
		assertEquals(false, poller.isAlive());
		// Tapping photo 1, the second of two, opens the full-size viewer at 2/2.
		grid.performItemClick(null, 1, 1);
		ShowImageMembers viewer = (ShowImageMembers) start(next(photos.get(), ShowImageMembers.class));
		until(() -> "2/2".equals(text(viewer, R.id.fullview_image_count)));
		// The report takes the second option of the report dialog and waits for the viewer's
		// SUCCESS toast. The download toast is checked at once, with no wait.
		shadowOf(viewer).clickMenuItem(R.id.members_photo_report);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		until(() -> viewer.SUCCESS.equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(viewer).clickMenuItem(R.id.members_photo_download);
		assertEquals("Saved image to MDAstore", ShadowToast.getTextOfLatestToast());
		photos.pause().stop().destroy();
	}

	@Test
	public void bookmarkAMemberOnceAndListTheBookmarks() throws Exception {
		signIn("bruno");
		OtherMemberProfileActivity host = profile("anna");
		start(tab(host.getTabHost(), 1, OtherMemberProfileInfoActivity.class));
		// Waits for the toolbar to show the member's name before the action button is used.
		until(() -> "anna".equals(text(host, R.id.Membernametoolbar)));
		// The same bookmark action runs twice: the first adds anna, the second is refused, and the
		// bookmarks tab still has one row.
		for (String said : new String[] { "Bookmarked anna", "anna has been bookmarked earlier" }) {
			host.findViewById(R.id.actionmembers).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			until(() -> said.equals(ShadowToast.getTextOfLatestToast()));
		}
		assertEquals("anna", cell(list(5, BoomarksMembersActivity.class, R.id.list_bookmarhed_members, 1), 0, NAME));
	}

	@Test
	public void searchFormFindsMembersWhereTheyLive() throws Exception {
		signIn("bruno");
		Activity form = start(searchTab(1, NewSearchMembersActivity.class));
		// The form checks your gender first and then the gender you look for, each with a dialog,
		// before it searches.
		form.findViewById(R.id.big_search).performClick();
		assertEquals("Please select your gender", message());
		form.findViewById(R.id.Button_Iam_Man).performClick();
		form.findViewById(R.id.big_search).performClick();
		assertEquals("Please select the match gender you are looking for", message());
		form.findViewById(R.id.LokkingforButton_Iam_Women1).performClick();
		// pick() waits for the item to appear, since a spinner may be filled after the screen
		// opens.
		pick(form, R.id.spinner_mach_from, "25");
		pick(form, R.id.spinner_mach_to, "40");
		form.findViewById(R.id.big_search).performClick();
		ListView anywhere = start(next(form, NewSearchResultsActivity.class)).findViewById(R.id.list_newsearchresults);
		until(() -> anywhere.getCount() == 2); // the place left at "Select"
		// Country, state and city are picked in that order, and pick() waits each time for the
		// name to be listed.
		pick(form, R.id.spinner_country_ns, "France");
		pick(form, R.id.spinner_state_ns, "Ile-de-France");
		pick(form, R.id.spinner_city_ns, "Paris");
		form.findViewById(R.id.big_search).performClick();
		ListView list = start(next(form, NewSearchResultsActivity.class)).findViewById(R.id.list_newsearchresults);
		until(() -> list.getCount() == 1);
		// The search narrowed to Paris finds only anna and reports that in a toast.
		assertEquals("1 result found.", ShadowToast.getTextOfLatestToast());
		assertEquals("anna", cell(list, 0, FOUND));
	}

	@Test
	public void searchRulesSexesAgesOnlineAndPhoto() throws Exception {
		// carla signs in before bruno, so she is the one name the online filter "y" returns below.
		signIn("carla");
		signIn("bruno");
		// The looking value is passed as a sum: 1 + 4 finds three names, and 1 + 2 with ages 35 to
		// 45 finds two.
		assertEquals("[anna, carla, emmaeric]", found(1 + 4, "20", "103", "n", "n", 3));
		assertEquals("Total 3 results found.", ShadowToast.getTextOfLatestToast());
		assertEquals("[carla]", found(1, "20", "103", "y", "n", 1));
		assertEquals("[anna]", found(1, "20", "103", "n", "y", 1));
		assertEquals("[carla, dave]", found(1 + 2, "35", "45", "n", "n", 2));
		// Ages 20 to 25 match no one, and the dialog's positive button goes back to the search
		// screen.
		Activity none = start(search(1, "20", "25", "n", "n"));
		until(() -> "No search results available".equals(message()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> shadowOf(none).peekNextStartedActivity() != null);
		next(none, SearchMembersActivity.class);
	}

	@Test
	public void saveASearchAndRunItFromTheSavedList() throws Exception {
		signIn("bruno");
		// Searches with photos only, and the toast shows the results have loaded.
		Activity results = start(search(1, "20", "103", "n", "y"));
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		results.findViewById(R.id.Save_Button).performClick();
		Intent save = next(results, SaveSearchUi.class);
		// Tries a blank name, a new name and the same name again. Only the new name is saved, and
		// only that screen finishes, which t == tries[1] checks by reference.
		String[][] tries = { { "  ", "Please enter a valid name" }, { "With photos", "Search results saved" },
				{ "With photos", "You already have a search saved with the same name Please change the save search name" } };
		for (String[] t : tries) {
			Activity ui = start(save);
			((EditText) ui.findViewById(R.id.save_field)).setText(t[0]);
			((ViewGroup) ui.findViewById(R.id.save_field).getParent()).getChildAt(1).performClick();
			until(() -> t[1].equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(t == tries[1], ui.isFinishing());
		}
		// The saved tab lists the one search, and tapping it runs the search again with the same
		// result, anna.
		SavedSearchMembersActivity saved = (SavedSearchMembersActivity) start(searchTab(2, SavedSearchMembersActivity.class));
		until(() -> saved.getListAdapter() != null);
		assertEquals("1 saved search available.", ShadowToast.getTextOfLatestToast());
		assertEquals("With photos", cell(saved.getListView(), 0, R.id.item_title));
		saved.getListView().performItemClick(null, 0, 0);
		ListView found = start(next(saved, SearchFromSavedActivity.class)).findViewById(R.id.list_newsearchresults);
		until(() -> found.getCount() == 1);
		assertEquals("anna", cell(found, 0, FOUND));
	}

	@Test
	public void nearbyListsMembersByDistanceOrOffersSettings() throws Exception {
		signIn("bruno");
		// With location off, the screen shows a dialog: skip goes home, and settings opens the
		// system location settings.
		locate(false, 0, 0);
		NearByActivity near = (NearByActivity) start(nearby());
		ShadowDialog.getLatestDialog().findViewById(R.id.skip).performClick();
		next(near, HomeScreenActivity.class);
		near = (NearByActivity) start(nearby());
		ShadowDialog.getLatestDialog().findViewById(R.id.gotosettings).performClick();
		Intent settings = shadowOf(near).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		// Coming back canceled, or with location on but no fix yet, also leads home.
		shadowOf(near).receiveResult(settings, Activity.RESULT_CANCELED, null);
		next(near, HomeScreenActivity.class);
		near = (NearByActivity) start(nearby());
		ShadowDialog.getLatestDialog().findViewById(R.id.gotosettings).performClick();
		locate(true, 0, 0); // turned on, no position yet
		shadowOf(near).receiveResult(shadowOf(near).getNextStartedActivity(), Activity.RESULT_OK, null);
		next(near, HomeScreenActivity.class);

		// A fix near Paris gives two members ordered by distance, anna first at 4.6 km. nearby()
		// always passes 0.0 extras, so only the location manager differs between these starts.
		locate(true, 48.8606, 2.29);
		ListView list = start(nearby()).findViewById(R.id.list_nearby);
		until(() -> list.getCount() == 2);
		assertEquals("anna", cell(list, 0, NAME));
		assertEquals("4.6 Kilometers Away", cell(list, 0, R.id.member_results_place_city));
		assertEquals("dave", cell(list, 1, NAME));
	}

	// ---- helpers ----

	static void join(String name) {
		// Registers a member through the Join endpoint with %22-quoted values, %22 and %40 being
		// URL-encoded quote and @. Sex is always 2 and the birthdate is 1990-1-1.
		ConnectToNetwork.getData("Join/index.php?email=%22" + name + "%40example.com%22&username=%22" + name
				+ "%22&sex=2&birthdate=%221990-1-1%22", true);
	}

	/**
	 * Builds the activity class the intent names and runs setup(). Class.forName throws if the
	 * class is absent, and asSubclass throws if it is not an Activity.
	 */
	static Activity start(Intent in) throws Exception {
		return Robolectric.buildActivity(Class.forName(in.getComponent().getClassName()).asSubclass(Activity.class), in)
				.setup().get();
	}

	/**
	 * Opens the members screen and returns the intent for its tab i: 1 new, 2 online, 3 watches, 4
	 * featured, 5 bookmarks.
	 */
	static Intent members(int i, Class<?> screen) {
		return tab(Robolectric.buildActivity(MembersActivityMod.class).setup().get().getTabHost(), i, screen);
	}

	/**
	 * The same for the search screen, where tab 1 is the form and tab 2 the saved searches.
	 */
	static Intent searchTab(int i, Class<?> screen) {
		return tab(Robolectric.buildActivity(SearchMembersActivity.class).setup().get().getTabHost(), i, screen);
	}

	/**
	 * Starts a members tab and waits until its list holds exactly that many rows.
	 */
	static ListView list(int i, Class<?> screen, int id, int rows) throws Exception {
		ListView l = start(members(i, screen)).findViewById(id);
		until(() -> l.getCount() == rows);
		return l;
	}

	/**
	 * Builds a fresh row view from the adapter, with no recycled view, and reads one TextView's
	 * text. The row must be below the adapter's count.
	 */
	static String cell(ListView l, int row, int id) {
		return ((TextView) l.getAdapter().getView(row, null, l).findViewById(id)).getText().toString();
	}

	/**
	 * Gives null when no alert has been shown since the last reset.
	 */
	static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Opens a member's profile by a tap in the featured tab. */
	static OtherMemberProfileActivity profile(String name) throws Exception {
		// The featured list is expected to hold exactly two rows. If no row matches the name,
		// nothing is clicked.
		ListView list = list(4, FeaturedMembersActivity.class, R.id.list_featured_members, 2);
		for (int i = 0; i < 2; i++)
			if (cell(list, i, NAME).equals(name))
				list.performItemClick(null, i, i);
		// The list's context is the featured activity, and the profile is started from it.
		return (OtherMemberProfileActivity) start(next((Activity) list.getContext(), OtherMemberProfileActivity.class));
	}

	/** Scrolls a list of 20 to its end while the site is down, then again once it is back. */
	void retried(Activity a, int id, int rows) {
		ListView l = a.findViewById(id);
		// The activity itself is the list's scroll listener.
		AbsListView.OnScrollListener user = (AbsListView.OnScrollListener) a;
		until(() -> l.getCount() == 20);
		// Clearing the latest dialog keeps an earlier one from satisfying the wait below.
		ShadowAlertDialog.reset();
		// Pointing SITE_URL at down/ makes the next page request fail, and mobile/ is set back
		// before the second try.
		MainActivity.SITE_URL = site.url() + "down/";
		user.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		l.setSelection(19);
		until(() -> "Could not connect with server".equals(message()));
		user.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		MainActivity.SITE_URL = site.url() + "mobile/";
		user.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		l.setSelection(19);
		// The page that failed is loaded on this try, so the count reaches the expected total.
		until(() -> l.getCount() == rows);
	}

	/** Makes every member featured, as the site's staff can. */
	static void feature(Site site) throws Exception {
		// Reflection reaches Site's members list and each Member's featured flag, and an unknown
		// field name throws NoSuchFieldException.
		Field members = Site.class.getDeclaredField("members"), featured = Class.forName("datingsite.Site$Member").getDeclaredField("featured");
		members.setAccessible(true);
		featured.setAccessible(true);
		for (Object m : (List<?>) members.get(site))
			featured.setBoolean(m, true);
	}

	static void pick(Activity form, int spinner, String item) {
		Spinner s = form.findViewById(spinner);
		// Retries until the spinner holds an item whose text equals the one asked for, then
		// selects it without animation.
		until(() -> {
			for (int i = 0; i < s.getCount(); i++)
				if (item.equals(s.getItemAtPosition(i).toString())) {
					s.setSelection(i, false);
					return true;
				}
			return false;
		});
	}

	static Intent search(int looking, String from, String to, String online, String photo) {
		// Builds the search results intent: gender 2, the looking-for sum as passed, ages as
		// strings, online and photo as y or n, and every place field empty.
		return new Intent(RuntimeEnvironment.getApplication(), NewSearchResultsActivity.class).putExtra("$im_gender", 2)
				.putExtra("$im_lookingfor", looking).putExtra("$match_from", from).putExtra("$match_to", to)
				.putExtra("$with_pic", photo).putExtra("$online", online).putExtra("$miles", "").putExtra("$zip", "")
				.putExtra("$country", "").putExtra("$state", "").putExtra("$city", "");
	}

	/**
	 * Names of the first count rows in List.toString form, for example [carla, dave].
	 */
	static String found(int looking, String from, String to, String online, String photo, int count) throws Exception {
		ListView l = start(search(looking, from, to, online, photo)).findViewById(R.id.list_newsearchresults);
		until(() -> l.getCount() == count);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < count; i++)
			names.add(cell(l, i, FOUND));
		return names.toString();
	}

	/**
	 * Turns both the GPS and network providers on or off. A last known fix is set only when
	 * location is on and lat is not 0, so lat 0 stands for "no position yet".
	 */
	static void locate(boolean on, double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		shadowOf(lm).setLastKnownLocation(fix.getProvider(), on && lat != 0 ? fix : null);
	}

	static Intent nearby() {
		return new Intent(RuntimeEnvironment.getApplication(), NearByActivity.class).putExtra("$latitude", 0.0)
				.putExtra("$longitude", 0.0);
	}
}
