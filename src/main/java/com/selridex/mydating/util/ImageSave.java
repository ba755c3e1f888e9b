/*
 * Writes a bitmap as a quality-100 JPEG into the MDAstore folder of external storage, named from
 * the current date and time. It then has the media scanner index the file and shows a toast with
 * the outcome. The static _ctx is set by savePhoto and read by scanPhoto, so scanPhoto needs a
 * context stored by an earlier savePhoto call.
 */
package com.selridex.mydating.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class ImageSave
{
	static MediaScannerConnection msConn;
	static Context _ctx;
	
	public static void savePhoto(Bitmap bmp, Context _ctx)
	{
		ImageSave._ctx = _ctx;
		File imageFileFolder = new File(Environment.getExternalStorageDirectory(),"MDAstore");
		imageFileFolder.mkdir();

		Calendar c = Calendar.getInstance();
		
		// Fields are not zero-padded, so 5 March 2024 13:07:09 becomes "532024_13 7 9"; two
		// saves in the same second overwrite each other.
		String date = fromInt(c.get(Calendar.DAY_OF_MONTH))+fromInt(c.get(Calendar.MONTH) + 1)+fromInt(c.get(Calendar.YEAR))+
				"_"+fromInt(c.get(Calendar.HOUR_OF_DAY))+" "+ fromInt(c.get(Calendar.MINUTE)) +
				" "+ fromInt(c.get(Calendar.SECOND));
		
		File imageFileName = new File(imageFileFolder, date + ".jpg");
		try
		{
			FileOutputStream out = new FileOutputStream(imageFileName);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			// Scanning waits until the stream is closed, so the scanner reads the complete file.
			scanPhoto(imageFileName.toString());
			Toast.makeText(_ctx, "Saved image to "+imageFileFolder.getName(), Toast.LENGTH_LONG).show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Toast.makeText(_ctx, "Error saving image " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	public static String fromInt(int val)
	{
		return String.valueOf(val);
	}
	
	public static void scanPhoto(final String imageFileName)
	{
		// msConn is kept in a field so the callbacks can reach it: the scan starts only once the
		// connection is up, and the connection is closed when the scan reports completion.
		msConn = new MediaScannerConnection(_ctx, new MediaScannerConnection.MediaScannerConnectionClient() 
		{
			@Override
			public void onMediaScannerConnected() 
			{
				msConn.scanFile(imageFileName, null);
			}
			@Override
			public void onScanCompleted(String path, Uri uri) 
			{
				msConn.disconnect();
			}
		});
		msConn.connect();
	}
}
