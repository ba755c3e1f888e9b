/*
 * Stand-in site (see Site.java): the account endpoints: salt, username check, join, states and
 * cities, sign in and out, forgotten password, the home screen's status poll and the site's pages.
 */
package datingsite;

import org.json.JSONArray;
import org.json.JSONObject;

class Account {

	Account(final Site site) throws Exception {
		JSONArray seeded = site.seed.getJSONArray("members");
		for (int i = 0; i < seeded.length(); i++) {
			JSONObject s = seeded.getJSONObject(i);
			Site.Member m = new Site.Member();
			m.id = s.getString("id");
			m.username = s.getString("username");
			m.email = s.getString("email");
			m.hash = s.getString("hash");
			m.sex = s.getInt("sex");
			m.matchSex = s.getInt("match_sex");
			m.birthdate = s.getString("birthdate");
			m.matchAgeRange = s.getString("match_agerange");
			m.country = s.getString("country");
			m.state = s.getString("state");
			m.city = s.getString("city");
			m.realName = s.getString("real_name");
			m.headline = s.getString("headline");
			m.description = s.getString("description");
			m.status = s.optString("status", "active");
			m.featured = s.getBoolean("featured");
			m.unregistered = s.optBoolean("unregistered");
			m.joined = i;
			site.members.add(m);
			site.lastId = Math.max(site.lastId, Integer.parseInt(m.id));
		}
		final String salt = site.seed.getString("salt");
		final JSONObject pages = site.seed.getJSONObject("pages");

		site.endpoints.put("Init", r -> new JSONObject().put("Salt", salt));

		site.endpoints.put("Username", r -> Site.message(site.byName(r.get("username")) == null
				? "username available" : "username already used"));

		site.endpoints.put("Join", r -> {
			String username = unquote(r.get("username")), email = unquote(r.get("email"));
			for (Site.Member m : site.members)
				if (m.email.equalsIgnoreCase(email))
					return new JSONObject().put("Profile_id", "NULL").put("Message", "Email id exists");
			if (username.length() < 4 || site.byName(username) != null)
				return new JSONObject().put("Profile_id", "NULL").put("Message", "Username already used");
			Site.Member m = new Site.Member();
			m.id = site.newId();
			m.username = username;
			m.email = email;
			m.hash = unquote(r.get("password")).toLowerCase();
			m.sex = r.getInt("sex", 0);
			m.matchSex = r.getInt("match_sex", 0);
			m.birthdate = unquote(r.get("birthdate"));
			m.matchAgeRange = unquote(r.get("match_agerange"));
			m.country = unquote(r.get("country_id"));
			m.state = unquote(r.get("state_id"));
			m.city = unquote(r.get("city_id"));
			m.joined = site.members.size();
			site.members.add(m);
			site.feed.add("profile_join", m, "");
			return new JSONObject().put("Profile_Id", m.id).put("skey", site.newSession(m)).put("Profile_Pic", m.pic)
					.put("sex", m.sex);
		});

		site.endpoints.put("getState", r -> places(site, "states", r.get("id")));
		site.endpoints.put("getCity", r -> places(site, "cities", r.get("id")));

		site.endpoints.put("SignIn", r -> {
			Site.Member m = site.byName(r.get("u"));
			if (m == null || !m.hash.equalsIgnoreCase(Site.sha1(salt + r.get("p"))))
				return new JSONObject().put("profile_id", "NULL").put("Message", "Invalid username or password");
			return new JSONObject().put("profile_id", m.id).put("skey", site.newSession(m)).put("Profile_Pic", m.pic)
					.put("sex", m.sex).put("Time", "UTC");
		});

		site.endpoints.put("SignOut", r -> {
			site.sessions.values().removeIf(id -> id.equals(r.get("id")));
			return Site.message("success");
		});

		site.endpoints.put("Forgot", r -> {
			for (Site.Member m : site.members)
				if (m.email.equalsIgnoreCase(r.get("email").trim()))
					return Site.message("A new password has been sent to " + m.email);
			return Site.message("No member has this email id");
		});

		site.endpoints.put("NotificationCount", r -> {
			Site.Member me = site.me(r);
			int chats = site.chat.unread(me), mails = site.mail.unread(me);
			return new JSONObject().put("count", chats + mails).put("chatcount", chats).put("mailcount", mails)
					.put("Profile_Pic", me.pic).put("Un_Registered", me.unregistered ? "1" : "0").put("Sex", me.sex)
					.put("status", me.status);
		});

		site.endpoints.put("Terms", r -> new JSONObject().put("Terms", pages.getString("Terms")));
		site.endpoints.put("About_US", r -> new JSONObject().put("About_us", pages.getString("About_us")));
		site.endpoints.put("Privacy_Policy", r -> new JSONObject().put("Privacy", pages.getString("Privacy")));
	}

	/** Join wraps its values in %22 quotes. */
	static String unquote(String v) {
		return v.replace("\"", "").trim();
	}

	/** States of a country or cities of a state; a place with none answers a Message the app takes as "none". */
	static JSONObject places(Site site, String kind, String parent) throws Exception {
		JSONArray places = site.seed.getJSONObject(kind).optJSONArray(parent);
		if (places == null || places.length() == 0)
			return Site.message("none");
		return new JSONObject().put("result", places);
	}
}
