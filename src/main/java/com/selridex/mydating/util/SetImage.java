/*
 * Produces the bitmap for an image path sent by the server. A placeholder path maps a stat code to
 * a bundled drawable. Any other path is joined to MainActivity.IMAGE_URL and loaded through
 * downloadFile, which tries the FileCache file first and downloads into it on a miss. It decodes
 * through decodeFile, which shrinks large images by a power-of-two sample size.
 */
package com.selridex.mydating.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belnevio.mydating.R;
import com.selridex.mydating.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SetImage {

	
		static int err_res =R.drawable.errorimage;
		
		
		public static Bitmap getImageResource(String image_url, int stat, Context context)
		{
			// Each call keeps its own result, as the adapters' download threads call it at once.
			Bitmap resultimage =null;
			
			// image_url must not be null. Placeholder paths are "null", "NULL", anything shorter
			// than three characters, or anything starting with "?". Stat codes without their own
			// drawable, including 101, get the error image.
			if ((image_url.equals("null") ||image_url.equals("NULL")||image_url.equals("?10") ||image_url.length()<3 || image_url.startsWith("?")) ) 
			{
					switch (stat) {
						case 1:
							resultimage = BitmapFactory.decodeResource(
									context.getResources(), R.drawable.women);
							break;
						case 2:
							resultimage = BitmapFactory.decodeResource(
									context.getResources(),
									R.drawable.man_1);
							break;
						case 4:
							resultimage = BitmapFactory
									.decodeResource(
											context.getResources(),
											R.drawable.man_women);
							break;
						case 6:
							resultimage = BitmapFactory.decodeResource(
									context.getResources(), R.drawable.kiss);
							break;
						case 7:
							resultimage = BitmapFactory.decodeResource(
									context.getResources(), R.drawable.wink);
							break;
						case 8:
							resultimage = BitmapFactory.decodeResource(
									context.getResources(),
									R.drawable.man_women_a);
							break;

						case 101:
							resultimage = BitmapFactory.decodeResource(
									context.getResources(), err_res);
							break;
							
						 default:
							 resultimage = BitmapFactory.decodeResource(
										context.getResources(),err_res);
					}
						
					}
				
			else
			{
		
					String s=image_url;
					// A leading slash is dropped, so "/a.jpg" becomes IMAGE_URL + "a.jpg".
					if(s.startsWith("/"))
						s=s.substring(1);
					String url = MainActivity.IMAGE_URL+s;
					resultimage = downloadFile(url,context, true);
			}
		
			return resultimage;
			
		
		}

	
public static Bitmap downloadFile(String fileUrl, Context context,boolean is200) 
	{
		Bitmap bm = null;
		File f = FileCache.getFile(fileUrl);
		// A missing or undecodable cache file makes decodeFile return null, which sends the call
		// to the network.
		bm = decodeFile(f);

		if (bm == null) 
		{
			bm = null;
		URL myFileUrl = null;
		try 
		{
			myFileUrl = new URL(fileUrl);
		} 
		catch (MalformedURLException e) 
			{
				return bm;
			}

			try
			{
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
				if(!is200)
					conn.setDoInput(true);
				conn.connect();
				try (InputStream is = conn.getInputStream())
				{
					// With a cache file, the body is stored first and then decoded from disk, so
					// the next call for this URL hits the cache and gets the scaled decode.
					// Without one, the stream is decoded at full size.
					if (f != null) 
					{
						try (OutputStream os = new FileOutputStream(f))
						{
							Utils.CopyStream(is, os);
						}
						bm = decodeFile(f);
					} 
					else 
						bm = BitmapFactory.decodeStream(is);
				}
				finally
				{
					conn.disconnect();
				}
			}
			catch (IOException e) 
			{
				return bm;
			} 
			catch (OutOfMemoryError e) 
			{
				// When memory runs out, is200 decides between returning null and returning the
				// error drawable; a malformed URL or a failed connection returns null.
				if (!is200)
				return null;
				else
					bm = BitmapFactory.decodeResource(context.getResources(),err_res);
			}
			catch (Exception e) 
			{
				return bm;
			}
		}
		
		return bm;
	}

private static Bitmap decodeFile(File f)
{
	Bitmap bm = null;
	try
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		// This first pass reads only the dimensions, so no pixels are allocated.
		o.inJustDecodeBounds = true;
		try (FileInputStream in = new FileInputStream(f))
		{
			BitmapFactory.decodeStream(in, null, o);
		}

		final int REQUIRED_SIZE = 315;
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		while (true) 
		{
			// Halving continues while both halves stay at least 315. A 1280x960 image halves once
			// to 640x480 and then stops because 240 is under 315, so it is decoded with sample
			// size 2.
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
				break;
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		try (FileInputStream in = new FileInputStream(f))
		{
			bm = BitmapFactory.decodeStream(in, null, o2);
		}

	} 
	catch (FileNotFoundException e) {} 
	catch (IOException e) {} 
	return bm;
}
	
	
	
}
