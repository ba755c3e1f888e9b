/*
 * Shows the inbox of the profile whose id and session key MainActivity holds, as a paged list of
 * string maps that MailboxAdapter draws from inboxlist. DownloadInbox fetches pages of 20 rows
 * from offset limit, and onScroll asks for the next page when the user drags or flings to the end
 * while limit is below the server total tot_count. After the first page parses, InboxUpdater polls
 * the whole inbox every ten seconds and prepends rows beyond tot_count on the UI thread. Reads,
 * deletes and prepends all adjust inboxlist, tot_count and limit together so the next page offset
 * stays in step, and onDestroy sets stopped so the poller exits.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevio.mydating.R;
import com.selridex.mydating.adapters.MailboxAdapter;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.StringUtility;
import com.selridex.mydating.util.TimeUpdate;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailboxInboxActivity extends Activity implements
		OnScrollListener, OnItemClickListener, OnItemLongClickListener {

	/**
	 * Scratch reference for rows parsed in onPostExecute; each row gets a fresh HashMap, so rows
	 * never share one map.
	 */
	HashMap<String, String> map;
	/**
	 * Rows backing the adapter, keyed by "$"-prefixed names. The list object is also the lock
	 * taken when rows are replaced, removed or merged.
	 */
	ArrayList<HashMap<String, String>> inboxlist;
	MailboxAdapter inboxAdapter;
	LayoutInflater inflatr;
	ListView inboxList;
	TextView empty;
	View footer;
	/**
	 * Created and started only once, after the first page that parses without an exception.
	 */
	InboxUpdater inboxupdater_obj;

	String _inboxurl;
	/**
	 * Server row count from "Total rows", lowered locally on each delete and raised by the poller
	 * when new mail arrives.
	 */
	int tot_count;
	/**
	 * After deletions, another page is fetched only when fewer than this many rows remain and the
	 * server holds more than this many.
	 */
	final int _MAX = 15;

	/**
	 * Request code for opening a message, matched in onActivityResult.
	 */
	final int _VIEW = 96, _REQUEST = 101;
	/**
	 * Last state reported by onScrollStateChanged, so onScroll loads only during a user drag or
	 * fling.
	 */
	int scrollstate;

	/**
	 * first_Run stays true until the first downloadmore call. is_Loading blocks a second page
	 * request while one is running. stopped ends the poller.
	 */
	boolean first_Run = true, is_Loading = false, stopped = false;
	/**
	 * Offset of the next page, which is the number of rows already fetched. It grows by 20 per
	 * page and by each prepended row, and shrinks by each delete.
	 */
	int limit = 0;
	AlertDialog.Builder alerter;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The adapter is not attached here. onPostExecute attaches it once the first page has
		// rows, and the poller attaches it if it is still missing.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailbox_inbox);

		inboxlist = new ArrayList<HashMap<String, String>>();
		inboxList = (ListView) findViewById(R.id.list_mail_inbox);
		inboxAdapter = new MailboxAdapter(this, inboxlist);
		empty = (TextView) findViewById(R.id.inbox_list_empty);

		_inboxurl = "ViewInboxByLimit/?id=" + MainActivity.MY_PROFILE_ID
				+ "&skey=" + MainActivity.SESSION_KEY + "&start=" + limit
				+ "&limit=20";
		alerter = new AlertDialog.Builder(this);
		inflatr = getLayoutInflater();

		new DownloadInbox().execute(_inboxurl);
		inboxList.setOnScrollListener(this);
		inboxList.setOnItemClickListener(this);
		inboxList.setOnItemLongClickListener(this);
	}

	int getSize() {

		return inboxlist.size();
	}

	/**
	 * Rebuilds the URL because limit has moved since the last request. Setting is_Loading first
	 * stops onScroll from starting a second page while this one runs.
	 */
	private void downloadmore() {
		first_Run = false;
		is_Loading = true;
		_inboxurl = "ViewInboxByLimit/?id=" + MainActivity.MY_PROFILE_ID
				+ "&skey=" + MainActivity.SESSION_KEY + "&start=" + limit
				+ "&limit=20";
		new DownloadInbox().execute(_inboxurl);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back does not just finish. It clears the sent tab flag and brings HomeScreenActivity
		// forward, reusing an existing instance, and returns true so the default back handling is
		// skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MainActivity.SENT_MESSAGETAB = false;
			startActivity(new Intent(this, HomeScreenActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	void invokeAlertDialog(String Title, String Message, AlertDialog.Builder _instance) {
		if (_instance != null) {
			_instance.setTitle(Title);
			_instance.setCancelable(false);
			_instance.setMessage(Message);

			_instance.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			_instance.show();
		}
	}

	@Override
	protected void onDestroy() {

		// stopped is read by InboxUpdater after each sleep and each request, so the poll loop ends
		// on its next check.
		stopped = true;
		if (inboxAdapter != null) {

			inboxAdapter.notifyDataSetInvalidated();
		}
		if (inboxlist != null) {

			inboxlist.clear();
		}
		super.onDestroy();
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		boolean flag1 = false, flag2 = false;
		// pos is one-based, so the test asks whether the last visible row reaches the end.
		// Example: first visible 12, 8 visible, 20 total (footers included) gives 13+8=21>20.
		// pos>1 stops a short list that is not scrolled from triggering a load.
		int pos = firstVisibleItem + 1;

		flag1 = (pos + visibleItemCount) > totalItemCount;
		flag1 &= pos > 1;
		flag2 = scrollstate == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
				|| scrollstate == OnScrollListener.SCROLL_STATE_FLING;
		flag1 &= flag2;
		flag1 &= !is_Loading;
		// Example: with 47 mails, pages move limit from 0 to 20, 40 and 60, and loading stops once
		// limit reaches 60.
		flag1 &= (limit < tot_count);

		if (flag1) {
			downloadmore();
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

		scrollstate = scrollState;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Marks the tapped row as opened and no longer new, then swaps it back in place under the
		// lock before launching the message view with its index.
		HashMap<String, String> ap = inboxlist.get(position);
		ap.put("$bmread", String.valueOf(Math.random()));
		ap.put("$cnew", "0");
		synchronized (inboxlist) {

			inboxlist.remove(position);
			inboxlist.add(position, ap);
		}

		inboxAdapter.notifyDataSetChanged();
		startActivityForResult(new Intent(this, InsideInboxMessage.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(
						"$index", position), _VIEW);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		try {

			// Only the message view's result with code 8564 is handled. Any exception, such as
			// missing extras, is swallowed, and whatever changes were applied before it stay in
			// place.
			if (requestCode == _VIEW && resultCode == 8564) {

				ArrayList<Integer> _todeleteSet = (ArrayList<Integer>) data
						.getExtras().getSerializable("deldataset");
				if (_todeleteSet != null) {
					int _deletepos;
					for (Integer ele : _todeleteSet) {

						_deletepos = ele;

						// Indices at or beyond the current size are skipped rather than throwing.
						if (_deletepos < getSize()) {
							
							synchronized (inboxlist) {
								
								inboxlist.remove(_deletepos);
							}
						}
					}
					inboxAdapter.notifyDataSetChanged();
					// The totals drop by the whole set size, including indices that were skipped.
					tot_count -= _todeleteSet.size();
					limit -= _todeleteSet.size();

					boolean flag = getSize() < _MAX;
					flag &= tot_count > _MAX;
					if (flag) {
						downloadmore();
					}

					if (getSize() < 1) {

						inboxList.setVisibility(View.GONE);
						empty.setVisibility(View.VISIBLE);
					}
				}
				// Rows reported as read get "$bmread" set to "3" and "$cnew" cleared, then are put
				// back at the same index.
				ArrayList<Integer> _tochangeReadSet = (ArrayList<Integer>) data
						.getExtras().getSerializable("readdata");
				if (_tochangeReadSet.size() > 0) {

					int _changepos;
					for (Integer ele : _tochangeReadSet) {

						_changepos = ele;

						if (_changepos < getSize()) {
							
							HashMap<String, String> map = inboxlist.get(_changepos);
							synchronized (inboxlist) {
								
								map.remove("$bmread");
								map.put("$bmread", "3");
								map.remove("$cnew");
								map.put("$cnew", "0");
								
								inboxlist.remove(_changepos);
								inboxlist.add(_changepos, map);
							}
						}
					}
					inboxAdapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {

		}

	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// The chosen row's map is captured here, so the dialog's buttons act on that row even if
		// the list shifts before a button is tapped.
		final HashMap<String, String> map = inboxlist.get(position);
		AlertDialog.Builder build = new AlertDialog.Builder(
				MailboxInboxActivity.this);

		CharSequence ITEMS[] = { "Reply", "Delete" };
		build.setItems(ITEMS, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				if (which == 0) {

					// A row with sender id "0" that is not readable cannot be replied to. Any
					// other row opens ReplyToMail with its message id and subject.
					if(map.get("$sender_id").toString().equals("0")
							&& map.get("$readable").toString().equals("no"))
					{
						Toast.makeText(MailboxInboxActivity.this,
								"Sorry! You can't reply to a System Message", Toast.LENGTH_SHORT).show();
					}else
					{
						Intent in = new Intent(MailboxInboxActivity.this,ReplyToMail.class);
						in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						in.putExtra("$replyid", map.get("$mid").toString());
						in.putExtra("$repsub",
								map.get("$subject").toString());
						startActivity(in);
					}
					
				} else if (which == 1) {

					AlertDialog.Builder alert = new AlertDialog.Builder(
							MailboxInboxActivity.this);

					ConfirmDeletioninvokeAlert(alert, map, position);
				} else
					alert11.cancel();
			}
		});

		// Kept in a field so the item listener, built before the dialog exists, can cancel it.
		alert11 = build.create();
		alert11.show();
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	AlertDialog alert11 = null;

	/**
	 * Runs the request on a plain thread and hands the result to the UI thread, where rows and
	 * counters are changed.
	 */
	void deleteMsg(final HashMap<String, String> map, final int position) {
		final ProgressDialog alert = ProgressDialog.show(
				MailboxInboxActivity.this, null, "Deleting message");
		new Thread(new Runnable() {

			public void run() {
				// A row whose conversation number is above 1 deletes the whole conversation.
				// Otherwise only this recipient's message is deleted.
				if (Integer.parseInt(map.get("$conv_no")) > 1) {

					resp = ConnectToNetwork.getData("DeleteConversationNew/?pid="
							+ MainActivity.MY_PROFILE_ID
							+ "&cid="
							+ map.get("$conv_id").toString()
									+ "&skey="
									+ MainActivity.SESSION_KEY,
									true);
				} else {

					resp = ConnectToNetwork.getData("DeleteMessageByRecipient/?sid="
							+ map.get("$sender_id").toString()
							+ "&cid="
							+ map.get("$conv_id").toString()
									+ "&rid="
									+

									MainActivity.MY_PROFILE_ID + "&skey="
									+ MainActivity.SESSION_KEY, true);

				}
				runOnUiThread(new Runnable() {

					public void run() {

						try {

							// The progress dialog is dismissed whatever the response holds.
							if (alert.isShowing()) {

								alert.dismiss();
							}
							// Only a "Message" equal to "success", ignoring case, changes the
							// list. Other messages leave it as is, and an unparsable reply goes to
							// CheckJSON.
							String _response = new JSONObject(resp)
									.getString("Message");
							if (_response
									.equalsIgnoreCase("success")) {
								// Local removal mirrors the server delete: one row, one total and
								// one offset step, done under the lock shared with the poller. The
								// row is removed by itself, as the poller may have moved it.
								synchronized (inboxlist) {

									inboxlist.remove(map);
									tot_count--;
									limit--;
								}
								if (tot_count == 0) {

									inboxList.setVisibility(View.GONE);
									empty.setVisibility(View.VISIBLE);
								}
								inboxAdapter.notifyDataSetChanged();

								Toast.makeText(
										MailboxInboxActivity.this,
										"Successfully deleted mail",
										Toast.LENGTH_SHORT).show();
								// Refills the list when deletion left fewer than _MAX rows on
								// screen and the server still holds more than _MAX.
								boolean flag = getSize() < _MAX
								&& tot_count > _MAX;

								if (flag) {

									downloadmore();
								}
								if (getSize() < 1) {

									inboxList
									.setVisibility(View.GONE);
									empty
									.setVisibility(View.VISIBLE);
								}

							}

						} catch (Exception e) {

							CheckJSON.investigateCause(resp, MailboxInboxActivity.this);
						}
					}
				});

			}
		}).start();

	}

	/**
	 * Holds the last delete reply. It is shared by delete threads and read later on the UI thread.
	 * The poller uses its own local of the same name.
	 */
	String resp = "";

	/**
	 * Delete is sent only after the user confirms, and Cancel just closes the dialog.
	 */
	void ConfirmDeletioninvokeAlert(AlertDialog.Builder _instance, final HashMap<String, String> map, final int position) {
		if (_instance != null) {
			_instance.setTitle("Delete mail");
			_instance.setMessage("Are you sure you want to delete this mail?");

			_instance.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					deleteMsg(map, position);
				}
			});
			_instance.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			_instance.show();
		}
	}

	private class DownloadInbox extends AsyncTask<String, Void, String> {

		ProgressDialog alert;

		@Override
		protected void onPreExecute() {

			// The loading footer is inflated once, on the first run. A load into an empty list
			// shows a blocking progress dialog, while a load below existing rows shows the footer
			// instead.
			if (first_Run) {

				footer = inflatr.inflate(R.layout.loadmorelistfooter_mails,
						null);
				inboxList.addFooterView(footer, null, false);
			}
			if (getSize() < 1) {
				alert = ProgressDialog.show(MailboxInboxActivity.this, null,
						"Loading mails");
			} else
				inboxList.addFooterView(footer, null, false);
		}

		@Override
		protected String doInBackground(String... params) {

			// Runs off the UI thread. The raw reply text is passed unchanged to onPostExecute.
			return ConnectToNetwork.getData(params[0], true);
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				// The progress dialog exists only when onPreExecute saw an empty list, so the same
				// size test guards its dismissal.
				if (getSize() < 1)
					alert.dismiss();
				JSONObject js = new JSONObject(result);
				// The server total is overwritten on every page, so local adjustments made since
				// the last page are replaced by the server's count.
				tot_count = js.getInt("Total rows");
				if (tot_count > 0) {
					JSONArray jarr = js.getJSONArray("result");

					for (int i = 0; i < jarr.length(); i++) {

						js = jarr.getJSONObject(i);
						map = new HashMap<String, String>();

						map.put("$mid", js.getString("message_id"));
						map.put("$conv_id", js.getString("conversation_id"));
						map.put("$conv_no",
								js.getString("conversation_number"));
						map.put("$sender_id", js.getString("sender_id"));
						map.put("$recepient_id", js.getString("recipient_id"));
						map.put("$subject", js.getString("subject"));
						
						map.put("$LR", js.getString("LR"));
						map.put("$LS", js.getString("LS"));
						
						String username = StringUtility
						.stringNullFilter( js.getString("username"));
						// An empty username is stored as one space.
						map.put("$username",username.length()<1?" ":username);
						map.put("$text", js.getString("text"));
						String time = js.getString("Time");
						String convertedTime = TimeUpdate.timeset(time);
						map.put("$time", convertedTime);
						map.put("$profilepic", StringUtility
								.stringNullFilter(js.getString("Profile_Pic")));
						map.put("$sex", StringUtility.sexNullFilter(js
								.getString("sex")));
						map.put("$bmread", js.getString("bm_read"));
						map.put("$readable", js.getString("is_readable"));
						// Rows from paged loads are never marked new. Only rows prepended by the
						// poller get "$cnew" set to "1".
						map.put("$cnew", "0");
						map.put("$from", "inbox");
						inboxlist.add(map);
					}
					if (first_Run)
						inboxList.setAdapter(inboxAdapter);
					// A list hidden when its last rows were deleted shows again.
					inboxList.setVisibility(View.VISIBLE);
					empty.setVisibility(View.GONE);
					inboxAdapter.notifyDataSetChanged();
					is_Loading = false;
					// Advances by the page size requested in the URL, not by the number of rows
					// returned.
					limit += 20;
				} else {

					// A zero total hides the list and shows the empty view without moving limit.
					inboxList.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {

				try {
					// The same footer view may have been added more than once, so it is removed
					// until no footer is left.
					while (inboxList.getFooterViewsCount() > 0)
						inboxList.removeFooterView(footer);
				} catch (Exception e1) {

				}
				CheckJSON.investigateCause(result, MailboxInboxActivity.this);
				// The finally block still runs before this return, and the poller is not started
				// after a failed parse.
				return;
			} finally {

				// A failed or empty page ends the loading too, so the next scroll retries.
				is_Loading = false;
				try {
					while (inboxList.getFooterViewsCount() > 0)
						inboxList.removeFooterView(footer);

				} catch (Exception e) {

				}

			}
			try {

				if (inboxupdater_obj == null) {

					inboxupdater_obj = new InboxUpdater();
					inboxupdater_obj.start();
				}

			} catch (Exception e) {

			}
		}
	}

	/**
	 * Polls the full inbox on its own thread and hands new rows to the UI thread.
	 */
	public class InboxUpdater extends Thread {

		final int WAIT = 10000;
		int _count, diff;

		public void run() {

			while (true) {
				try {
					// An interrupt is only printed. The loop goes on to the stopped check as if
					// the sleep had ended normally.
					sleep(WAIT);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (stopped)
					break;
				String resp = ConnectToNetwork.getData("ViewInboxByLimit/?id="
						+ MainActivity.MY_PROFILE_ID + "&skey="
						+ MainActivity.SESSION_KEY + "&start=0&limit=2000000",
						true);

				if (!stopped) {

					try {

						// When parsing fails, _count keeps its previous value, so that round adds
						// nothing unless that old value was already above tot_count.
						_count = new JSONObject(resp).getInt("Total rows");

					} catch (Exception e) {
					}
				} else
					break;

				if (stopped)
					break;

				// Nothing is added unless the server count exceeds the local total. Example: local
				// 30 and server 32 give diff 2, and the first two entries of "result" become new
				// rows.
				if (_count <= tot_count)
					continue;

				diff = _count - tot_count;
				tot_count = _count;

				ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
				try {

					JSONArray jarr = new JSONObject(resp)
							.getJSONArray("result");

					// Any parse error breaks out of the outer loop below, which ends polling for
					// good.
					for (int i = 0; i < diff; i++) {

						JSONObject js = jarr.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();

						map.put("$mid", js.getString("message_id"));
						map.put("$conv_id", js.getString("conversation_id"));
						map.put("$conv_no",
								js.getString("conversation_number"));
						map.put("$sender_id", StringUtility
								.stringNullFilter(js.getString("sender_id")));
						map.put("$recepient_id", js.getString("recipient_id"));
						map.put("$subject", js.getString("subject"));
						String username = StringUtility.stringNullFilter(js
								.getString("username"));
						map.put("$username", username.length()<1?" ":username);
						map.put("$text", js.getString("text"));
						
						map.put("$LR", js.getString("LR"));
						map.put("$LS", js.getString("LS"));
						

						String time = js.getString("Time");
						String convertedTime = TimeUpdate.timeset(time);
						map.put("$time", convertedTime);
						map.put("$profilepic", StringUtility
								.stringNullFilter(js.getString("Profile_Pic")));
						map.put("$sex", StringUtility.sexNullFilter(js
								.getString("sex")));
						map.put("$bmread", js.getString("bm_read"));
						map.put("$readable", js.getString("is_readable"));
						map.put("$cnew", "1");
						map.put("$from", "inbox");
						list.add(map);
					}

					final int added = diff;
					if (!stopped)
						runOnUiThread(new Runnable() {

							public void run() {

								synchronized (inboxlist) {

									// Merges new mail ahead of the existing rows under the list
									// lock, on the UI thread that draws the list: the fresh entries
									// collected first in list, then the old ones appended, then
									// inboxlist rebuilt in that order so the newest stay at index 0.
									for (HashMap<String, String> ap : inboxlist) {
										list.add(ap);
									}
									inboxlist.clear();
									for (HashMap<String, String> ap : list) {
										inboxlist.add(ap);
									}
									// The next page starts past the prepended rows too.
									limit += added;
								}
								if (inboxList.getVisibility() == View.GONE)
									inboxList.setVisibility(View.VISIBLE);
								if (empty.getVisibility() == View.VISIBLE)
									empty.setVisibility(View.GONE);

								// The adapter may still be missing if the first page had no rows,
								// so it is attached here before the list is refreshed and scrolled
								// to the top.
								if (inboxList.getAdapter() == null)
									inboxList.setAdapter(inboxAdapter);
								inboxAdapter.notifyDataSetChanged();
								inboxList.smoothScrollToPosition(0);
								Toast.makeText(MailboxInboxActivity.this,
										"New mail arrived", Toast.LENGTH_SHORT).show();
							}
						});
					else
						break;

				} catch (Exception e) {
					// A failed parse stops the poller completely, and it is not restarted while
					// this activity lives.
					break;
				}

			}
		}
	}
}
