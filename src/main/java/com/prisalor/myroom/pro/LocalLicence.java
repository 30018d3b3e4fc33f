/*
 * Static licence checks. checkLicence compares the device ID from TelephonyManager with a licence
 * string resource. checkDate accepts the current time only if it is before an expiry date resource
 * and not before the last date recorded in a file. That recorded date is one UTF string in
 * "yyyy-MM-dd" form in LastDate.dat under the app's MyRoom directory, and it is rewritten after
 * each passing date check.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalLicence
{

	public static boolean checkLicence(Context c)
	{
		// Local licence check
		String licence = c.getString(R.string.licence);
		TelephonyManager telephonyManager =
				(TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		String text = telephonyManager.getDeviceId();
		return (text.compareTo(licence) == 0);
	}
	
	public static boolean checkDate(Context c) throws ParseException
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date currentDate = new Date();
		String sLastDate = loadLastDate(c);
		if (sLastDate != null)
		{
		    // Parsed dates fall at midnight, so a check on the same day as the stored date passes;
		    // a clock set back to an earlier day fails.
		    Date lastDate = sdf.parse(sLastDate);	
			if (currentDate.before(lastDate)) return false;
		}
		
		String expired_date = c.getString(R.string.expired_date);
		Date expiredDate = sdf.parse(expired_date);
		boolean result = currentDate.before(expiredDate);
		// Only a passing check records today, so the stored date moves forward with each
		// successful use.
		if (result) saveLastDate(c);
		return result;
		
	}	
	
	private static String loadLastDate(Context c)
	{
		String s;
		
		try
		{
			MyApplication app = MyApplication.getInstance();
			String dir = app.MyRoomDir(c);
			String path = dir + File.separator + "LastDate.dat";
			FileInputStream fis = new FileInputStream(path);
			BufferedInputStream bis = new BufferedInputStream(fis);
			ObjectInputStream in = new ObjectInputStream(bis);
			s = in.readUTF();
			
			in.close();			
		}
		catch (Exception e)
		{
			// Any read failure, including a missing file, gives null, which checkDate treats as no
			// recorded date.
			s = null;
		}
		
		return s;
	}
	
	private static void saveLastDate(Context c)
	{
		try
		{
			MyApplication app = MyApplication.getInstance();
			String dir = app.MyRoomDir(c);
			File f = new File(dir);
			// Creates the directory on the first save so the output stream can open.
			if (!f.exists()) f.mkdirs();
			String path = dir + File.separator + "LastDate.dat";
			FileOutputStream fos = new FileOutputStream(path);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			ObjectOutputStream out = new ObjectOutputStream(bos);
			
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		    String sDate = sdf.format(date);
		    
		    out.writeUTF(sDate);
			out.flush();
			out.close();
		}
		catch (Exception e)
		{
			
		}
		
	}
}
