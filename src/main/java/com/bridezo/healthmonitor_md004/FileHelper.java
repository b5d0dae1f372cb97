/*
 * Finds, reads and writes each user's data files on external storage under hdm/data/<user>/, named
 * by a yyyymmdd day number with a .dat suffix. getPath builds that folder from GlobalInfo's
 * current user name and creates it if needed. getFileBuffer loads a whole file into a heap
 * ByteBuffer. saveFile writes a received buffer to disk and then parses it to mark that day in the
 * calendar view. Failures come back as null or false rather than as exceptions.
 */
package com.bridezo.healthmonitor_md004;

import android.os.Environment;

import com.exina.android.calendar.CalendarView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FileHelper {
	public static final String PATH = "hdm";
	public static final String DATA_PATH = PATH + "/" + "data";
	public static final String DATA_TMP_PATH = PATH + "/" + "tmp";
	
	public static boolean isSdCardMount(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Returns true when the folder already exists or when mkdirs creates it along with any missing
	 * parents.
	 */
	private static boolean creatFolder(String strFolder) {
		boolean flag = true;
		File file = new File(strFolder);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				flag = false;
			}
		}
		return flag;
	}
	
	public static String getPath(){
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		path += "/" + FileHelper.DATA_PATH + "/";
		// Depends on the user chosen at login. The result ends in a slash, so callers append a
		// bare file name.
		path += GlobalInfo.getDefaultInstance().mServerInformation.mUser.name + "/";
		if(false == creatFolder(path)){
			path = null;
		}
		return path;
	}
	
	public static boolean isFileExists(String datfile){
		File file = new File(datfile);
		return file.exists();
	}
	
	public static long getFileLength(String datfile){
		File file = new File(datfile);
		return file.length();
	}
	
	public static ByteBuffer getFileBuffer(String datfile){
		ByteBuffer buffer = null; 
		if (isFileExists(datfile) == false){
			return null;
		}
		
		File file = new File(datfile);
		// Returns null unless storage is mounted and the path is a regular file, so directories
		// are rejected.
		if (!isSdCardMount() || !file.isFile()){
			return null;
		}
		int size = 0;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			size = in.available();
			// The buffer is sized from available() and filled through its backing array, so its
			// position stays 0 and its limit equals the size.
			buffer = ByteBuffer.allocate(size);
			in.read(buffer.array());
		} catch (FileNotFoundException e) {
			buffer = null;
		} catch (IOException e) {
			buffer = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return buffer;
	}
	
	public static boolean saveFile(DataProtocol.Filebuffer filebuffer){
		BufferedOutputStream bufferedOutputStream = null;
	    boolean ret = false;
		
		if (filebuffer == null || filebuffer.mBuffer == null || 
				filebuffer.mDateNum <= 0 || getPath() == null){
			return false;
		}

		// clear resets position and limit without erasing any bytes. The little-endian order
		// applies to the parse below, which starts reading at mOffset.
		filebuffer.mBuffer.order(ByteOrder.LITTLE_ENDIAN).clear();
		try {
			// For example, mDateNum 20150307 writes <path>20150307.dat, and an existing file for
			// that day is overwritten.
			FileOutputStream fileOutputStream = new FileOutputStream(new File(getPath() + String.valueOf(filebuffer.mDateNum) + ".dat"));
			bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

			/* save dat file */
			bufferedOutputStream.write(filebuffer.mBuffer.array(), filebuffer.mOffset, filebuffer.mLength);
										
			/* parse dat file and mark the day in the calendar (16: no data, 17: normal, 18: abnormal) */
			DataProtocol.StatisticsHistoryData mData = new DataProtocol.StatisticsHistoryData();
			if(mData.parse(filebuffer.mBuffer, filebuffer.mOffset) && mData.mGroups.size() > 0) {
				// The day number splits as yyyymmdd: 20150307 gives year 2015, zero-based month 2
				// and day 7.
				CalendarView.restoreRecord(filebuffer.mDateNum/10000, (filebuffer.mDateNum%10000)/100 -1,
						filebuffer.mDateNum%100, mData.IsNormal()? (byte) 17: (byte) 18);
			} else {
				CalendarView.restoreRecord(filebuffer.mDateNum/10000, (filebuffer.mDateNum%10000)/100 -1,
						filebuffer.mDateNum%100, (byte) 16);
			}
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bufferedOutputStream != null) {
				try {
					bufferedOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed close reports false even though the write and the calendar mark
					// have already happened.
					ret = false;
				}
			}
		}
		return ret;
	}
	
}
