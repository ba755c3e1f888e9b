/*
 * Turns server timestamps of the form MM-dd-yyyy HH:mm:ss, read in MainActivity.SERVER_TIMEZONE,
 * into display text measured against the device clock. timeset gives relative labels such as "5
 * minutes ago" or "Yesterday", and falls back to the reformatted server time for older items.
 * ChatTime gives a time of day for today's messages. Both return the input unchanged when it does
 * not parse.
 */
package com.selridex.mydating.util;

import com.selridex.mydating.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUpdate {
	
		@SuppressWarnings("deprecation")
		public static String timeset(String args) 
		{
			String convertedTime = null;
			String resTime = null;
			Date date2 = null;
			String serverTimeZone = MainActivity.SERVER_TIMEZONE;
			SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
			String currDate = args;
			formatter.setTimeZone(TimeZone.getTimeZone(serverTimeZone));
			try 
			{
				Date exdate = formatter.parse(currDate);
				// Parsing and then formatting in the same zone rewrites the input in the padded
				// pattern; this text is shown for items more than two days old.
				convertedTime = formatter.format(exdate);
			} 
			catch (ParseException e1)
			{e1.printStackTrace();} 
			
			String timezoneID = TimeZone.getDefault().getID();
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneID));
			 Date SystemTime = calendar.getTime();
			 long currentDate = calendar.getTimeInMillis();
			 // If parsing fails, the time is shown as the server gave it.
			 try {date2 = formatter.parse(currDate);}
			 catch (ParseException e) 
			 {e.printStackTrace(); return currDate;}
			 // Elapsed milliseconds come from instants, so the device's zone does not affect them.
			 long milliseconds = currentDate - date2.getTime();
			 
			 if(milliseconds<0)
				 resTime="Error In Time";
			 
			 // From elapsed seconds, 5400 s gives hours 1 and minutes 30, which is shown as "1
			 // hour ago"; hours keep counting past 24 rather than wrapping.
			 long seconds = milliseconds / 1000; 
			      String sec  = Integer.toString((int)(seconds % 60)); 
			      String min =  Integer.toString((int)((seconds % 3600) / 60)); 
			      String hr =  Integer.toString((int)(seconds / 3600)); 

			      for (int i = 0; i < 2; i++) 
			      { 
			                 if (sec.length()<2) 
			                  {sec = "0" + sec;} 
			                 if (min.length()<2) 
			                  {min = "0" + min;} 
			                 if (hr.length()<2) 
			                  {hr = "0" + hr;} 
			       } 
			      int hours = Integer.parseInt(hr);
			      int minutes = Integer.parseInt(min);
			      int dateClient =date2.getDate();
			      int systemDate = SystemTime.getDate();
			      // Day-of-month numbers are compared in the device's zone, so an item from the
			      // previous day that is under 24 hours old reads "Yesterday" even if only a few
			      // hours have passed.
			      if((systemDate - dateClient) ==1 && hours<24 )
		   	         resTime = "Yesterday";
			      else
			      {
		   	         if(hours>24)
		   	         {
		   	        	 // Whole days come from hours: 50 hours gives 2 and "2 days ago", 72 hours
		   	        	 // gives 3 and the full server time, and 25 to 47 hours give 1 and
		   	        	 // "Yesterday".
		   	        	 int days = hours/24;
		   	          if(days > 2)
		   	        	 resTime = convertedTime.toString();
		   	          else if(days==1)
		   	        	 resTime = "Yesterday";
		   	          else
		   	        	 resTime = (Math.abs(days))+" days ago";
		   	         }
		   	         else if(hours==0)
		   	         {
		   	        	 if(minutes==0)
		   	        		 resTime = "A few seconds ago";
		   	        	 else if(minutes==1)
		   	        		 resTime = (Math.abs(minutes))+" minute ago";
		   	        	 else 
		   	        		 resTime = (Math.abs(minutes))+" minutes ago";
		   	         }
		   	         else if((systemDate - dateClient) !=1 && hours<24)
		   	         {
		   	        	 if(hours==1)
		   	        		resTime = (Math.abs(hours))+" hour ago";
		   	        	 else  
		   	        		resTime = (Math.abs(hours))+" hours ago";
		   	         }
		   	         else if(hours==24)
		   	        	 resTime = "Yesterday";
		   	        
			      }
			return resTime;
		}
		
		
		
		 /**
		  * A message from today shows HH:mm:ss, sliced from Date.toString as characters 11 to 19;
		  * otherwise the first 19 characters of that string are shown, and a time that doesn't parse
		  * is shown as it is.
		  */
		 public static String ChatTime(String args1) 
		 {
			 String serverTimeZone = MainActivity.SERVER_TIMEZONE;
			 SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
			 String currDate = args1;
			 Date date2 = null;
			 formatter.setTimeZone(TimeZone.getTimeZone(serverTimeZone));
			 String timezoneID = TimeZone.getDefault().getID();
			 Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneID));
			 Date SystemTime = calendar.getTime();
			 try
			 {
			 date2 = formatter.parse(currDate);
			 }
			 catch (ParseException e)
			 {e.printStackTrace(); return currDate;}
			 int dateClient =date2.getDate();
			 int systemDate = SystemTime.getDate();
			 // Day, month and year of both dates are read in the device's default zone, so "today"
			 // means today on the device.
			 if(dateClient == systemDate && date2.getMonth() == SystemTime.getMonth() && date2.getYear() == SystemTime.getYear())
			 {
				 return(date2.toString().substring(11, 19));
			 }
			 else 
			 {
				 return(date2.toString().substring(0, 19)); 
			 }
		 }
	
}
