/*
 * Holds the result of one notification poll: the chat and mail counts, a session-expired flag,
 * suspended and dismissed flags and a profile picture URL. The polling thread writes these values
 * and the listener callbacks read them through these accessors.
 */
package com.selridex.mydating;

public class PolledNotification {
	private int chatNot = 0;
	private int mailNot = 0;
	private boolean session_Expired = false;
	private boolean user_Suspended = false;
	private boolean user_Dismissed = false;
	/**
	 * Empty until a poll stores a picture URL.
	 */
	private String profile_Pic = "";
	protected int getChatCount(){
		return chatNot;
	}
	protected int getMailCount(){
		return mailNot;
	}
	protected boolean getSessionStatus(){
		return session_Expired;
	}
	protected void setChatCount(int chatCount){
		chatNot = chatCount ;
	}
	protected void setMailCount(int mailCount){
		mailNot = mailCount;
	}
	protected void setSessionStatus(boolean session){
		session_Expired = session;
	}
	
	public void setProfilePic(String _profilePic){
		profile_Pic = _profilePic ;
	}
	
	public String getProfilePic(){
		return profile_Pic ;
	}
	
	public void suspendUser(boolean _userSuspended){
		user_Suspended = _userSuspended;
	}
	
	public boolean isUserSuspended(){
		return user_Suspended ;
	}
	
	public void dismissUser(boolean _userDismissed){
		user_Dismissed = _userDismissed;
	}
	
	public boolean isUserDismissed(){
		return user_Dismissed ;
	}

}
