/*
 * Stand-in site (see Site.java): members' photos, upload and delete, the own profile, and the site
 * logo.
 */
package datingsite;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class Photos {

	/** The most photos a member may have; an upload beyond it is refused. */
	static final int MAX = 10;

	static class Photo {
		String id, owner, path;
	}

	/** All members' photos, oldest first. */
	final List<Photo> all = new ArrayList<Photo>();
	final Site site;
	int lastId;

	Photos(final Site site) throws Exception {
		this.site = site;
		site.files.put("mobile/androidlogo.png", Site.image("androidlogo.png"));
		JSONArray seeded = site.seed.getJSONArray("members");
		for (int i = 0; i < seeded.length(); i++) {
			JSONArray names = seeded.getJSONObject(i).getJSONArray("photos");
			for (int j = 0; j < names.length(); j++)
				add(site.member(seeded.getJSONObject(i).getString("id")), Site.image(names.getString(j)));
		}

		site.endpoints.put("Profile_Detail", r -> Site.profile(site.me(r)));

		site.endpoints.put("ViewPhotos", r -> {
			site.me(r);
			JSONArray result = new JSONArray();
			for (Photo p : of(r.get("id")))
				result.put(new JSONObject().put("Photo", p.path));
			return new JSONObject().put("count", result.length()).put("result", result);
		});

		site.endpoints.put("Delete_Photo", r -> {
			Site.Member me = site.me(r);
			for (Photo p : of(me.id))
				if (p.id.equals(r.get("photo_id"))) {
					all.remove(p);
					site.files.remove(p.path);
					site.files.remove(p.path.replace("thumb_", "full_size_"));
					if (me.pic.equals(p.path))
						me.pic = of(me.id).isEmpty() ? "" : of(me.id).get(0).path;
					return Site.message("Success");
				}
			return Site.message("No such photo");
		});

		site.endpoints.put("UploadImage", r -> {
			Site.Member me = site.me(r);
			if (r.file == null || r.file.length == 0)
				return Site.message("No image received");
			if (of(me.id).size() >= MAX)
				return Site.message("Reached maximum limit");
			site.feed.add("photo_upload", me, add(me, r.file));
			return Site.message("Photo uploaded");
		});
	}

	/** The member's photos, oldest first. */
	List<Photo> of(String memberId) {
		List<Photo> photos = new ArrayList<Photo>();
		for (Photo p : all)
			if (p.owner.equals(memberId))
				photos.add(p);
		return photos;
	}

	/** Stores a new photo of the member and answers its thumb path; a first photo becomes the profile picture. */
	String add(Site.Member m, byte[] image) {
		Photo p = new Photo();
		p.id = String.valueOf(++lastId);
		p.owner = m.id;
		p.path = "photos/thumb_" + m.id + "_" + p.id + "_" + (of(m.id).size() + 1) + ".jpg";
		all.add(p);
		site.putImage(p.path, image);
		if (m.pic.isEmpty())
			m.pic = p.path;
		return p.path;
	}
}
