/*
 * Tests private chat between members. Each test signs one member in as the app's session and signs
 * others in through direct site calls to get their keys. Messages are then sent from either side,
 * and the tests read the chat screen's bubbles and the site's counts. bubbles flattens the chat
 * layout into "> text" and "< name: text" strings, so whole conversations compare as lists. until
 * waits for the screen's polling to catch up with the site.
 */
package com.selridex.mydating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevio.mydating.R;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.TimeUpdate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTest {

	@Test
	public void chatFromAProfile() throws Exception {
		signIn("anna");
		String bruno = session("bruno");
		// The profile screen reads $from and $memberid. Here member 2 is viewed by the signed-in
		// member 1.
		ActivityController<OtherMemberProfileActivity> profile = Robolectric.buildActivity(OtherMemberProfileActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OtherMemberProfileActivity.class).putExtra("$from", 1)
						.putExtra("$memberid", "2")).setup();
		profile.get().findViewById(R.id.chat).performClick();
		// The chat intent carries the other member's id and the display name that later prefixes
		// their bubbles.
		Intent next = shadowOf(profile.get()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("profile_id"));
		String name = next.getStringExtra("name");
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, next).setup();
		TextView notice = chat.get().findViewById(R.id.notify);
		// With no history, the notice only becomes visible once the first load finishes.
		until(() -> notice.getVisibility() == View.VISIBLE);
		assertEquals("You haven't had any chat with this member yet", notice.getText().toString());

		// A blank message is expected to send nothing, because the next wait accepts exactly one
		// bubble.
		send(chat.get(), "   ");
		send(chat.get(), "Hello bruno");
		until(() -> bubbles(chat.get()).equals(Arrays.asList("> Hello bruno")));
		// A message the other member sends straight to the site must appear on the left with the
		// intent's name, with no action on the screen.
		call("PrivateChatMsgSending/?sid=2&skey=" + bruno + "&rid=1&msg=Hi+anna");
		until(() -> bubbles(chat.get()).equals(Arrays.asList("> Hello bruno", "< " + name + ": Hi anna")));

		// Asked for the pair 1 and 2, the site returns both messages, and the first is the one
		// sent from the screen.
		JSONObject seen = call("PrivateChatMsgReceiving/?sid=1&skey=" + bruno + "&rid=2");
		assertEquals(2, seen.getInt("count"));
		assertEquals("receiving", seen.getJSONArray("result").getJSONObject(0).getString("chat"));
		assertEquals("Hello bruno", seen.getJSONArray("result").getJSONObject(0).getString("text"));
		chat.pause().stop().destroy();
		profile.pause().stop().destroy();
	}

	@Test
	public void aTimeTheSiteLeftEmptyShowsEmpty() {
		// An empty time from the site must format to an empty string rather than fail.
		assertEquals("", TimeUpdate.ChatTime(""));
		assertEquals("", TimeUpdate.timeset(""));
	}

	@Test
	public void chatNotificationsFromHome() throws Exception {
		signIn("anna");
		call("PrivateChatMsgSending/?sid=2&skey=" + session("bruno") + "&rid=1&msg=Free+tonight%3F");
		ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		TextView count = home.get().findViewById(R.id.Notification_Number);
		// The home counter polls the site and must reach 1 for the single message sent before home
		// opened.
		until(() -> count.getText().toString().equals("1"));

		count.performClick();
		Intent next = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());
		// Takes a snapshot of the live pools before the notification screen opens, so
		// poolThreadsEnd can require that pools it starts lose their threads once idle.
		Set<String> before = FeedTest.pools();
		ActivityController<NotificationActivity> notes = Robolectric.buildActivity(NotificationActivity.class, next).setup();
		ListView list = notes.get().findViewById(R.id.list_notifications);
		until(() -> list.getAdapter().getCount() == 1);
		// getView with no convertView builds a fresh row to read the sender and text from.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("bruno", ((TextView) row.findViewById(R.id.notification_membername)).getText().toString());
		assertEquals("Free tonight?", ((TextView) row.findViewById(R.id.notification_chattxt)).getText().toString());
		FeedTest.poolThreadsEnd(before);

		shadowOf(list).performItemClick(0);
		next = shadowOf(notes.get()).getNextStartedActivity();
		assertEquals("2", next.getStringExtra("profile_id"));
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, next).setup();
		until(() -> bubbles(chat.get()).equals(Arrays.asList("< bruno: Free tonight?")));
		chat.pause().stop().destroy();

		// Pause then resume reloads the list. Opening the chat has read the message, so the reload
		// finds nothing and the screen is expected to finish itself.
		notes.pause().resume();
		assertEquals(0, list.getCount()); // the list view knows its rows are gone while they reload
		until(() -> notes.get().isFinishing());
		assertEquals(0, list.getAdapter().getCount());
		until(() -> count.getText().toString().equals("0"));
		// With the counter at 0, a click shows a toast instead of opening the notification screen.
		count.performClick();
		assertEquals("You don't have any chat notifications", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home.get()).getNextStartedActivity());
		notes.pause().stop().destroy();
		home.pause().stop().destroy();
	}

	@Test
	public void historyShowsTheLastTenAndReadingMarksOnlyMine() throws Exception {
		signIn("anna");
		String bruno = session("bruno");
		// Twelve alternating messages: even i come from member 1 and odd i from member 2, so each
		// side has 6 unread. One more from member 3 makes member 1's count 7.
		for (int i = 0; i < 12; i++)
			call(i % 2 == 0 ? "PrivateChatMsgSending/?sid=1&skey=" + MainActivity.SESSION_KEY + "&rid=2&msg=m" + i
					: "PrivateChatMsgSending/?sid=2&skey=" + bruno + "&rid=1&msg=m" + i);
		call("PrivateChatMsgSending/?sid=3&skey=" + session("carla") + "&rid=1&msg=hallo");
		assertEquals(7, call("NotificationCount/?pid=1&skey=" + MainActivity.SESSION_KEY).getInt("chatcount"));

		ActivityController<ChatActivity> chat = chatWith("2", "bruno");
		List<String> last10 = new ArrayList<String>();
		// Only the last ten are shown, m2 to m11, with even ones on the right as member 1's own.
		for (int i = 2; i < 12; i++)
			last10.add(i % 2 == 0 ? "> m" + i : "< bruno: m" + i);
		until(() -> bubbles(chat.get()).equals(last10));
		chat.pause().stop().destroy();

		JSONObject notes = call("Notification/?pid=1&skey=" + MainActivity.SESSION_KEY);
		// Opening the chat reads only member 2's messages. Member 3's one notification remains,
		// and member 2 still has 6 unread from member 1.
		assertEquals(1, notes.getInt("IMCount"));
		assertEquals("carla", notes.getJSONArray("result").getJSONObject(0).getString("im_username"));
		assertEquals(1, call("NotificationCount/?pid=1&skey=" + MainActivity.SESSION_KEY).getInt("chatcount"));
		assertEquals(6, call("NotificationCount/?pid=2&skey=" + bruno).getInt("chatcount"));
	}

	@Test
	public void aNewChatShowsTheFirstMessageAndAnExpiredSessionEndsIt() throws Exception {
		signIn("anna");
		ActivityController<ChatActivity> chat = chatWith("3", "carla");
		until(() -> chat.get().findViewById(R.id.notify).getVisibility() == View.VISIBLE);
		call("PrivateChatMsgSending/?sid=3&skey=" + session("carla") + "&rid=1&msg=Hallo+anna");
		until(() -> bubbles(chat.get()).equals(Arrays.asList("< carla: Hallo anna")));

		// With the session ended on the site, sending must open the expiry screen, and the refused
		// message must not become a bubble.
		call("SignOut/?id=1");
		send(chat.get(), "Still there?");
		until(() -> {
			// Each poll removes one started intent, so other screens opened meanwhile are skipped
			// until the expiry screen appears.
			Intent next = shadowOf(chat.get()).getNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(SessionExpirationActivity.class.getName());
		});
		assertEquals(Arrays.asList("< carla: Hallo anna"), bubbles(chat.get()));
		chat.pause().stop().destroy();
	}

	private ActivityController<ChatActivity> chatWith(String id, String name) {
		// These are the extras the chat screen reads; an empty pic leaves the other member without
		// a picture url.
		return Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("profile_id", id).putExtra("pic", "").putExtra("gender", 1).putExtra("name", name)).setup();
	}

	private static void send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chatbox)).setText(text);
		chat.findViewById(R.id.SendButton).performClick();
	}

	/** The chat's bubbles: "> text" on the right (mine), "< name: text" on the left. */
	private static List<String> bubbles(ChatActivity chat) {
		List<String> texts = new ArrayList<String>();
		LinearLayout all = chat.findViewById(R.id.fullchatscreen);
		for (int i = 0; i < all.getChildCount(); i++) {
			View v = all.getChildAt(i);
			TextView left = v.findViewById(R.id.chat_bubble), right = v.findViewById(R.id.chat_bubble_r);
			// A row holds either a left bubble, which comes with the sender's name view, or a
			// right bubble for the signed-in member.
			texts.add(left != null ? "< " + ((TextView) v.findViewById(R.id.member_results_membername)).getText() + ": "
					+ left.getText() : "> " + right.getText());
		}
		return texts;
	}

	private static String session(String username) throws Exception {
		// Signs a member in on the site without any screen and returns the key for acting as that
		// member. Every sign-in in these tests uses the password secret1.
		return call("SignIn/index.php?param=login&u=" + username + "&p=secret1&t=1").getString("skey");
	}

	private static JSONObject call(String path) throws Exception {
		return new JSONObject(ConnectToNetwork.getData(path, true));
	}
}
