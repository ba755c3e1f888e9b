/*
 * Robolectric tests drive the home screen, the member's own profile, the photo gallery, the
 * full-screen photo viewer, the camera upload screen and the information tabs against the test
 * site. They check what each screen shows, then read the site's JSON answers to confirm what
 * changed. Every test begins with signIn, and the helpers at the end build their site requests
 * from MainActivity's static SESSION_KEY and MY_PROFILE_ID. Those helpers compare shown bitmaps
 * pixel by pixel, write a small test image, run one upload through CameraActivity, and read photo
 * lists, delete results and profile details.
 */
package com.selridex.mydating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevio.mydating.R;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.SetImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class HomeAndPhotosTest extends AppTest {

	@Test
	public void homeShowsLogoPictureCountsAndOpensEachSection() throws Exception {
		signIn("bruno");
		// Bruno sends a chat message and a mail to member 1 before anna signs in, so her home
		// screen has counts to show; member 1 is the id the NotificationCount call below queries.
		ConnectToNetwork.getData("PrivateChatMsgSending/?sid=2&skey=" + MainActivity.SESSION_KEY + "&rid=1&msg=Hi", true);
		ConnectToNetwork.getData("ComposeNewMessage/?sender=2&recipient=1&sub=Hi&msg=Hello&skey=" + MainActivity.SESSION_KEY, true);
		signIn("anna");
		ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		HomeScreenActivity home = controller.get();
		// shows compares with Bitmap.sameAs, so the logo must match the stub file's size and
		// pixels, not just be non-null.
		until(() -> shows(home, R.id.Selridex_Icon, BitmapFactory.decodeFile("stubs/datingsite/images/androidlogo.png")));
		until(() -> shows(home, R.id.ProfileImage, BitmapFactory.decodeFile("stubs/datingsite/images/photo1.jpg")));
		// pictures read again from the cache leave no file open
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
			SetImage.getImageResource(MainActivity.MY_PROFILE_IMAGE_URL, 1, home);
		assertTrue(new File("/proc/self/fd").list().length < open + 20);
		until(() -> "1".equals(text(home, R.id.Notification_Number)));
		// The mail icon is looked up by name through reflection, for example mailcount 1 gives
		// R.drawable.mail1. getInt(null) works because R fields are static, and a count with no
		// matching drawable throws NoSuchFieldException.
		int mails = new JSONObject(ConnectToNetwork.getData("NotificationCount/?pid=1&skey=" + MainActivity.SESSION_KEY, true)).getInt("mailcount");
		int icon = R.drawable.class.getField("mail" + mails).getInt(null);
		assertTrue(shows(home, R.id.mailbox_menu, BitmapFactory.decodeResource(home.getResources(), icon)));

		// The buttons and screens arrays are parallel, nine entries each, so the button at index i
		// must start screens[i]; reorder both together.
		int[] buttons = { R.id.search_menu, R.id.myprofile_menu, R.id.myphotos_menu, R.id.mailbox_menu, R.id.members_menu,
				R.id.news_feed, R.id.near_by, R.id.Button_Information, R.id.Notification_Number };
		Class<?>[] screens = { SearchMembersActivity.class, MyProfileActivity.class, MyPhotoGallery.class, MailboxActivity.class,
				MembersActivityMod.class, NFeedActivity.class, NearByActivity.class, InformationActivity.class, NotificationActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			next(home, screens[i]);
		}
		// Pause, stop and destroy run the activity's full teardown, so work it leaves running
		// cannot leak into later tests.
		controller.pause().stop().destroy();
	}

	@Test
	public void homeShowsTheBundledLogoWhenTheSiteHasNone() throws Exception {
		signIn("carla");
		// SITE_URL now points at a "nowhere/" path under IMAGE_URL, where the test expects no
		// logo, so the bundled defaultlogo must be used.
		MainActivity.SITE_URL = MainActivity.IMAGE_URL + "nowhere/";
		ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		HomeScreenActivity home = controller.get();
		until(() -> shows(home, R.id.ProfileImage, BitmapFactory.decodeResource(home.getResources(), R.drawable.women)));
		// No polling here: the logo is expected to be set by the time the profile image has
		// appeared.
		assertTrue(shows(home, R.id.Selridex_Icon, BitmapFactory.decodeResource(home.getResources(), R.drawable.defaultlogo)));
		controller.pause().stop().destroy();
	}

	@Test
	public void myProfileShowsDetailsAndReadMore() throws Exception {
		signIn("anna");
		Intent mine = fromHome(R.id.myprofile_menu, MyProfileActivity.class);
		// While this block holds the site's lock, the profile request stays unanswered.
		synchronized (site) { // left while the profile still loads
			ActivityController<MyProfileActivity> left = Robolectric.buildActivity(MyProfileActivity.class, mine).setup();
			// The latest dialog right after setup is the loading dialog, captured so the test can
			// check it after the destroy.
			Dialog loading = ShadowDialog.getLatestDialog();
			left.pause().stop().destroy();
			assertEquals(false, loading.isShowing());
		}
		// A second launch with the same intent, this time with no lock held, lets the profile load
		// fully.
		ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class, mine).setup();
		MyProfileActivity profile = controller.get();
		until(() -> "anna".equals(text(profile, R.id.tv_username)));
		assertEquals("Female", text(profile, R.id.txt_iam));
		assertEquals("Anna Martin", text(profile, R.id.txt_realname));
		assertEquals("Coffee, books and long walks", text(profile, R.id.txt_headings));
		// The month has no leading zero, so the expected date reads 1995-3-14 rather than
		// 1995-03-14.
		assertEquals("1995-3-14", text(profile, R.id.txt_dob));
		until(() -> shows(profile, R.id.memberphoto, BitmapFactory.decodeFile("stubs/datingsite/images/photo1.jpg")));

		profile.findViewById(R.id.txt_readmoremp).performClick();
		// next returns the intent the profile started, and the test builds ReadMore from it.
		Activity more = Robolectric.buildActivity(ReadMore.class, next(profile, ReadMore.class)).setup().get();
		assertTrue(text(more, R.id.readmore_txt).startsWith("I moved to Paris five years ago"));
		controller.pause().stop().destroy();
	}

	@Test
	public void myPhotosViewSwipeSaveAndDelete() throws Exception {
		signIn("anna");
		ActivityController<MyPhotoGallery> controller = Robolectric.buildActivity(MyPhotoGallery.class,
				fromHome(R.id.myphotos_menu, MyPhotoGallery.class)).setup();
		MyPhotoGallery gallery = controller.get();
		GridView grid = gallery.findViewById(R.id.mygallerygrid);
		// Anna starts with two photos. Later tests rely on that count: ten after eight uploads,
		// and one after a delete.
		until(() -> grid.getAdapter().getCount() == 2);

		grid.performItemClick(null, 0, 0);
		ActivityController<ShowImagePhoto> viewer = Robolectric.buildActivity(ShowImagePhoto.class, next(gallery, ShowImagePhoto.class)).setup();
		ShowImagePhoto photo = viewer.get();
		// The counter reads position/total, counting from 1.
		until(() -> "1/2".equals(text(photo, R.id.fullview_image_count)));
		assertTrue(shows(photo, R.id.fullview_image, BitmapFactory.decodeFile("stubs/datingsite/images/photo1.jpg")));
		// Two taps 100 ms apart at x 150, with no movement, make a double tap; the dialog it opens
		// is captured next.
		touch(photo, 0, 150, 150);
		touch(photo, 100, 150, 150);
		Dialog shown = ShadowDialog.getLatestDialog();
		// A leftward swipe from x 300 to 20 while that dialog is up must open no other dialog.
		touch(photo, 0, 300, 20);
		assertSame(shown, ShadowDialog.getLatestDialog());
		touch(photo, 0, 150, 150);
		touch(photo, 100, 150, 150);
		// The counter is awaited only after the second double tap; the same leftward swipe then
		// advances to the second photo.
		touch(photo, 0, 300, 20);
		until(() -> "2/2".equals(text(photo, R.id.fullview_image_count)));
		// A rightward swipe from x 20 to 300 goes back to the first photo.
		touch(photo, 0, 20, 300);
		until(() -> "1/2".equals(text(photo, R.id.fullview_image_count)));

		shadowOf(photo).clickMenuItem(R.id.my_photo_download);
		assertEquals("Saved image to MDAstore", ShadowToast.getTextOfLatestToast());
		String[] saved = new File(Environment.getExternalStorageDirectory(), "MDAstore").list();
		LocalDate today = LocalDate.now();
		assertEquals(1, saved.length);
		// The saved name starts with day, month and year joined with no separators or padding,
		// then '_'. A one-digit day or month therefore gives a shorter prefix. The length check of
		// 1 needs MDAstore to be empty beforehand.
		assertTrue(saved[0].startsWith(today.getDayOfMonth() + "" + today.getMonthValue() + today.getYear() + "_"));
		viewer.pause().stop().destroy();

		// The long-click listener is called directly with a null view; dialog item 0 is the delete
		// choice, as the toast shows.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		until(() -> "Image deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, grid.getAdapter().getCount());
		// Both the grid and the site must agree on one remaining photo.
		assertEquals(1, photos("1").getInt("count"));
		controller.pause().stop().destroy();

		signIn("carla");
		controller = Robolectric.buildActivity(MyPhotoGallery.class).setup();
		// Carla has no photos, so the gallery only shows a toast.
		until(() -> "No photos yet uploaded".equals(ShadowToast.getTextOfLatestToast()));
		controller.pause().stop().destroy();
	}

	@Test
	public void uploadFromHomeAndFromTheGallery() throws Exception {
		signIn("carla");
		ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		HomeScreenActivity home = controller.get();
		home.findViewById(R.id.CameraButton).performClick();
		// Item 0 of the upload dialog asks for the camera, which must start an image-capture
		// intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent capture = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The camera is simulated by writing the 40x30 PNG at the EXTRA_OUTPUT path before
		// returning RESULT_OK with an empty intent.
		writeImage(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(home).receiveResult(capture, Activity.RESULT_OK, new Intent());
		upload(next(home, CameraActivity.class), HomeScreenActivity.class);
		// Carla's new photo becomes her profile picture, under a thumbnail path carrying her
		// member id 3.
		until(() -> MainActivity.MY_PROFILE_IMAGE_URL.startsWith("photos/thumb_3_"));
		// The width of 40 matches writeImage's bitmap, which shows that the uploaded picture
		// itself is displayed.
		until(() -> shown(home, R.id.ProfileImage).getWidth() == 40);
		controller.pause().stop().destroy();

		ActivityController<MyPhotoGallery> photos = Robolectric.buildActivity(MyPhotoGallery.class).setup();
		MyPhotoGallery gallery = photos.get();
		gallery.findViewById(R.id.myphotos_addphoto).performClick();
		// Item 1 asks for a picked image, which must go through a chooser intent; the result
		// carries the file's Uri as data.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		File picked = File.createTempFile("picked", ".png");
		writeImage(picked);
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent back = upload(next(gallery, CameraActivity.class), MyPhotoGallery.class);
		photos.pause().stop().destroy();

		// The gallery is reopened with the intent the upload returned, as the app would do after
		// uploading.
		photos = Robolectric.buildActivity(MyPhotoGallery.class, back).setup();
		GridView grid = photos.get().findViewById(R.id.mygallerygrid);
		until(() -> grid.getAdapter().getCount() == 2);
		// The newest upload comes first in the grid and equals the current profile image.
		assertEquals(MainActivity.MY_PROFILE_IMAGE_URL, grid.getAdapter().getItem(0));
		photos.pause().stop().destroy();

		// a picture from the site, sent with no orientation
		upload(new Intent().putExtra("$path", site.url() + MainActivity.MY_PROFILE_IMAGE_URL).putExtra("$from", 78), MyPhotoGallery.class);
		assertEquals(3, photos("3").getInt("count"));
	}

	@Test
	public void uploadStopsAtTheLimitUntilAPhotoIsDeleted() throws Exception {
		signIn("anna");
		File image = File.createTempFile("limit", ".png");
		writeImage(image);
		// No "$path" is needed on screen: the intent supplies the file, an orientation of "0" and
		// the same "$from" value as the other uploads.
		Intent camera = new Intent().putExtra("$path", image.getPath()).putExtra("$orientation", "0").putExtra("$from", 78);
		// For i from 2 to 9 that is eight uploads, taking anna from two photos to ten.
		for (int i = 2; i < 10; i++)
			upload(camera, MyPhotoGallery.class);
		assertEquals(10, photos("1").getInt("count"));

		// An eleventh upload is refused with a toast, and the count stays at ten.
		Activity refused = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
		refused.findViewById(R.id.cam_button1).performClick();
		until(() -> ShadowToast.showedToast("You have reached the limit. You will have to delete the existing images in Photos to upload new ones"));
		next(refused, MyPhotoGallery.class);
		assertEquals(10, photos("1").getInt("count"));

		// Deleting photo 1 frees one place, so the next upload succeeds and the count is ten
		// again.
		assertEquals("Success", delete("1"));
		upload(camera, MyPhotoGallery.class);
		assertEquals(10, photos("1").getInt("count"));
	}

	@Test
	public void deletingMovesTheProfilePictureAndSparesOthersPhotos() throws Exception {
		signIn("anna");
		// Photo id 3 does not belong to anna's session, so it is refused and member 2 keeps its
		// single photo.
		assertEquals("No such photo", delete("3"));
		assertEquals(1, photos("2").getInt("count"));

		// Index 1 is anna's second photo; deleting photo 1, her profile picture, must make this
		// one the profile image.
		String second = photos("1").getJSONArray("result").getJSONObject(1).getString("Photo");
		assertEquals("Success", delete("1"));
		assertEquals(second, detail().getString("Profile_Image"));
		delete("2");
		// With no photos left, the profile image becomes an empty string.
		assertEquals("", detail().getString("Profile_Image"));
	}

	@Test
	public void informationTabsShowTheSitePages() throws Exception {
		signIn("anna");
		InformationActivity info = Robolectric.buildActivity(InformationActivity.class,
				fromHome(R.id.Button_Information, InformationActivity.class)).setup().get();
		List<Class<? extends Activity>> pages = Arrays.asList(AboutusActivity.class, TermsofUseInformationActivity.class,
				PrivacyPolicyActivity.class);
		// The terms text holds a literal '#', which page() keeps only if the loaded data carried
		// it encoded, since page() cuts at the first raw '#'.
		String[] texts = { "<h2>About us</h2>", "Terms of use: be kind, be honest, be over 20, and never share another member's pictures. Rule #1: have fun.",
				"<h2>Privacy policy</h2>" };
		for (int i = 0; i < 3; i++) {
			WebView web;
			// Inside this lock the site cannot answer, so the tab must open with no data loaded,
			// and fill in once the lock is released.
			synchronized (site) { // a slow site: the page opens at once, and shows the text when it comes
				web = Robolectric.buildActivity(pages.get(i), tab(info.getTabHost(), i + 1, pages.get(i))).setup().get().findViewById(R.id.webview);
				assertNull(shadowOf(web).getLastLoadData());
			}
			String text = texts[i];
			until(() -> shadowOf(web).getLastLoadData() != null && page(web).startsWith(text));
		}
		Activity full = Robolectric.buildActivity(FullVersionActivity.class, tab(info.getTabHost(), 4, FullVersionActivity.class)).setup().get();
		// The full-version tab loads the site URL without its trailing slash and also sends
		// SITE_URL to a browser.
		assertEquals(site.url().replaceAll("/$", ""), shadowOf((WebView) full.findViewById(R.id.webview1)).getLastLoadedUrl());
		Intent browser = shadowOf(full).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(MainActivity.SITE_URL, browser.getDataString());
		// Both URLs are fetched over real HTTP and must serve the site's home page.
		for (String url : new String[] { shadowOf((WebView) full.findViewById(R.id.webview1)).getLastLoadedUrl(), browser.getDataString() })
			try (InputStream home = new URL(url).openStream()) {
				assertTrue(new String(home.readAllBytes(), "UTF-8").startsWith("<h1>MyDating</h1>"));
			}
	}

	/** What a web view shows of the data loaded: base64 decoded, other data read as a URL, which ends at a '#'. */
	private static String page(WebView web) {
		ShadowWebView.LoadData d = shadowOf(web).getLastLoadData();
		// Base64 data is decoded as UTF-8. Any other data is URL-decoded after dropping everything
		// from the first '#'.
		return "base64".equals(d.encoding) ? new String(Base64.decode(d.data, Base64.DEFAULT), StandardCharsets.UTF_8)
				: Uri.decode(d.data.split("#")[0]);
	}

	private static Bitmap shown(Activity a, int id) {
		Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
		// Null is returned for a missing drawable or one that is not a BitmapDrawable, so shows()
		// treats such cases as a mismatch.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private static boolean shows(Activity a, int id, Bitmap expected) {
		Bitmap b = shown(a, id);
		return b != null && b.sameAs(expected);
	}

	private static void writeImage(File f) throws Exception {
		// The parent folder is created first, because the camera output path may point into a
		// folder that does not exist yet.
		f.getParentFile().mkdirs();
		// The 40x30 blue bitmap gives later checks a known width; PNG is lossless, so the quality
		// argument has no effect.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Starts CameraActivity, sends the picture and answers where it went next. */
	private static Intent upload(Intent camera, Class<?> then) {
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, camera).setup();
		CameraActivity cam = controller.get();
		// cam.data must be loaded before the send button is clicked.
		until(() -> cam.data != null);
		// Toasts are reset so the "Photo uploaded" check sees only this upload's toasts.
		ShadowToast.reset();
		cam.findViewById(R.id.cam_button1).performClick();
		// The test waits until the screen starts its next activity, which marks the end of the
		// upload.
		until(() -> shadowOf(cam).peekNextStartedActivity() != null);
		assertTrue(ShadowToast.showedToast("Photo uploaded"));
		Intent next = next(cam, then);
		controller.pause().stop().destroy();
		return next;
	}

	private static JSONObject photos(String id) throws Exception {
		return new JSONObject(ConnectToNetwork.getData("ViewPhotos/?id=" + id + "&skey=" + MainActivity.SESSION_KEY, true));
	}

	private static String delete(String photoId) throws Exception {
		// The site's "Message" field is returned as is, for example "Success" or "No such photo".
		return new JSONObject(ConnectToNetwork.getData("Delete_Photo/?photo_id=" + photoId + "&pid=" + MainActivity.MY_PROFILE_ID
				+ "&skey=" + MainActivity.SESSION_KEY, true)).getString("Message");
	}

	private static JSONObject detail() throws Exception {
		return new JSONObject(ConnectToNetwork.getData("/Profile_Detail/index.php?id=" + MainActivity.MY_PROFILE_ID + "&skey="
				+ MainActivity.SESSION_KEY, true));
	}

	/** A finger put down at x, after ms from now, and lifted at toX 20 ms later. */
	private static void touch(Activity a, long after, float x, float toX) {
		// With touch(a, 0, 300, 20) the finger goes down at x 300, passes x 160 at t+10 and lifts
		// at x 20 at t+20: a 280-pixel leftward swipe along y 200.
		long t = SystemClock.uptimeMillis() + after;
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x + toX) / 2, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	/** The content intent of tab i, which must open the screen. */
	private static Intent fromHome(int button, Class<?> screen) {
		// A throwaway home screen is built, the button is clicked and the started intent is kept,
		// so the caller can launch that screen itself.
		ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		home.get().findViewById(button).performClick();
		Intent next = next(home.get(), screen);
		home.pause().stop().destroy();
		return next;
	}
}
