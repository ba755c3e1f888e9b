/*
 * Turns a server response into an action for the user. It parses the response as JSON and matches
 * its "Message" value, ignoring case, against a fixed set of strings. A session-expiry message
 * starts SessionExpirationActivity. The other known messages show a dialog that cannot be
 * cancelled. Any other message, and any exception such as a parse failure or a missing "Message"
 * key, shows a generic connection-error dialog instead. The context is kept in a static field so
 * button listeners can finish the current screen or return home depending on its type. Each call
 * overwrites that field, so a button acts on the context of the most recent call.
 */
package com.selridex.mydating.checks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.selridex.mydating.BoomarksMembersActivity;
import com.selridex.mydating.ChatActivity;
import com.selridex.mydating.FeaturedMembersActivity;
import com.selridex.mydating.HomeScreenActivity;
import com.selridex.mydating.InsideInboxMessage;
import com.selridex.mydating.MailboxInboxActivity;
import com.selridex.mydating.MailboxSentActivity;
import com.selridex.mydating.MainActivity;
import com.selridex.mydating.MyPhotoGallery;
import com.selridex.mydating.MyProfileActivity;
import com.selridex.mydating.MyWatchesActivity;
import com.selridex.mydating.NFeedActivity;
import com.selridex.mydating.NearByActivity;
import com.selridex.mydating.NewMembersActivity;
import com.selridex.mydating.NewSearchResultsActivity;
import com.selridex.mydating.NotificationActivity;
import com.selridex.mydating.OnlineMembersActivity;
import com.selridex.mydating.SavedSearchMembersActivity;
import com.selridex.mydating.SessionExpirationActivity;

import org.json.JSONObject;

public class CheckJSON 
{
	static JSONObject json;
	static AlertDialog.Builder alert;
	static Context _ctx;
	
	public static void investigateCause(String _response,Context _currentContext) 
	{
		try 
		{
			// The context is stored before parsing, so the listener built in the catch block also
			// sees the caller's context.
			_ctx=_currentContext;
			json=new JSONObject(_response);
			// getString throws when "Message" is absent, which sends control to the catch block's
			// generic dialog.
			if(json.getString("Message").equalsIgnoreCase("session expired"))
			{
				// CLEAR_TOP with SINGLE_TOP makes Android close any activities above an existing
				// SessionExpirationActivity and reuse that instance rather than stacking a new
				// one.
				_currentContext.startActivity(new Intent(_currentContext, SessionExpirationActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
			else if(json.getString("Message").equalsIgnoreCase("message exceed"))
			{
				alert=new AlertDialog.Builder(_currentContext);
				alert.setMessage("You need to upgrade your account");
				alert.setTitle("Exceeded free limit");
				alert.setCancelable(false);
				alert.setPositiveButton("OK", new AlertDialog.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				alert.show();
			}
			else if(json.getString("Message").equalsIgnoreCase("limit\u00d4\u00aa\u00f8\u00d4\u00aa\u00f8 exceeds"))
			{
				alert=new AlertDialog.Builder(_currentContext);
				alert.setMessage("You have exceeded the chat sessions for the day");
				alert.setTitle("Exceeded daily limit");
				alert.setCancelable(false);
				alert.setPositiveButton("OK", new AlertDialog.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						if(_ctx instanceof ChatActivity)
							((Activity) _ctx).finish();
					}
				});
				alert.show();
			}
			else if(json.getString("Message").equalsIgnoreCase("Your profile has been blocked"))
			{
				alert=new AlertDialog.Builder(_currentContext);
				alert.setMessage("You are blocked by this user.You cannot message this user.");
				alert.setTitle("Sorry");
				alert.setCancelable(false);
				alert.setPositiveButton("OK", new AlertDialog.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				alert.show();
			}
			else if(json.getString("Message").equalsIgnoreCase("membership denied"))
			{
				alert=new AlertDialog.Builder(_currentContext);
				alert.setMessage("This is a premium Feature. You need to Upgrade your account to avail this service.");
				alert.setTitle("Sorry");
				alert.setCancelable(false);
				alert.setPositiveButton("Upgrade", new AlertDialog.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try {
							// Opens the payment page under MainActivity.IMAGE_URL in a browser. If
							// startActivity throws, the trace is printed and dismiss is skipped,
							// so the dialog stays open.
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.IMAGE_URL+"member/payment_selection.php"));
							_ctx.startActivity(browserIntent);
							dialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				alert.setNeutralButton("Cancel", new AlertDialog.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						// Cancelling from an InsideInboxMessage screen also closes that screen.
						if(_ctx instanceof InsideInboxMessage)
							((Activity) _ctx).finish();
						
						dialog.dismiss();
					}
				});
				alert.show();
			}
			else
			{
				// Any unrecognised message is reported as a connection failure.
				alert=new AlertDialog.Builder(_currentContext);
				alert.setMessage("Could not connect with server");
				alert.setTitle("Oops");
				alert.setCancelable(false);
				alert.setPositiveButton("OK", new AlertDialog.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// On the listed screens, OK returns to HomeScreenActivity and clears the
						// activities above it. Any other context just stays where it is once the
						// dialog is dismissed.
						if(_ctx instanceof SavedSearchMembersActivity||_ctx instanceof NewSearchResultsActivity||_ctx instanceof MyProfileActivity||_ctx instanceof MyPhotoGallery||_ctx instanceof MailboxInboxActivity||_ctx instanceof MailboxSentActivity||_ctx instanceof NewMembersActivity||_ctx instanceof OnlineMembersActivity||_ctx instanceof NearByActivity||_ctx instanceof MyWatchesActivity||_ctx instanceof FeaturedMembersActivity||_ctx instanceof BoomarksMembersActivity||_ctx instanceof NFeedActivity||_ctx instanceof NotificationActivity)
					{
							Intent in=new Intent(_ctx, HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					        _ctx.startActivity(in);
						}
					}
				});
				alert.show();
			}
		}
		catch (Exception e1) 
		{
			// Also reached when building or showing a dialog above throws. The empty inner catch
			// swallows a failure of this fallback dialog, so exceptions do not propagate to the
			// caller.
			try
			{
			alert=new AlertDialog.Builder(_currentContext);
			alert.setMessage("Could not connect with server");
			alert.setTitle("Oops");
			alert.setCancelable(false);
			alert.setPositiveButton("OK", new AlertDialog.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// Uses the same screen list as the unrecognised-message branch, so both paths
					// send those screens back home.
					if(_ctx instanceof SavedSearchMembersActivity
							||_ctx instanceof NewSearchResultsActivity||_ctx instanceof MyProfileActivity
							||_ctx instanceof MyPhotoGallery||_ctx instanceof MailboxInboxActivity
							||_ctx instanceof MailboxSentActivity||_ctx instanceof NewMembersActivity
							||_ctx instanceof OnlineMembersActivity||_ctx instanceof NearByActivity
							||_ctx instanceof MyWatchesActivity||_ctx instanceof FeaturedMembersActivity
							||_ctx instanceof BoomarksMembersActivity||_ctx instanceof NFeedActivity
							||_ctx instanceof NotificationActivity)
					{
							Intent in=new Intent(_ctx, HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					        _ctx.startActivity(in);
						}
				}
			});
			alert.show();
			}catch(Exception e)
			{
			}
		}
	}
}
