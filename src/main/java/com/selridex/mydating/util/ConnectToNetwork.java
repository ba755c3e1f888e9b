/*
 * Fetches a URL with an HTTP GET and returns the response body as text, or one of the words
 * "timeout", "no network" or "exception" when the request fails. A new client is built on each
 * call with a 10 s connect timeout and a 12 s read timeout, and the finally block shuts it down on
 * every path. A status other than 200 yields an empty string, so callers must check for these
 * words and for the empty string before using the result.
 */
package com.selridex.mydating.util;

import com.selridex.mydating.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConnectToNetwork {

	public static String getData(String url, boolean isAppended)
	{
		InputStream is = null;
		 String result = "";
		 HttpParams httpParameters = new BasicHttpParams();
		 // Set the timeout in milliseconds until a connection is established.
		 int timeoutConnection = 10000;
		 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		 // Set the default socket timeout (SO_TIMEOUT) 
		 // in milliseconds which is the timeout for waiting for data.
		 int timeoutSocket = 12000;
		 HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		 HttpClient httpclient = new DefaultHttpClient(httpParameters);
		 
		 // With isAppended the argument is a path joined to SITE_URL by plain concatenation, so no
		 // separator is added between them.
		 if(isAppended)
			 url=MainActivity.SITE_URL+url;
		
		try{
	        HttpGet httpget = new HttpGet(url);
	        StringBuilder sb = new StringBuilder();
	        
	        //Execute HTTP Get Request
	        HttpResponse response = httpclient.execute(httpget);
	        
	        if(response.getStatusLine().getStatusCode()==200)
	        {
		        HttpEntity entity = response.getEntity();
		        if (entity != null) 
		            is = entity.getContent();
		        
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		        try {
		            String line;
		            while ((line = reader.readLine()) != null) {
		                // readLine drops line terminators, so each line gets "\n" back: a
		                // non-empty body always ends with one, and "\r\n" endings come out as
		                // "\n".
		                sb.append((line + "\n"));
		            } 
		        } catch (IOException e) {
		        	return "no network";
		        } catch (Exception e) {
		        	return "exception";
		        } finally {
		        	try {
		        		is.close();
		        	} catch (IOException e) {
		        		e.printStackTrace();
		        	}
		        }
		 
	        result = sb.toString();
	        }
		}
		catch(ConnectTimeoutException e)
		 {
			 // This catch must stay ahead of the IOException one, because ConnectTimeoutException
			 // is a subtype of IOException; a read timeout is not caught here and reports "no
			 // network".
			 return "timeout";
		 }
		 catch(UnknownHostException e)
		 {
			 return "no network";
		 }
		 catch(IOException e)
		 {
			 return "no network";
		 }
		catch(Exception e)
		{
			return "exception";
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
	
		return result;
	}
}
