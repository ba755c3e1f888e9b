/*
 * Polls the server every four seconds on a background thread for notification counts, profile
 * picture, gender and account status, and posts listener callbacks to the Handler created in
 * addPoller. The thread writes one shared PolledNotification and several MainActivity static
 * fields, then posts one of three runnables, so every callback receives that same object.
 * addPoller creates the handler, the holder and the thread, so it must run before any polling
 * happens. removePollerCallbacks sets the stop flag, which the thread checks between its steps,
 * and clears pending posts. The thread ends on stop, on a dismissed account or on an expired
 * session.
 */
package com.selridex.mydating;

import android.os.Handler;

import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.StringUtility;

import org.json.JSONObject;

class PollingNotifation {
	PollingNotificationListener listener;
	PolledNotification notifation;
	Handler handle;
	/**
	 * Volatile so the polling thread sees a stop set from the UI thread.
	 */
	volatile boolean stop = false;
	/**
	 * Posted through the Handler, so the listener runs on the Handler's thread rather than on the
	 * polling thread.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			listener.onNotificationChanged(notifation);
		}
	};
	
	Runnable photorunnable = new Runnable() {
		public void run() {
			listener.onProfilePicChanged(notifation);
		}
	};
	
	Runnable statsrunnable = new Runnable() {
		public void run() {
			listener.onUserStatsChanged(notifation);
		}
	};

	public interface PollingNotificationListener {
		public void onNotificationChanged(PolledNotification notification);
		
		public void onProfilePicChanged(PolledNotification notification);
		
		public void onUserStatsChanged(PolledNotification notification);
	}

	void addPoller(PollingNotificationListener pn) {
		listener = pn;
		// The Handler binds to the calling thread's Looper, so addPoller must be called from a
		// thread that has one, such as the main thread.
		handle = new Handler();
		notifation = new PolledNotification();
		initLooper();
	}

	void removePollerCallbacks() {
		stop = true;
		// Passing null removes every pending callback and message of this handler.
		if (handle != null)
			handle.removeCallbacksAndMessages(null);
	}

	void initLooper() {
		new NotificationUpdateThread().start();	
	}

	private class NotificationUpdateThread extends Thread {
		final int WAIT = 4000;
		/**
		 * Counts last reported to the listener; the change callback fires only when new counts
		 * differ from these.
		 */
		int lastc = 0, lastm = 0;

		@Override
		public void run() {
			while (true) {
				try {
					// An interrupt is only logged, and the loop then polls without the full wait.
					sleep(WAIT);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Stop is checked before and after the blocking network call, so a stopped poller
				// neither requests nor updates state.
				if (stop)
					return;
				String resp = ConnectToNetwork.getData("NotificationCount/?pid="
						+ MainActivity.MY_PROFILE_ID + "&skey="+MainActivity.SESSION_KEY, true);
				if (stop)
					return;
				try {
					org.json.JSONObject js = new JSONObject(resp);
					int notif = js.getInt("count");
					if (notif > 0) {
						int i;
						 MainActivity.MY_NOTIFICATIONS_CHAT=i = js.getInt("chatcount") ;
						notifation.setChatCount(i);
						 int mailC = js.getInt("mailcount");
						// Mail count is capped, e.g. a server mailcount of 20 is stored and
						// reported as 11.
						if (mailC > 11)
							mailC = 11;
						 MainActivity.MY_NOTIFICATIONS_MAIL=mailC ;
						notifation.setMailCount(mailC);
						notifation.setSessionStatus(false);
						if (stop)
							return;
						 	// E.g. counts going from (2,0) to (2,1) post one callback and set the
						 	// last values to (2,1); a later poll returning (2,1) posts nothing.
						 	if (lastc != MainActivity.MY_NOTIFICATIONS_CHAT
									|| lastm != MainActivity.MY_NOTIFICATIONS_MAIL) {
								handle.post(runnable);
								lastc = MainActivity.MY_NOTIFICATIONS_CHAT;
								lastm = MainActivity.MY_NOTIFICATIONS_MAIL;
							}
					}
					else {
						notifation.setChatCount(0);
						notifation.setMailCount(0);
						notifation.setSessionStatus(false);
						// With a zero count the callback fires only if the stored counts were
						// nonzero, and then both stored and last values reset to zero.
						if (MainActivity.MY_NOTIFICATIONS_CHAT != 0
								|| MainActivity.MY_NOTIFICATIONS_MAIL != 0) {
							if (stop)
								return;
							handle.post(runnable);
							lastc = MainActivity.MY_NOTIFICATIONS_CHAT = 0;
							lastm = MainActivity.MY_NOTIFICATIONS_MAIL = 0;
						}
					} 
					
					String pimg = StringUtility.stringNullFilter(js.getString("Profile_Pic")); 
					String dismiss = js.getString("Un_Registered") ;
					int newsex = js.getInt("Sex");
					// Non-short-circuit & evaluates every test. A picture callback fires for a
					// non-empty picture that differs from the stored URL on an account not marked
					// unregistered, or whenever gender changed; in the gender case an empty
					// picture still overwrites the stored URL.
					if((pimg.length()>0 & !pimg.equalsIgnoreCase(MainActivity.MY_PROFILE_IMAGE_URL) & dismiss.equals("0")) || newsex != MainActivity.MY_GENDER){
						if (stop)
							return;
						if(newsex != MainActivity.MY_GENDER)
						{
							MainActivity.MY_GENDER  = newsex;
						}
						notifation.setProfilePic(pimg);
						 MainActivity.MY_PROFILE_IMAGE_URL=pimg;
						handle.post(photorunnable);
						
					}
					
					String suspend = js.getString("status") ;
					// Dismissal posts the stats callback and stops. Suspension, or a return to
					// active after a suspension, posts it and keeps polling. Any other status
					// keeps polling silently. Only an already set stop falls through to the final
					// return.
					if(dismiss.equals("1")){
						if(!stop){
							notifation.dismissUser(true);
							notifation.suspendUser(false);
						handle.post(statsrunnable);
						stop = true ;
						}
					}
					else if(suspend.equalsIgnoreCase("suspended")){
						if(!stop){
							notifation.suspendUser(true);
							notifation.dismissUser(false);
						handle.post(statsrunnable);
							continue ;
						}
					}
					else if(notifation.isUserSuspended() & suspend.equalsIgnoreCase("active")){
						if(!stop){
							notifation.suspendUser(false);
							notifation.dismissUser(false);
						handle.post(statsrunnable);
							continue ;
						}
					}
					else{
						continue ;
					}
				} catch (Exception e) {
					// Any parse failure or missing key lands here. The response is checked for a
					// session-expired message, which sets the session flag, notifies the listener
					// and stops the thread; any other failure waits for the next poll.
					if (stop)
						return;
					try {
						JSONObject js = new JSONObject(resp);
						String message = js.getString("Message");
						if (message
								.equalsIgnoreCase("session expired")) {
							notifation.setSessionStatus(true);
							handle.post(runnable);
							stop = true;
						}
					} catch (Exception ee) {
					}
					continue;
				}
				// user dismissed or poller stopped
				return;
			}
		}
	}
}
