/*
 * Robolectric tests cover the mailbox: the inbox and sent lists, the message screens with next and
 * previous, reply, delete, compose checks and mail sent from a member's profile. Other members act
 * through as(), which signs them in on its own session key and calls the site directly. This lets
 * a test deliver new mail while a screen is open and then read back totals. Tab screens are built
 * from the content intents of MailboxActivity's tab specs. Results of closed screens are handed
 * back with result(), as the system would on finish.
 */
package com.selridex.mydating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevio.mydating.R;
import com.selridex.mydating.util.ConnectToNetwork;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MailTest extends AppTest {

	/** Calls the site as another member, signed in apart from the app. */
	static JSONObject as(String user, String call) throws Exception {
		// A fresh session key for the given member is fetched and used only for this call.
		String skey = new JSONObject(ConnectToNetwork.getData("SignIn/?u=" + user + "&p=secret1", true)).getString("skey");
		// call must already contain a query string, since "&skey=" is appended;
		// "ViewInboxByLimit/?start=0&limit=20" gains its key at the end.
		return new JSONObject(ConnectToNetwork.getData(call + "&skey=" + skey, true));
	}

	/** Opens the mailbox and starts the tab's screen from its content intent, as the tab would. */
	static <T extends Activity> ActivityController<T> tab(Intent box, Class<T> type, String tag) {
		MailboxActivity mailbox = open(MailboxActivity.class, box);
		// The tab is found by its tag ("inbox" or "sent"), and its content intent starts the
		// screen outside the TabHost.
		return Robolectric.buildActivity(type, shadowOf(shadowOf(mailbox.getTabHost()).getSpecByTag(tag)).getContentAsIntent()).setup();
	}

	static ListView list(ActivityController<? extends Activity> c, int id, int rows) {
		ListView list = c.get().findViewById(id);
		until(() -> list.getCount() == rows);
		return list;
	}

	static int total(String user, String box) throws Exception {
		// box names the site call without its suffix, for example "ViewInbox" becomes
		// "ViewInboxByLimit"; only "Total rows" is read.
		return as(user, box + "ByLimit/?start=0&limit=20").getInt("Total rows");
	}

	static JSONObject newest(String user) throws Exception {
		// Row 0 of the first inbox page is the one the tests treat as the latest mail.
		return as(user, "ViewInboxByLimit/?start=0&limit=20").getJSONArray("result").getJSONObject(0);
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static ActivityController<MailboxInboxActivity> inbox() {
		return tab(null, MailboxInboxActivity.class, "inbox");
	}

	static View row(ListView list, int i) {
		// A null convertView makes the adapter build a fresh row that reflects its current data.
		return list.getAdapter().getView(i, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static boolean grey(ListView list, int i) {
		// A grey background marks an unread row in these tests; a background that is not a
		// ColorDrawable throws ClassCastException.
		return ((ColorDrawable) row(list, i).getBackground()).getColor() == list.getContext().getColor(R.color.lightgraycolor);
	}

	static void longPress(ListView list, int i, int item) {
		// The listener is called directly with a null view and an id equal to the position, then
		// the chosen dialog item is clicked.
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static void toast(String text) {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Hands a closed screen's result back to the screen that opened it. */
	static void result(Activity caller, IntentForResult opened, Activity closed) {
		// The closed screen's result code and intent reach the caller's onActivityResult.
		shadowOf(caller).receiveResult(opened.intent, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
	}

	/** The message screen's conversation once it shows that many bubbles. */
	static LinearLayout thread(Activity m, int bubbles) {
		LinearLayout thread = m.findViewById(R.id.inside_mail_conversationmsglayout);
		until(() -> thread.getChildCount() == bubbles);
		return thread;
	}

	@Test
	public void inboxListsMailsMarksUnreadAndTellsOfNewMail() throws Exception {
		signIn("anna");
		ActivityController<MailboxInboxActivity> c = inbox();
		// Anna has two inbox mails; the newest, from carla, is unread and the other is read.
		ListView list = list(c, R.id.list_mail_inbox, 2);
		assertEquals("carla", text(row(list, 0), R.id.mail_list_item_member_name));
		assertTrue(grey(list, 0));
		assertFalse(grey(list, 1));

		// Dave mails member 1 while the inbox is open, which must raise the toast and put the new
		// mail on top with its marker visible.
		as("dave", "ComposeNewMessage/?recipient=1&sub=Waves&msg=Surf+at+nine");
		toast("New mail arrived");
		assertEquals("Waves", text(row(list, 0), R.id.mail_list_item_subject));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.newmailnotif).getVisibility());
		c.pause().stop().destroy();
	}

	@Test
	public void inboxShowsItsEmptyTextAndLoadsMoreOnScroll() throws Exception {
		signIn("emmaeric");
		ActivityController<MailboxInboxActivity> c = inbox();
		TextView empty = c.get().findViewById(R.id.inbox_list_empty);
		until(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals("Your inbox is empty", empty.getText().toString());
		c.pause().stop().destroy();

		// Bruno sends 21 mails to member 5, one more than the page size of 20.
		for (int i = 1; i <= 21; i++)
			as("bruno", "ComposeNewMessage/?recipient=5&sub=Game+" + i + "&msg=Friday");
		c = inbox();
		ListView list = list(c, R.id.list_mail_inbox, 20);
		c.get().onScrollStateChanged(list, ListView.OnScrollListener.SCROLL_STATE_FLING);
		// Rows 15 to 19 are visible out of 20, so the last row is on screen, which asks for the
		// next page.
		c.get().onScroll(list, 15, 5, 20);
		until(() -> list.getCount() == 21 && list.getFooterViewsCount() == 0); // 21 rows, not 20 and the loading footer
		// Game 1 is the oldest mail, so it lands last at index 20.
		assertEquals("Game 1", text(row(list, 20), R.id.mail_list_item_subject));
		c.pause().stop().destroy();
	}

	@Test
	public void aFailedPageAndNewMailLeaveTheNextPageRight() throws Exception {
		signIn("emmaeric");
		for (int i = 1; i <= 21; i++)
			as("bruno", "ComposeNewMessage/?recipient=5&sub=Game+" + i + "&msg=Friday");
		ActivityController<MailboxInboxActivity> c = inbox();
		ListView list = list(c, R.id.list_mail_inbox, 20);
		c.get().onScrollStateChanged(list, ListView.OnScrollListener.SCROLL_STATE_FLING);
		String url = MainActivity.SITE_URL;
		// Port 1 on the local host refuses connections, so loading the next page fails.
		MainActivity.SITE_URL = "http://127.0.0.1:1/mobile/"; // the network is gone for the next page
		c.get().onScroll(list, 15, 5, 20);
		// After the failure the loading footer must go away.
		until(() -> list.getFooterViewsCount() == 0);
		MainActivity.SITE_URL = url;
		as("dave", "ComposeNewMessage/?recipient=5&sub=Late&msg=Hi");
		toast("New mail arrived");
		// The site's list is now Late, Game 21 down to Game 1, and 21 rows are shown. The retry
		// starts at 21 and fetches only Game 1; starting at 20 would fetch Game 2 a second time.
		c.get().onScroll(list, 16, 5, 21); // retries, and starts past the new mail
		until(() -> list.getCount() == 22 && list.getFooterViewsCount() == 0);
		assertEquals("Late", text(row(list, 0), R.id.mail_list_item_subject));
		assertEquals("Game 1", text(row(list, 21), R.id.mail_list_item_subject));
		c.pause().stop().destroy();
	}

	@Test
	public void readingStepsThroughTheInboxAndClearsTheUnreadMarks() throws Exception {
		signIn("anna");
		ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		ImageButton icon = home.get().findViewById(R.id.mailbox_menu);
		// The mail icon shows mail1 while one mail is unread.
		until(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.mail1);
		icon.performClick();
		ActivityController<MailboxInboxActivity> c = tab(shadowOf(home.get()).getNextStartedActivity(), MailboxInboxActivity.class, "inbox");
		ListView list = list(c, R.id.list_mail_inbox, 2);

		list.performItemClick(null, 0, 0);
		// Rows open with startActivityForResult, so the result can later be passed back.
		IntentForResult opened = shadowOf(c.get()).getNextStartedActivityForResult();
		InsideInboxMessage m = open(InsideInboxMessage.class, opened.intent);
		// The first mail has no earlier one, so Prev only shows a toast.
		until(() -> m.scontent.getText().toString().equals("Your photos of Paris are lovely."));
		m.findViewById(R.id.inside_mail_Prev_message).performClick();
		assertEquals("No more messages", ShadowToast.getTextOfLatestToast());

		m.findViewById(R.id.inside_mail_Next_Message).performClick();
		LinearLayout thread = thread(m, 2);
		assertEquals("bruno", text(thread.getChildAt(0), R.id.inside_mail_conversation_userright));
		assertEquals("Me", text(thread.getChildAt(1), R.id.inside_mail_conversation_user));
		// The toast is reset so the next "No more messages" check sees a new toast, not the
		// earlier one.
		ShadowToast.reset();
		m.findViewById(R.id.inside_mail_Next_Message).performClick();
		assertEquals("No more messages", ShadowToast.getTextOfLatestToast());

		m.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		result(c.get(), opened, m);
		assertFalse(grey(list, 0));
		// Once the last unread mail has been read, the home icon switches to custom_mailbox.
		until(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.custom_mailbox);
		c.pause().stop().destroy();
		home.pause().stop().destroy();
	}

	@Test
	public void replyGoesIntoTheConversation() throws Exception {
		signIn("anna");
		ActivityController<MailboxInboxActivity> c = inbox();
		ListView list = list(c, R.id.list_mail_inbox, 2);
		// Long-press item 0 is reply; sending with an empty text is refused.
		longPress(list, 1, 0);
		ReplyToMail reply = open(ReplyToMail.class, shadowOf(c.get()).getNextStartedActivity());
		assertEquals("Dinner on Sunday", text(reply.getWindow().getDecorView(), R.id.replytosubject));
		reply.findViewById(R.id.replysend).performClick();
		assertEquals("Mail text should not be empty!", ShadowToast.getTextOfLatestToast());

		list.performItemClick(null, 1, 1);
		InsideInboxMessage m = open(InsideInboxMessage.class, shadowOf(c.get()).getNextStartedActivityForResult().intent);
		LinearLayout thread = thread(m, 2);
		shadowOf(m).clickMenuItem(R.id.inboxmail_reply);
		IntentForResult opened = shadowOf(m).getNextStartedActivityForResult();
		reply = open(ReplyToMail.class, opened.intent);
		((TextView) reply.findViewById(R.id.replytext)).setText("A bottle of wine & bread");
		reply.findViewById(R.id.replysend).performClick();
		toast("Mail sent!");
		result(m, opened, reply);
		// The reply must appear as a third bubble, after the result reaches the message screen.
		assertEquals("A bottle of wine & bread", text(thread.getChildAt(2), R.id.inside_mail_conversationcontentleft));
		assertEquals("A bottle of wine & bread", newest("bruno").getString("text"));
		c.pause().stop().destroy();
	}

	@Test
	public void deletingFromTheInboxAndTheMessageMenu() throws Exception {
		signIn("anna");
		ActivityController<MailboxInboxActivity> c = inbox();
		ListView list = list(c, R.id.list_mail_inbox, 2);
		// Long-press item 1 is delete, which asks for confirmation.
		longPress(list, 0, 1);
		confirm();
		toast("Successfully deleted mail");
		assertEquals(1, list.getCount());

		list.performItemClick(null, 0, 0);
		IntentForResult opened = shadowOf(c.get()).getNextStartedActivityForResult();
		InsideInboxMessage m = open(InsideInboxMessage.class, opened.intent);
		thread(m, 2);
		shadowOf(m).clickMenuItem(R.id.inboxmail_delete);
		confirm();
		// Deleting from the message menu closes the message screen; its result must make the inbox
		// show its empty text.
		until(m::isFinishing);
		result(c.get(), opened, m);
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.inbox_list_empty).getVisibility());

		assertEquals(0, total("anna", "ViewInbox"));
		// Anna's deletes leave bruno's inbox with its one mail.
		assertEquals(1, total("bruno", "ViewInbox"));
		c.pause().stop().destroy();
	}

	@Test
	public void sentBoxListsOpensAndDeletesSentMails() throws Exception {
		signIn("anna");
		ActivityController<MailboxSentActivity> c = tab(null, MailboxSentActivity.class, "sent");
		ListView list = list(c, R.id.list_mail_sent, 2);
		assertEquals("dave", text(row(list, 0), R.id.mail_list_item_member_name));

		list.performItemClick(null, 0, 0);
		IntentForResult opened = shadowOf(c.get()).getNextStartedActivityForResult();
		InsideSentboxMessage m = open(InsideSentboxMessage.class, opened.intent);
		until(() -> m.scontent.getText().toString().equals("Do you teach beginners?"));
		shadowOf(m).clickMenuItem(R.id.sentmail_delete);
		confirm();
		toast("Mail deleted!");
		// After a delete from the menu the screen stays open and still shows both bubbles.
		thread(m, 2);
		m.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		result(c.get(), opened, m);
		assertEquals(1, list.getCount());

		longPress(list, 0, 0);
		confirm();
		toast("Successfully deleted mail");
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.sentmail_list_empty).getVisibility());
		assertEquals(0, total("anna", "SendMail"));
		// Dave's inbox keeps its copy, so a delete from the sent box does not reach the recipient.
		assertEquals(1, total("dave", "ViewInbox"));
		c.pause().stop().destroy();
	}

	@Test
	public void composeOffersMembersAndSendsToInboxAndSentBox() throws Exception {
		signIn("anna");
		MainActivity.SENT_MESSAGETAB = true; // the sent tab was the one last shown
		MailboxActivity box = open(MailboxActivity.class, null);
		box.findViewById(R.id.compose).performClick();
		ActivityController<NewMessageActivity> c = Robolectric.buildActivity(NewMessageActivity.class, shadowOf(box).getNextStartedActivity()).setup();
		NewMessageActivity n = c.get();
		AutoCompleteTextView to = n.findViewById(R.id.new_message_mailtoET);
		to.setText("ca");
		// "ca" waits for the member list to load; "car" then narrows the suggestions to carla
		// alone.
		until(() -> !n.tempList.isEmpty());
		to.setText("car");
		until(() -> to.getAdapter().getCount() == 1);
		assertEquals("carla", to.getAdapter().getItem(0));

		to.setText("carla");
		((TextView) n.findViewById(R.id.new_message_et_subject)).setText("Museum");
		TextView body = n.findViewById(R.id.new_message_et_content);
		body.setText("Pergamon on Saturday?");
		// The 21-character body leaves 234, which fits a 255-character limit.
		assertEquals("234", text(n, R.id.new_message_et_remaining));
		n.findViewById(R.id.new_message_send).performClick();
		toast("Message sent successfully");
		Intent again = shadowOf(n).getNextStartedActivity();
		c.pause().stop().destroy();
		// No FLAG_ACTIVITY_SINGLE_TOP on the returned intent means a new mailbox is built, here
		// opening at the sent tab.
		assertEquals("the mailbox is rebuilt", 0, again.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);

		ActivityController<MailboxSentActivity> sent = tab(again, MailboxSentActivity.class, "sent");
		// The sent box holds anna's two earlier mails plus this one.
		ListView list = list(sent, R.id.list_mail_sent, 3);
		assertEquals("Museum", text(row(list, 0), R.id.mail_list_item_subject));
		assertEquals("Pergamon on Saturday?", newest("carla").getString("text"));
	}

	@Test
	public void composeRefusesEmptyFieldsUnknownMembersAndOneself() throws Exception {
		signIn("anna");
		ActivityController<NewMessageActivity> c = Robolectric.buildActivity(NewMessageActivity.class).setup();
		NewMessageActivity n = c.get();
		TextView to = n.findViewById(R.id.new_message_mailtoET), subject = n.findViewById(R.id.new_message_et_subject),
				body = n.findViewById(R.id.new_message_et_content);
		View send = n.findViewById(R.id.new_message_send);
		// All three fields are empty. Then only the body is empty, and then the subject is only a
		// space, so blank counts as empty.
		send.performClick();
		assertEquals("Multiple fields are empty.", ShadowToast.getTextOfLatestToast());
		to.setText("bruno");
		subject.setText("Hello");
		send.performClick();
		assertEquals("Sorry, you haven't entered the message body", ShadowToast.getTextOfLatestToast());
		subject.setText(" ");
		body.setText("Hi");
		send.performClick();
		assertEquals("Sorry, you haven't entered the subject", ShadowToast.getTextOfLatestToast());

		subject.setText("Hello");
		to.setText("zorro");
		send.performClick();
		toast("Not a valid user");
		// "Anna" is refused as herself despite the capital letter, so the name match ignores case.
		to.setText("Anna");
		send.performClick();
		toast("You cannot send a message to yourself.");
		// Anna's sent box still holds only its two mails, because none of these attempts was sent.
		assertEquals(2, total("anna", "SendMail"));
		c.pause().stop().destroy();
	}

	@Test
	public void mailToAMemberFromTheProfile() throws Exception {
		signIn("anna");
		OtherMemberProfileActivity p = open(OtherMemberProfileActivity.class, new Intent().putExtra("$from", 1).putExtra("$memberid", "4"));
		// Idling the main looper lets layout run, so widths and positions can be measured.
		shadowOf(Looper.getMainLooper()).idle();
		View mail = p.findViewById(R.id.other_msgbox);
		int[] at = new int[2];
		mail.getLocationInWindow(at);
		assertTrue("the header fits the screen", p.findViewById(R.id.Membernametoolbar).getWidth() > 0
				&& at[0] + mail.getWidth() <= p.getWindow().getDecorView().getWidth());
		for (int id : new int[] { R.id.actionmembers, R.id.chat, R.id.other_msgbox }) {
			ImageButton b = p.findViewById(id);
			// Each button's picture must fit inside the button minus its padding, both in width
			// and in height.
			assertTrue("the button's picture shows whole", b.getDrawable().getIntrinsicWidth() <= b.getWidth() - b.getPaddingLeft() - b.getPaddingRight()
					&& b.getDrawable().getIntrinsicHeight() <= b.getHeight() - b.getPaddingTop() - b.getPaddingBottom());
		}
		mail.performClick();
		MailToMemberActivity m = open(MailToMemberActivity.class, shadowOf(p).getNextStartedActivity());
		((TextView) m.findViewById(R.id.mail_to_subject)).setText("Lessons");
		((TextView) m.findViewById(R.id.mail_to_content)).setText("Is Saturday good?");
		m.findViewById(R.id.mail_to_send).performClick();
		toast("Mail sent successfully");
		// Member 4 is dave, and his newest mail must carry the text just sent.
		assertEquals("Is Saturday good?", newest("dave").getString("text"));
	}
}
