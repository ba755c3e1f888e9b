/*
 * Tests the news feed screen and the screens it opens. Coverage includes rows as a person sees
 * them, likes and comments kept across refreshes, who-liked lists, full-size uploads, and reused
 * list views that show their own entry and pictures. The static helpers open a signed-in feed and
 * scroll a row into view. They also flatten a row's visible texts into "a | b | " strings and
 * rebuild a row of the same class for a chosen entry. Finally, they watch executor thread pools,
 * so tests can require that threads a screen started end once idle.
 */
package com.selridex.mydating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevio.mydating.R;
import com.selridex.mydating.newsfeeds.rows.FeedFriendAdd;
import com.selridex.mydating.newsfeeds.rows.FeedRow;
import com.selridex.mydating.newsfeeds.rows.ImageDownloader;
import com.selridex.mydating.util.CacheMemmory;
import com.selridex.mydating.util.ConnectToNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FeedTest extends AppTest {

	/**
	 * The blog row's texts up to its comment count; tests append the counts and buttons they
	 * expect after it.
	 */
	static final String BLOG = "bruno added a new blog post. | Sunday lunch | Ten friends, one pot of bouillabaisse. | 06-08-2025 12:30:00 | ";

	static NFeedActivity openFeed(String username) throws Exception {
		signIn(username);
		NFeedActivity feed = Robolectric.buildActivity(NFeedActivity.class).setup().get();
		// The feed loads in the background, so it counts as ready once the list has any child
		// view.
		until(() -> feed.newsfeed_List.getChildCount() > 0);
		return feed;
	}

	static void refresh(NFeedActivity feed) {
		// The refresh is done only when a new adapter is in place and has rows. Comparing with the
		// old adapter keeps the wait from ending on the rows still shown from before.
		Object old = feed.newsfeedAdapter;
		feed.refresh.performClick();
		until(() -> feed.newsfeedAdapter != old && feed.newsfeed_List.getChildCount() > 0);
	}

	/** The row at a position, scrolled into view. */
	static View row(NFeedActivity feed, int position) {
		ListView list = feed.newsfeed_List;
		if (position < list.getFirstVisiblePosition() || position >= list.getFirstVisiblePosition() + list.getChildCount()) {
			list.setSelection(position);
			until(() -> position >= list.getFirstVisiblePosition() && position < list.getFirstVisiblePosition() + list.getChildCount());
		}
		// Only visible positions have child views, indexed from the first visible one. For
		// example, position 6 with first visible 4 is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The texts a person sees in a row, in order. */
	static String shown(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		// Hidden views and empty texts add nothing. A TextView adds "text | ", and groups recurse
		// in child order.
		if (v instanceof TextView)
			return ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() + " | " : "";
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += shown(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** The site's feed entries, as the feed screen reads them. */
	static JSONArray entries() throws Exception {
		return new JSONObject(ConnectToNetwork.getData("News_Feed_View/?pid=" + MainActivity.MY_PROFILE_ID + "&skey=" + MainActivity.SESSION_KEY, true))
				.getJSONArray("result");
	}

	/** The kind of row the feed made for position i, built for the given entry. */
	static FeedRow rowFor(NFeedActivity feed, int i, JSONObject entry) throws Exception {
		// Reflection calls the row class's (LayoutInflater, Newsfeed) constructor, so any row kind
		// the feed chose can be rebuilt without naming it.
		return feed.newslist.get(i).getClass().getConstructor(LayoutInflater.class, Newsfeed.class).newInstance(feed.getLayoutInflater(), new Newsfeed(entry));
	}

	static CacheMemmory cache(NFeedActivity feed) {
		// A new cache each time means any picture found in it was downloaded during this test.
		CacheMemmory cache = new CacheMemmory();
		cache.setContext(feed);
		return cache;
	}

	static String pic(FeedRow row, boolean friend) {
		Newsfeed d = row.getFeedData();
		// The test expects pictures cached under their url, then "?", then the sex value. friend
		// selects the second picture of a friend-add row.
		return friend ? d.getFriendPic() + "?" + d.getFriendSex() : d.getProfilePic() + "?" + d.getMemberSex();
	}

	static Bitmap bitmap(View row, int id) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
	}

	/** The thread pools with live threads, by name ("pool-3"). */
	static Set<String> pools() {
		Set<String> pools = new HashSet<String>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().matches("pool-\\d+-thread-\\d+"))
				pools.add(t.getName().replaceAll("-thread-.*", ""));
		return pools;
	}

	/** The threads of pools started since "before" end once idle, as those of a screen left behind should. */
	static void poolThreadsEnd(Set<String> before) {
		// Passes once every pool with a live thread was already in the snapshot, so pools created
		// since must have lost all their threads within until's limit.
		until(() -> before.containsAll(pools()));
	}

	@Test
	public void feedListsEachKindOfRowAndOpensProfiles() throws Exception {
		NFeedActivity feed = openFeed("anna");
		List<String> kinds = new ArrayList<String>(), rows = new ArrayList<String>();
		for (int i = 0; i < feed.newslist.size(); i++) {
			kinds.add(feed.newslist.get(i).getClass().getSimpleName());
			rows.add(shown(row(feed, i)));
		}
		// The kinds and visible texts of the nine entries the site starts with. The member's own
		// status row has no Like, and the group rows have no Comment.
		assertEquals(Arrays.asList("FeedAnonymous", "FeedImageUpload", "FeedBlog", "FeedFriendAdd", "FeedEvents", "FeedEvents",
				"FeedAnonymous", "FeedAnonymous", "FeedAnonymous"), kinds);
		assertEquals(Arrays.asList(
				"anna updated status as Reading in the Jardin du Luxembourg | 06-10-2025 16:20:00 | 0 | Comment | 0 | ",
				"bruno uploaded an image | 06-09-2025 18:00:00 | 0 | Comment | 0 | Like | ",
				BLOG + "1 | Comment | 1 | Like | ",
				"dave is now friend with | anna | 06-07-2025 09:00:00 | 0 | Comment | 0 | Like | ",
				"dave added an event | Beach clean-up | Ocean Beach, Saturday 9am, gloves provided. | 06-06-2025 10:00:00 | 0 | Comment | 0 | Like | ",
				"carla just joined group | Berlin cyclists | 06-05-2025 19:45:00 | 0 | Like | ",
				"carla uploaded new video file: Tempelhof at dusk | A short film from the old airfield. | 06-04-2025 21:10:00 | 0 | Comment | 0 | Like | ",
				"dave created a group | 06-03-2025 08:15:00 | 0 | Like | ",
				"emmaeric updated status as Game night on Friday, who is in? | 06-02-2025 20:00:00 | 0 | Comment | 1 | Unlike | "), rows);

		// In the friend-add row the first picture is the member who added a friend (id 4). The
		// second is the signed-in member, which opens My Profile instead.
		row(feed, 3).findViewById(R.id.news_item_profpic).performClick();
		assertEquals("4", next(feed, OtherMemberProfileActivity.class).getStringExtra("$memberid"));
		row(feed, 3).findViewById(R.id.news_item_friendadd_friendpic).performClick();
		next(feed, MyProfileActivity.class);
		row(feed, 0).findViewById(R.id.news_item_profpic).performClick();
		next(feed, MyProfileActivity.class);

		// someone joins the site, as sign-up does; refresh shows it on top
		ConnectToNetwork.getData("Join/index.php?email=%22hanna@example.com%22&username=%22hanna%22&password=%22x%22&sex=1&match_sex=2"
				+ "&birthdate=%221994-2-2%22&match_agerange=%2225-40%22&country_id=%22FR%22&state_id=%2275%22&city_id=%22PAR%22", true);
		refresh(feed);
		// After the join, refresh shows ten rows with the new member on top and a relative time.
		assertEquals(10, feed.newsfeed_List.getCount());
		assertEquals("hanna joined our site | A few seconds ago | 0 | Comment | 0 | Like | ", shown(row(feed, 0)));
	}

	@Test
	public void reusedRowsShowTheirOwnPictures() throws Exception {
		NFeedActivity feed = openFeed("anna");
		JSONArray entries = entries();
		// each kind of row shows its entry in a view whose earlier entry's pictures are still loading
		for (int[] p : new int[][] {{0, 8}, {1, 0}, {2, 0}, {3, 1}, {4, 5}}) {
			// A copy of entry p[0] with the member fields of entry p[1] and an empty friend
			// picture. A row built from it loads different pictures into the same kind of view.
			JSONObject earlier = new JSONObject(entries.getJSONObject(p[0]).toString()).put("Friend_Pic", "").put("FriendSex", "4");
			for (String k : new String[] {"userId", "username", "sex", "Profile_Pic"})
				earlier.put(k, entries.getJSONObject(p[1]).get(k));
			FeedRow row = rowFor(feed, p[0], entries.getJSONObject(p[0])), before = rowFor(feed, p[0], earlier);
			boolean friend = row instanceof FeedFriendAdd;
			CacheMemmory cache = cache(feed);
			ImageDownloader images = new ImageDownloader(cache);
			// Loads this row's own pictures into the cache through a throwaway view first, so
			// later only the earlier row's downloads are pending.
			row.getFeedView(0, null, images);
			until(() -> cache.get(pic(row, false)) != null && (!friend || cache.get(pic(row, true)) != null));
			// The view is first bound to the earlier entry and then rebound to this row. Its
			// pictures land after the rebind, and the view must still show this row's pictures.
			View v = row.getFeedView(0, before.getFeedView(1, null, images), images);
			until(() -> cache.get(pic(before, false)) != null && (!friend || cache.get(pic(before, true)) != null));
			// Sleeping and then idling the main looper once lets any late image callbacks run
			// before the check.
			Thread.sleep(200);
			until(() -> true);
			assertSame(cache.get(pic(row, false)), bitmap(v, R.id.news_item_profpic));
			if (friend)
				assertSame(cache.get(pic(row, true)), bitmap(v, R.id.news_item_friendadd_friendpic));
		}
	}

	@Test
	public void likeAndUnlikeAreKept() throws Exception {
		NFeedActivity feed = openFeed("anna");
		// The member's own status row hides the like button.
		assertEquals(View.GONE, row(feed, 0).findViewById(R.id.like_btn).getVisibility());
		// Liking the blog row turns 1 like into 2 and Like into Unlike. The refresh shows the site
		// kept it, and unliking reverses both.
		row(feed, 2).findViewById(R.id.like_btn).performClick();
		until(() -> shown(row(feed, 2)).equals(BLOG + "1 | Comment | 2 | Unlike | "));
		refresh(feed);
		assertEquals(BLOG + "1 | Comment | 2 | Unlike | ", shown(row(feed, 2)));

		row(feed, 2).findViewById(R.id.like_btn).performClick();
		until(() -> shown(row(feed, 2)).equals(BLOG + "1 | Comment | 1 | Like | "));
		refresh(feed);
		assertEquals(BLOG + "1 | Comment | 1 | Like | ", shown(row(feed, 2)));
	}

	@Test
	public void commentsListAndPost() throws Exception {
		NFeedActivity feed = openFeed("anna");
		Set<String> before = pools();
		row(feed, 2).findViewById(R.id.comment_btn).performClick();
		Newsfeed_Comment comments = Robolectric.buildActivity(Newsfeed_Comment.class, next(feed, Newsfeed_Comment.class)).setup().get();
		until(() -> comments.comment_List.getChildCount() == 1);
		assertEquals("carla | Save me a bowl! | 06-08-2025 13:05:00 | ", shown(comments.comment_List.getChildAt(0)));
		// The comment screen's pools must lose their threads once the list has loaded.
		poolThreadsEnd(before);

		Dialog loading = ShadowDialog.getLatestDialog();
		comments.commentET.setText("   ");
		comments.Ok.performClick();
		// A blank comment must open no new dialog, so the latest one is still the earlier one.
		assertSame(loading, ShadowDialog.getLatestDialog());

		comments.commentET.setText("Count me in");
		comments.Ok.performClick();
		until(() -> comments.comment_List.getChildCount() == 2);
		// The posted comment appears as a second row by "Me". The feed row's comment count becomes
		// 2 without a refresh, and the refresh confirms the site kept it.
		assertEquals("Me | Count me in | A few seconds ago | ", shown(comments.comment_List.getChildAt(1)));
		until(() -> shown(row(feed, 2)).equals(BLOG + "2 | Comment | 1 | Like | "));
		refresh(feed);
		assertEquals(BLOG + "2 | Comment | 1 | Like | ", shown(row(feed, 2)));
	}

	@Test
	public void whoLikedOpensProfiles() throws Exception {
		NFeedActivity feed = openFeed("anna");
		row(feed, 4).findViewById(R.id.like_count).performClick();
		// The event row has no likes, so its count opens nothing; the blog row's single like opens
		// the list.
		assertNull(shadowOf(feed).getNextStartedActivity());

		row(feed, 2).findViewById(R.id.like_count).performClick();
		Like_details likes = Robolectric.buildActivity(Like_details.class, next(feed, Like_details.class)).setup().get();
		until(() -> likes.like_list.getChildCount() == 1);
		// android.R.id.content is the screen's content root, so shown reads the whole screen.
		assertEquals("People who like this | dave | ", shown(likes.findViewById(android.R.id.content)));
		likes.like_list.getChildAt(0).findViewById(R.id.like_list_profilepic).performClick();
		assertEquals("4", next(likes, OtherMemberProfileActivity.class).getStringExtra("$memberid"));
	}

	@Test
	public void uploadedPictureOpensFullSizeAndSaves() throws Exception {
		NFeedActivity feed = openFeed("anna");
		row(feed, 1).findViewById(R.id.news_item_imgupload_uploadedimg).performClick();
		ViewUploadedPic pic = Robolectric.buildActivity(ViewUploadedPic.class, next(feed, ViewUploadedPic.class)).setup().get();
		// Waits until the bitmap has loaded and is the one the image view shows; the upload is
		// expected to be 320 by 400.
		until(() -> pic.bitmap != null && ((BitmapDrawable) pic.img.getDrawable()).getBitmap() == pic.bitmap);
		assertEquals(320, pic.bitmap.getWidth());
		assertEquals(400, pic.bitmap.getHeight());
		shadowOf(pic).clickMenuItem(R.id.my_photo_download);
		assertEquals("Saved image to MDAstore", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void likeStateIsEachMembersOwn() throws Exception {
		NFeedActivity feed = openFeed("carla");
		// Seen by another member, the status row shows Like despite its one like. That member's
		// own group-join row has no like button.
		assertEquals("emmaeric updated status as Game night on Friday, who is in? | 06-02-2025 20:00:00 | 0 | Comment | 1 | Like | ",
				shown(row(feed, 8)));
		assertEquals("carla just joined group | Berlin cyclists | 06-05-2025 19:45:00 | 0 | ", shown(row(feed, 5)));
	}

	@Test
	public void scrolledRowsShowTheirOwnItem() throws Exception {
		NFeedActivity feed = openFeed("anna");
		// Scrolling to 6 and then back to 3 and 0 makes the list reuse views across positions
		// before rows 5 and 6 are checked.
		for (int p : new int[] {6, 3, 0})
			row(feed, p);
		assertEquals("carla just joined group | Berlin cyclists | 06-05-2025 19:45:00 | 0 | Like | ", shown(row(feed, 5)));
		assertEquals("carla uploaded new video file: Tempelhof at dusk | A short film from the old airfield. | 06-04-2025 21:10:00 | 0 | Comment | 0 | Like | ",
				shown(row(feed, 6)));
		// a forum entry (the stand-in has none, so one is made from the group join) in a view that showed a group join
		JSONObject join = entries().getJSONObject(5);
		ImageDownloader images = new ImageDownloader(cache(feed));
		// The forum row gets a view first used for the group join, as reuse would give it. It must
		// show the Comment and Like buttons that the join row hid.
		View v = rowFor(feed, 5, new JSONObject(join.toString()).put("entityType", "forum_add_topic")).getFeedView(0, rowFor(feed, 5, join).getFeedView(0, null, images), images);
		assertEquals("carla added a forum | Berlin cyclists | 06-05-2025 19:45:00 | 0 | Comment | 0 | Like | ", shown(v));
	}

	@Test
	public void expiredSessionLeavesTheFeed() throws Exception {
		signIn("anna");
		// A key the site never issued makes the feed's first request come back expired, which must
		// open the expiry screen. Peeking leaves the intent for next to check.
		MainActivity.SESSION_KEY = "old";
		NFeedActivity feed = Robolectric.buildActivity(NFeedActivity.class).setup().get();
		until(() -> shadowOf(feed).peekNextStartedActivity() != null);
		next(feed, SessionExpirationActivity.class);
	}
}
