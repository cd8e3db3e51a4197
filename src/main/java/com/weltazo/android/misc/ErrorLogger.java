/*
 * Appends a timestamped entry and the throwable's stack trace to errorlog.txt in Weltazo/error/ on
 * external storage, but only when the SDK options report debugging and storage is mounted. The
 * trace is also printed to standard error. Any failure along the way, including creating the
 * directory or opening the file, is swallowed, so calling it never throws.
 */
package com.weltazo.android.misc;

import android.os.Environment;

import com.weltazo.sdk.ServiceProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Calendar;

public final class ErrorLogger {
	public static void logError(String file, Throwable e){
		boolean debugging = ServiceProvider.getOptions().isDebugging();
		try{
			if (debugging && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Weltazo/error/";
				File dirFile = new File(baseDir);
				if(!dirFile.exists()){
					dirFile.mkdirs();
				}
				PrintWriter out = null;
				File file1 = new File(dirFile, "errorlog.txt");
				try{
					// Opened in append mode, so entries from successive calls build up in one file
					// instead of replacing it.
					out = new PrintWriter(new FileWriter(file1, true));
					Calendar mCalendar = Calendar.getInstance();
					
					int day = mCalendar.get(Calendar.DAY_OF_MONTH);
					// Calendar.MONTH counts from zero, so January (0) is written as 1.
					int month = mCalendar.get(Calendar.MONTH)+1;
					int year = mCalendar.get(Calendar.YEAR);
					int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
					int min = mCalendar.get(Calendar.MINUTE);
					int sec = mCalendar.get(Calendar.SECOND);
					int millSec = mCalendar.get(Calendar.MILLISECOND);
					//write out error message with timestamp
					out.println("Date: "+day +"/"+month +"/" +year +" at " +hour +":" +min +":" +sec +":" +millSec +" File:" +file);
					e.printStackTrace(out);
					e.printStackTrace();
				}
				finally{
					if(out != null){
						out.close();
					}
				}
			}
		}catch(Throwable ex){

		}
	}

}
