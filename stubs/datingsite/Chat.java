/*
 * Stand-in site (see Site.java): chat messages between two members and the chat notifications.
 */
package datingsite;

class Chat {

	Chat(Site site) {
	}

	/** Unread chat messages to the member. */
	int unread(Site.Member me) {
		return 0;
	}
}
