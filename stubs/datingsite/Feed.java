/*
 * Stand-in site (see Site.java): the news feed, its likes and comments.
 */
package datingsite;

class Feed {

	Feed(Site site) {
	}

	/** Adds a feed item of the member's doing. */
	void add(String entityType, Site.Member m, String actionImage) {
	}
}
