/*
 * Stand-in site (see Site.java): the mailbox: mails, conversations, replies and deletes.
 */
package datingsite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class Mail {

	static class Message {
		int id;
		Conversation conversation;
		Site.Member from, to;
		String text, time;
		boolean read;
		/** Members who deleted the message from their mailbox. */
		final Set<Site.Member> hidden = new HashSet<Site.Member>();
	}

	static class Conversation {
		String id, subject;
		/** Oldest first. */
		final List<Message> messages = new ArrayList<Message>();

		/** The other one of the two members who write in it. */
		Site.Member other(Site.Member me) {
			Message first = messages.get(0);
			return first.from == me ? first.to : first.from;
		}
	}

	final List<Conversation> conversations = new ArrayList<Conversation>();
	int lastMessage;

	Mail(final Site site) throws Exception {
		JSONArray seeded = site.seed.optJSONArray("mail");
		for (int i = 0; seeded != null && i < seeded.length(); i++) {
			JSONObject s = seeded.getJSONObject(i);
			Conversation c = newConversation(s.getString("subject"));
			JSONArray messages = s.getJSONArray("messages");
			for (int j = 0; j < messages.length(); j++) {
				JSONObject m = messages.getJSONObject(j);
				add(c, site.member(m.getString("from")), site.member(m.getString("to")), m.getString("text"),
						m.getString("Time")).read = m.optBoolean("read");
			}
		}

		site.endpoints.put("ViewInboxByLimit", r -> Site.page(rows(site.me(r), true), r));
		site.endpoints.put("SendMailByLimit", r -> Site.page(rows(site.me(r), false), r));

		site.endpoints.put("Message_Details_Inverse", r -> {
			Site.Member me = site.me(r);
			Message m = message(r.get("id"), me);
			if (m == null)
				return Site.message("no such mail");
			if (m.to == me)
				m.read = true;
			return result(new JSONObject().put("text", m.text).put("DateTime", m.time));
		});

		site.endpoints.put("Message_Details", r -> {
			Message m = message(r.get("id"), site.me(r));
			if (m == null)
				return Site.message("no such mail");
			return result(new JSONObject().put("recipient_id", m.to.id).put("text", m.text).put("DateTime", m.time));
		});

		site.endpoints.put("Conversation_Details", r -> {
			Site.Member me = site.me(r);
			Conversation c = conversation(r.get("id"), me);
			if (c == null)
				return Site.message("no such mail");
			JSONArray result = new JSONArray();
			for (Message m : kept(c, me)) {
				result.put(new JSONObject().put("recipient_id", m.to.id).put("text", m.text).put("Time", m.time)
						.put("username", m.from.username));
				if (m.to == me)
					m.read = true;
			}
			return new JSONObject().put("result", result);
		});

		site.endpoints.put("ReplyMessage", r -> {
			Site.Member me = site.me(r);
			Message m = message(r.get("mid"), me);
			if (m == null)
				return Site.message("no such mail");
			add(m.conversation, me, m.conversation.other(me), r.get("msg"), Site.now());
			return Site.message("success");
		});

		site.endpoints.put("ComposeNewMessage", r -> {
			Site.Member me = site.me(r), to = site.member(r.get("recipient"));
			if (to == null)
				return Site.message("no such member");
			add(newConversation(r.get("sub")), me, to, r.get("msg"), Site.now());
			return Site.message("success");
		});

		site.endpoints.put("AllContacts_ByName", r -> {
			site.me(r);
			JSONArray result = new JSONArray();
			for (Site.Member m : site.members)
				if (m.username.toLowerCase().startsWith(r.get("name").toLowerCase()))
					result.put(new JSONObject().put("username", m.username).put("profile_id", m.id)
							.put("Profile_Pic", m.pic).put("sex", String.valueOf(m.sex)));
			return new JSONObject().put("result", result);
		});

		site.endpoints.put("DeleteConversationNew", r -> delete(r.get("cid"), site.me(r), true, true));
		site.endpoints.put("DeleteMessageByRecipient", r -> delete(r.get("cid"), site.me(r), true, false));
		site.endpoints.put("DeleteMessageBySender", r -> delete(r.get("cid"), site.me(r), false, true));
	}

	Conversation newConversation(String subject) {
		Conversation c = new Conversation();
		c.id = String.valueOf(conversations.size() + 1);
		c.subject = subject;
		conversations.add(c);
		return c;
	}

	Message add(Conversation c, Site.Member from, Site.Member to, String text, String time) {
		Message m = new Message();
		m.id = ++lastMessage;
		m.conversation = c;
		m.from = from;
		m.to = to;
		m.text = text;
		m.time = time;
		c.messages.add(m);
		return m;
	}

	/** The messages of the conversation the member wrote or received and has not deleted. */
	static List<Message> kept(Conversation c, Site.Member me) {
		List<Message> kept = new ArrayList<Message>();
		for (Message m : c.messages)
			if ((m.from == me || m.to == me) && !m.hidden.contains(me))
				kept.add(m);
		return kept;
	}

	static Message last(Conversation c, Site.Member me) {
		List<Message> kept = kept(c, me);
		return kept.get(kept.size() - 1);
	}

	Conversation conversation(String id, Site.Member me) {
		for (Conversation c : conversations)
			if (c.id.equals(id) && !kept(c, me).isEmpty())
				return c;
		return null;
	}

	Message message(String id, Site.Member me) {
		for (Conversation c : conversations)
			for (Message m : kept(c, me))
				if (String.valueOf(m.id).equals(id))
					return m;
		return null;
	}

	/** Hides from the member the messages of the conversation they received and/or sent. */
	JSONObject delete(String cid, Site.Member me, boolean received, boolean sent) throws JSONException {
		Conversation c = conversation(cid, me);
		if (c == null)
			return Site.message("no such mail");
		for (Message m : kept(c, me))
			if (received && m.to == me || sent && m.from == me)
				m.hidden.add(me);
		return Site.message("success");
	}

	/** One row per conversation in which the member received (inbox) or sent a kept message, newest first. */
	List<JSONObject> rows(Site.Member me, boolean inbox) throws JSONException {
		List<Conversation> found = new ArrayList<Conversation>();
		for (Conversation c : conversations)
			for (Message m : kept(c, me))
				if ((inbox ? m.to : m.from) == me) {
					found.add(c);
					break;
				}
		found.sort((a, b) -> last(b, me).id - last(a, me).id);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Conversation c : found) {
			Message last = last(c, me);
			Site.Member other = c.other(me);
			rows.add(new JSONObject().put("message_id", String.valueOf(last.id)).put("conversation_id", c.id)
					.put("conversation_number", String.valueOf(kept(c, me).size()))
					.put("sender_id", (inbox ? other : me).id).put("recipient_id", (inbox ? me : other).id)
					.put("subject", c.subject).put("LR", last.to.id).put("LS", last.from.id)
					.put("username", other.username).put("text", last.text).put("Time", last.time)
					.put("Profile_Pic", other.pic).put("sex", String.valueOf(other.sex))
					.put("bm_read", unread(c, me) ? "0" : "3").put("is_readable", "yes"));
		}
		return rows;
	}

	static boolean unread(Conversation c, Site.Member me) {
		for (Message m : kept(c, me))
			if (m.to == me && !m.read)
				return true;
		return false;
	}

	static JSONObject result(JSONObject row) throws JSONException {
		return new JSONObject().put("result", new JSONArray().put(row));
	}

	/** Unread inbox rows of the member. */
	int unread(Site.Member me) {
		int n = 0;
		for (Conversation c : conversations)
			if (unread(c, me))
				n++;
		return n;
	}
}
