/*
 * Stand-in site (see Site.java): profiles, member lists, bookmarks, searches and positions.
 */
package datingsite;

class Members {

	Members(Site site) {
	}
}
