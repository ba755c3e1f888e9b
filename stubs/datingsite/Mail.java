/*
 * Stand-in site (see Site.java): the mailbox: mails, conversations, replies and deletes.
 */
package datingsite;

class Mail {

	Mail(Site site) {
	}

	/** Unread inbox rows of the member. */
	int unread(Site.Member me) {
		return 0;
	}
}
