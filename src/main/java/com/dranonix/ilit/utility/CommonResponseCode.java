/*
 * Shared integer constants for the app: response codes, download states passed as handler
 * messages, numbers for each kind of content zip, and media types. Classes that implement the
 * interface use them without qualifying them.
 */
package com.dranonix.ilit.utility;

public interface CommonResponseCode {
	int SUCESS_MESSAGE=200;
	int ERROR_MESSAGE=201;
	int FAILED_MESSAGE=202;
	int MEMORY_WARING_MESSAGE=303;
	//100-200 Informational 
	//300-399 Redirection
	//400-499 Client Error
	//500-599 Server Error
	int SOCKET_TIME_OUT=404;
	int HTTP_HOST_CONNECTION_EXCEPTION=505;
	
	
	 /**
	  * These states are what gets sent to an activity's handler; DownloadTaskBackground sends
	  * CONTENT_COMPLETED this way.
	  */
	 public static final int STARTED=1;
	 public static final int APP_COMPLETED=2;
	 public static final int CONTENT_COMPLETED=3;
	 public static final int UNZIP_COMPLETED=4;
	 public static final int UNZIP_APP_COMPLETED=5;
	 public static final int ERROR=6;
	 public static final int ERROR_IN_APP=7;
	 
	 /**
	  * The zip kinds are numbered 0 to 5, but not in the order written: JSON is 1 and audio is 2.
	  */
	 public static final int VideoZipURL =0; 
	 public static final int AudioZipURL =2; 
	 public static final int JSONZipURL =1; 
	 public static final int ImageZipURL =3; 
	 public static final int LibraryJSONZipURL =4; 
	 public static final int LibraryImageZipURL =5; 
	 
	public static final int MEDIA_TYPE_IMAGE=2;
	public static final int MEDIA_TYPE_SCRIBBLE=2;
	public static final int MEDIA_TYPE_WEB=4;
	public static final int MEDIA_TYPE_QUESTION=5;
	
	
}
