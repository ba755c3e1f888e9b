/*
 * Stand-in site (see Site.java): chat messages between two members and the chat notifications.
 */
package datingsite;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class Chat {

	static class Message {
		Site.Member from, to;
		String text, time;
		boolean read;
	}

	/** Every chat message, oldest first. */
	final List<Message> messages = new ArrayList<Message>();

	Chat(final Site site) {
		site.endpoints.put("PrivateChatMsgSending", r -> {
			Site.Member me = site.me(r), other = site.member(r.get("rid"));
			if (other == null)
				return Site.message("no such member");
			Message m = new Message();
			m.from = me;
			m.to = other;
			m.text = r.get("msg");
			m.time = Site.now();
			messages.add(m);
			return Site.message("success").put("Time", m.time);
		});

		site.endpoints.put("PrivateChatMsgReceiving", r -> {
			Site.Member me = site.me(r), other = site.member(r.get("sid"));
			JSONArray result = new JSONArray();
			for (Message m : messages)
				if (m.from == other && m.to == me || m.from == me && m.to == other) {
					result.put(new JSONObject().put("chat", m.to == me ? "receiving" : "sending")
							.put("sender_id", m.from.id).put("text", m.text).put("Time", m.time));
					if (m.to == me)
						m.read = true;
				}
			return new JSONObject().put("count", result.length()).put("result", result);
		});

		site.endpoints.put("Notification", r -> {
			Site.Member me = site.me(r);
			JSONArray result = new JSONArray();
			for (Message m : messages)
				if (m.to == me && !m.read)
					result.put(new JSONObject().put("im_username", m.from.username).put("im_time_stamp", m.time)
							.put("im_text", m.text).put("im_Profile_Pic", m.from.pic)
							.put("im_sex", String.valueOf(m.from.sex)).put("im_sender_id", m.from.id));
			return new JSONObject().put("Notifications", result.length()).put("IMCount", result.length())
					.put("result", result);
		});
	}

	/** Unread chat messages to the member. */
	int unread(Site.Member me) {
		int n = 0;
		for (Message m : messages)
			if (m.to == me && !m.read)
				n++;
		return n;
	}
}
