/*
 * Stand-in site (see Site.java): members' photos, upload and delete, and the site logo.
 */
package datingsite;

class Photos {

	Photos(Site site) throws Exception {
		site.files.put("mobile/androidlogo.png", Site.image("androidlogo.png"));
	}
}
