/*
 * Stand-in site (see Site.java): the news feed, its likes and comments.
 */
package datingsite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

class Feed {

	/** What one member did, with its likes and comments. */
	static class Item {
		String id, type, userId, title = "", description = "", friendId = "", image = "";
		long time;
		final List<Note> likes = new ArrayList<Note>();
		final List<Note> comments = new ArrayList<Note>();
	}

	/** A like (no text) or a comment on an item. */
	static class Note {
		String id, memberId, text = "";
		long time;
	}

	final Site site;
	/** Newest first. */
	final List<Item> items = new ArrayList<Item>();
	final SimpleDateFormat format = new SimpleDateFormat(Site.TIME_FORMAT);

	Feed(final Site site) throws Exception {
		this.site = site;
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONArray seeded = site.seed.getJSONArray("feed");
		for (int i = 0; i < seeded.length(); i++) {
			JSONObject s = seeded.getJSONObject(i);
			Item item = new Item();
			item.id = site.newId();
			item.type = s.getString("entityType");
			item.userId = s.getString("userId");
			item.title = s.optString("Title");
			item.description = s.optString("Description");
			item.friendId = s.optString("FriendID");
			item.time = format.parse(s.getString("Time")).getTime();
			if (s.has("image")) {
				item.image = "photos/thumb_" + item.userId + "_" + item.id + ".jpg";
				site.putImage(item.image, Site.image(s.getString("image")));
			}
			JSONArray likes = s.optJSONArray("likes");
			for (int j = 0; likes != null && j < likes.length(); j++)
				item.likes.add(note(likes.getString(j), "", item.time));
			JSONArray comments = s.optJSONArray("comments");
			for (int j = 0; comments != null && j < comments.length(); j++) {
				JSONObject c = comments.getJSONObject(j);
				item.comments.add(note(c.getString("userId"), c.getString("text"), format.parse(c.getString("Time")).getTime()));
			}
			items.add(item);
		}
		items.sort((a, b) -> Long.compare(b.time, a.time));

		site.endpoints.put("News_Feed_View", r -> {
			Site.Member me = site.me(r);
			JSONArray result = new JSONArray();
			for (Item item : items) {
				Site.Member m = site.member(item.userId), f = site.member(item.friendId);
				Note mine = find(item.likes, me.id);
				result.put(new JSONObject().put("entityType", item.type).put("id", item.id).put("userId", m.id)
						.put("username", m.username).put("Title", item.title).put("Description", item.description)
						.put("FriendName", f == null ? "" : f.username).put("FriendID", f == null ? "" : f.id)
						.put("Friend_Pic", f == null ? "" : f.pic).put("FriendSex", f == null ? "" : String.valueOf(f.sex))
						.put("ActionImage", item.type.equals("photo_upload") && !site.files.containsKey(item.image) ? "Deleted Photo" : item.image)
						.put("Time", time(item.time)).put("sex", String.valueOf(m.sex)).put("Profile_Pic", m.pic)
						.put("Comment", String.valueOf(item.comments.size())).put("likecount", String.valueOf(item.likes.size()))
						.put("LikeStatusID", mine == null ? "" : mine.id).put("data", ""));
			}
			return new JSONObject().put("count", result.length()).put("result", result);
		});

		site.endpoints.put("News_Like", r -> {
			Site.Member me = site.me(r);
			Item item = item(r.get("eid"));
			if (item == null)
				return Site.message("no such feed");
			if (find(item.likes, me.id) != null)
				return Site.message("already liked");
			item.likes.add(note(me.id, "", System.currentTimeMillis()));
			return Site.message("success");
		});

		site.endpoints.put("News_UnLike", r -> {
			Site.Member me = site.me(r);
			Item item = item(r.get("eid"));
			if (item == null || !item.likes.remove(find(item.likes, me.id)))
				return Site.message("not liked");
			return Site.message("success");
		});

		site.endpoints.put("News_Comment_View", r -> {
			site.me(r);
			Item item = item(r.get("eid"));
			if (item == null)
				return Site.message("no such feed");
			JSONArray result = new JSONArray();
			for (Note c : item.comments)
				result.put(person(c).put("text", c.text));
			return new JSONObject().put("count", result.length()).put("result", result);
		});

		site.endpoints.put("News_Feed_Comment", r -> {
			Site.Member me = site.me(r);
			Item item = item(r.get("eid"));
			if (item == null)
				return Site.message("no such feed");
			if (r.get("text").trim().isEmpty())
				return Site.message("Please write a comment");
			Note c = note(me.id, r.get("text"), System.currentTimeMillis());
			item.comments.add(c);
			return Site.message("success").put("Time", time(c.time));
		});

		site.endpoints.put("News_Like_View", r -> {
			site.me(r);
			Item item = item(r.get("eid"));
			if (item == null)
				return Site.message("no such feed");
			JSONArray result = new JSONArray();
			for (Note like : item.likes)
				result.put(person(like));
			return new JSONObject().put("result", result);
		});
	}

	/** Adds a feed item of the member's doing. */
	void add(String entityType, Site.Member m, String actionImage) {
		Item item = new Item();
		item.id = site.newId();
		item.type = entityType;
		item.userId = m.id;
		item.image = actionImage;
		item.time = System.currentTimeMillis();
		items.add(0, item);
	}

	Item item(String id) {
		for (Item item : items)
			if (item.id.equals(id))
				return item;
		return null;
	}

	Note note(String memberId, String text, long time) {
		Note n = new Note();
		n.id = site.newId();
		n.memberId = memberId;
		n.text = text;
		n.time = time;
		return n;
	}

	static Note find(List<Note> notes, String memberId) {
		for (Note n : notes)
			if (n.memberId.equals(memberId))
				return n;
		return null;
	}

	/** The member who liked or commented, as the like and comment lists show them. */
	JSONObject person(Note n) throws JSONException {
		Site.Member m = site.member(n.memberId);
		return new JSONObject().put("profile_id", m.id).put("username", m.username).put("create_time", time(n.time))
				.put("Profile_Pic", m.pic).put("sex", String.valueOf(m.sex));
	}

	String time(long millis) {
		return format.format(new Date(millis));
	}
}
