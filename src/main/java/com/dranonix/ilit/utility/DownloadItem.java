/*
 * A serializable record of one download: the trimmed URL, a track number, a display name, a
 * background flag, and a file name taken from the URL.
 */
package com.dranonix.ilit.utility;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;

public class DownloadItem implements Serializable{
	
	private static final long serialVersionUID = 600380002239211270L;
	
	public  String url="";
	public boolean isBackground = false;
	public  String filename="";
	public  String displayName="";
	public String suburl;
	public int track=-1;

	public  DownloadItem(String _url,int track,String dName,boolean isBackground) {
		super();
		url = _url.trim();
		this.isBackground = isBackground;
		this.track=track;
		filename = getFileName(url.trim());
		displayName = dName;
		
	}
	/**
	 * Takes the text after the last slash, so "a/b/c.zip" gives "c.zip".
	 */
	private String getFileName(String url) {

		Uri u = Uri.parse(url);
		File f = new File(""+u);
		return f.getName();
		
		
	}
	
	
}
