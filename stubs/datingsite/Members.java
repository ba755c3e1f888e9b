/*
 * Stand-in site (see Site.java): profiles, member lists, bookmarks, searches and positions.
 */
package datingsite;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

class Members {

	/** A saved search: its owner, name and the search parameters as sent. */
	static class Search {
		String id, owner, name;
		final Map<String, String> criteria = new HashMap<String, String>();
	}

	static final String[] CRITERIA = { "matchSex", "ageRangeFrom", "ageRangeTo", "onlineOnly", "withPhotoOnly", "country_id",
			"state_id", "city_id" };

	/** Profile views as {viewer id, viewed id}, oldest first. */
	final List<String[]> views = new ArrayList<String[]>();
	/** Bookmarks as {member id, bookmarked id}, oldest first. */
	final List<String[]> bookmarks = new ArrayList<String[]>();
	/** Photo reports as {photo id, reporter id, reason}. */
	final List<String[]> reports = new ArrayList<String[]>();
	final List<Search> searches = new ArrayList<Search>();
	/** Last known position {lat, lon} by member id. */
	final Map<String, double[]> positions = new HashMap<String, double[]>();
	final Site site;

	Members(final Site site) throws Exception {
		this.site = site;
		JSONArray seeded = site.seed.getJSONArray("members");
		for (int i = 0; i < seeded.length(); i++) {
			JSONObject s = seeded.getJSONObject(i);
			if (s.has("lat"))
				positions.put(s.getString("id"), new double[] { s.getDouble("lat"), s.getDouble("lon") });
		}

		site.endpoints.put("New_MembersByLimit", r -> {
			List<Site.Member> found = listed(site.me(r), m -> true);
			found.sort((a, b) -> Long.compare(b.joined, a.joined));
			return rows(found, r);
		});
		site.endpoints.put("Online_MembersByLimit", r -> rows(listed(site.me(r), site::online), r));
		site.endpoints.put("Featured_MembersByLimit", r -> rows(listed(site.me(r), m -> m.featured), r));
		site.endpoints.put("MyWatches_ByLimit", r -> rows(latest(views, site.me(r)), r));
		site.endpoints.put("BookMarked_MembersByLimit", r -> rows(latest(bookmarks, site.me(r)), r));

		site.endpoints.put("Profile_View", r -> {
			Site.Member me = site.me(r), m = site.member(r.get("id"));
			if (m == null)
				return Site.message("no such member");
			if (m != me)
				views.add(new String[] { me.id, m.id });
			return Site.profile(m);
		});

		site.endpoints.put("Bookmark_Profile", r -> {
			Site.Member me = site.me(r), m = site.member(r.get("bid"));
			if (m == null)
				return Site.message("no such member");
			for (String[] b : bookmarks)
				if (b[0].equals(me.id) && b[1].equals(m.id))
					return Site.message("already bookmarked");
			bookmarks.add(new String[] { me.id, m.id });
			return Site.message("Bookmarked");
		});

		site.endpoints.put("AddReport", r -> {
			Site.Member me = site.me(r);
			for (Photos.Photo p : site.photos.all)
				if (p.id.equals(r.get("eid"))) {
					reports.add(new String[] { p.id, me.id, r.get("text") });
					return Site.message("success");
				}
			return Site.message("No such photo");
		});

		site.endpoints.put("SearchByLimit", r -> rows(search(site.me(r), r.params), r));

		site.endpoints.put("SaveSearch", r -> {
			Site.Member me = site.me(r);
			String name = r.get("name").trim();
			for (Search s : searches)
				if (s.owner.equals(me.id) && s.name.equalsIgnoreCase(name))
					return Site.message("Name already exist");
			Search s = new Search();
			s.id = String.valueOf(searches.size() + 1);
			s.owner = me.id;
			s.name = name;
			for (String key : CRITERIA)
				s.criteria.put(key, r.get(key));
			searches.add(s);
			return new JSONObject().put("Criterion", s.id);
		});

		site.endpoints.put("RetriveSearch", r -> {
			Site.Member me = site.me(r);
			JSONArray result = new JSONArray();
			for (Search s : searches)
				if (s.owner.equals(me.id))
					result.put(new JSONObject().put("criterion_id", s.id).put("criterion_name", s.name));
			return new JSONObject().put("count", result.length()).put("result", result);
		});

		site.endpoints.put("Fetch_SearchByLimit", r -> {
			Site.Member me = site.me(r);
			for (Search s : searches)
				if (s.owner.equals(me.id) && s.id.equals(r.get("id")))
					return rows(search(me, s.criteria), r);
			return Site.message("no such search");
		});

		site.endpoints.put("insertlocation", r -> {
			Site.Member me = site.me(r);
			double[] at = position(r);
			if (at == null)
				return Site.message("invalid position");
			positions.put(me.id, at);
			return Site.message("success");
		});

		site.endpoints.put("maplocation", r -> {
			Site.Member me = site.me(r);
			double[] at = position(r);
			if (at == null)
				at = positions.get(me.id);
			if (at == null)
				return Site.message("invalid position");
			final double[] from = at;
			List<Site.Member> found = listed(me, m -> positions.containsKey(m.id));
			found.sort((a, b) -> Double.compare(km(from, positions.get(a.id)), km(from, positions.get(b.id))));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Site.Member m : found)
				rows.add(site.row(m).put("D", String.format(Locale.US, "%.1f", km(from, positions.get(m.id)))));
			return Site.page(rows, r);
		});
	}

	/** Members shown to me that pass the test, in joining order. */
	List<Site.Member> listed(Site.Member me, Predicate<Site.Member> test) {
		List<Site.Member> found = new ArrayList<Site.Member>();
		for (Site.Member m : site.members)
			if (shown(me, m) && test.test(m))
				found.add(m);
		return found;
	}

	/** Lists show other members who are active and registered. */
	static boolean shown(Site.Member me, Site.Member m) {
		return m != null && m != me && m.status.equals("active") && !m.unregistered;
	}

	/** The members a member's records point to, latest first, each once. */
	List<Site.Member> latest(List<String[]> records, Site.Member me) {
		List<Site.Member> found = new ArrayList<Site.Member>();
		for (int i = records.size() - 1; i >= 0; i--) {
			Site.Member m = site.member(records.get(i)[1]);
			if (records.get(i)[0].equals(me.id) && shown(me, m) && !found.contains(m))
				found.add(m);
		}
		return found;
	}

	/** The members matching search parameters: sex in the matchSex bitmask, age in range, and the filters given. */
	List<Site.Member> search(Site.Member me, Map<String, String> c) {
		final int sexes = number(c.get("matchSex"), 0), from = number(c.get("ageRangeFrom"), 0), to = number(c.get("ageRangeTo"), 200);
		return listed(me, m -> (m.sex & sexes) != 0 && Site.age(m.birthdate) >= from && Site.age(m.birthdate) <= to
				&& (!"y".equals(c.get("onlineOnly")) || site.online(m)) && (!"y".equals(c.get("withPhotoOnly")) || !m.pic.isEmpty())
				&& matches(c.get("country_id"), m.country) && matches(c.get("state_id"), m.state) && matches(c.get("city_id"), m.city));
	}

	static boolean matches(String wanted, String value) {
		return wanted == null || wanted.isEmpty() || wanted.equals("0") || wanted.equals(value);
	}

	static int number(String v, int otherwise) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	JSONObject rows(List<Site.Member> found, Site.Request r) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Site.Member m : found)
			rows.add(site.row(m));
		return Site.page(rows, r);
	}

	/** The request's lat and lon, or null when they are missing or not numbers. */
	static double[] position(Site.Request r) {
		try {
			return new double[] { Double.parseDouble(r.get("lat")), Double.parseDouble(r.get("lon")) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Great-circle distance in km (haversine). */
	static double km(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}
}
