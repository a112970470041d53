/*
 * Static helpers shared across the app, grouped by concern: file and folder work, shared
 * preferences, network and screen checks, serialization, and naming the server environment the app
 * is pointed at. File removal comes in two forms: Java deletes (DeleteRecursive, delete,
 * copyFolder's replace step) and shell commands run through Runtime.exec (rmDir, deleteSubFolder,
 * mvDir). Preferences always go to the private "ILITDB" store, so SavePrference and ReadPrference
 * must use the same key names. The environment checks all compare myApp.appConstants.BASE_URL
 * case-insensitively, and getDisplayAppVersion builds on them. Most methods print or swallow
 * exceptions rather than throw, and report failure through a false, empty or null result.
 */
package com.dranonix.ilit.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dranonix.ilit.student.view20.ILITStudentApplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ILITUtility implements CommonResponseCode {

	private static final String TAG = "LMGCUtility";
	/**
	 * Label colours. Only IMAGE_COLOR and WEB_COLOR are read in this class, by setTypeText.
	 */
	public static int IMAGE_COLOR = Color.rgb(0, 153, 204);
	public static int VIDEO_COLOR = Color.rgb(255, 0, 0);
	public static int WEB_COLOR = Color.rgb(255, 108, 0);
	public static int DOC_COLOR = Color.rgb(102, 153, 0);

	/**
	 * DeleteRecursive(). used to delete the folder and file. Recursive call
	 * DeleteRecursive() method,if there sub directory found.
	 * 
	 * @param fileOrDirectory
	 *            the file or directory to be deleted.
	 * 
	 */
	public static void DeleteRecursive(File fileOrDirectory) {

		// Children go first because a directory can only be deleted once it is empty.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);

		// Returns nothing, so the caller cannot tell whether the delete worked.
		fileOrDirectory.delete();
	}

	public static void log(String TAG, String msg) {
		boolean isDebuggable = false;
		// When isDebuggable is set, a long message is logged as its first 4000 characters and the
		// rest is passed to log again. A 9000-character message becomes pieces of 4000, 4000 and
		// 1000.
		if (isDebuggable) {
			if (msg.length() > 4000) {
				Log.i(TAG, msg.substring(0, 4000));
				log(TAG, msg.substring(4000));
			} else {
				Log.i(TAG, msg);
			}
		}
	}

	public static boolean isConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// test for connection
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		boolean flag;
		// A network that is still connecting counts as connected here, unlike checkNetwork, which
		// needs isConnected().
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			flag = true;
		} else {
			flag = false;
			log(TAG, "checkConnection - no connection found");
		}

		return flag;
	}

	public static boolean hasActionBar() {
		// Honeycomb is where the action bar was introduced.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasKitkat() {
		// Later than JELLY_BEAN_MR2 means KitKat or later.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static void setTypeText(TextView textView, int type) {
		// Only the image and web types are handled. Any other value leaves the view untouched.
		switch (type) {
		case MEDIA_TYPE_IMAGE:
			textView.setText("IMAGE");
			textView.setTextColor(IMAGE_COLOR);
			break;
		case MEDIA_TYPE_WEB:
			textView.setText("WEB");
			textView.setTextColor(WEB_COLOR);
			break;
		}
	}

	public static int GetStatusBarHeight(Context context) {
		DisplayMetrics metris = context.getResources().getDisplayMetrics();
		float density = metris.density;
		// A fixed 25 dp estimate, not a value read from the system. Density 2.0 gives 50 px, and
		// density 1.5 gives 37 after truncation.
		return (int) (density * 25);
	}

	public static void closeKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view's window token selects the window whose soft keyboard is hidden.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void RestrictEnterKey(EditText ed, int numberOfLine, int imeOption) {
		int flags = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT;
		ed.setInputType(flags);
		// Single-line mode keeps Enter from inserting a newline, so the keyboard shows the
		// imeOption action instead. setLines and turning off horizontal scrolling let the text
		// still wrap across numberOfLine visible lines.
		ed.setSingleLine(true);
		ed.setLines(numberOfLine);
		ed.setHorizontallyScrolling(false);
		ed.setImeOptions(imeOption);
	}


	public static void SavePrference(Context ctx, String key, String value) {

		SharedPreferences.Editor editor = ctx.getSharedPreferences("ILITDB", ctx.MODE_PRIVATE).edit();

		try {
			editor.putString(key, value);
		} catch (Exception e) {
			editor.putString(key, value);
		}
		// commit() writes synchronously, so the value is stored by the time this returns.
		editor.commit();
	}

	public static String ReadPrference(ILITStudentApplication ctx, String key) {

		// The empty string is returned when the key is absent or reading the preferences fails.
		String str_data = "";

		try {
			SharedPreferences info = ctx.getSharedPreferences("ILITDB", ctx.MODE_PRIVATE);

			try {
				str_data = info.getString(key, "");
			} catch (Exception e) {
				str_data = info.getString(key, "");
			}
		} catch (Exception e) {

		}
		return str_data;
	}

	/**
	 * A salted PBKDF2 hash of the password in hex, so that the offline login can be checked
	 * without keeping the password itself.
	 */
	public static String hashPassword(String password, String salt) {
		try {
			byte[] hash = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new javax.crypto.spec.PBEKeySpec(
					password.toCharArray(), salt.getBytes(java.nio.charset.Charset.forName("UTF-8")), 10000, 256)).getEncoded();
			// 10000 iterations with a 256-bit key give 32 bytes. BigInteger with signum 1 reads
			// them as a positive number, and toString(16) drops leading zeros, so the hex string
			// can be shorter than 64 characters.
			return new java.math.BigInteger(1, hash).toString(16);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getFileName(String url) {
		Uri u = Uri.parse(url);
		File f = new File("" + u);
		// getName keeps only what follows the last '/'. For a URL ending in "/docs/book.zip" the
		// result is "book.zip".
		return f.getName();
	}

	public static boolean createDir(ILITStudentApplication myApp, String dir) {
		boolean success = false;
		File f = new File(myApp.appConstants.location + "/" + dir);
		// success stays false when the folder already exists, so false means either not created
		// now or mkdirs failed.
		if (!f.isDirectory()) {
			success = f.mkdirs();
		}
		return success;
	}

	public static void rmDir(String path) {
		try {
			// The path is passed as one argument, spaces and all. waitFor() blocks until rm ends.
			Process proc = Runtime.getRuntime().exec(new String[] {"rm", "-r", path});
			proc.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void deleteSubFolder(String path) {
		File file = new File(path);
		if (file.exists()) {
			log(TAG, "Deleting content of file : " + file.getAbsolutePath());
			String[] deleteCmd = {"rm", "-rf", path};
			Runtime runtime = Runtime.getRuntime();
			try {
				// exec is not waited on, so the folder may still exist when this method returns,
				// unlike rmDir.
				runtime.exec(deleteCmd);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Moves (mv) the source to the destination.
	 */
	public static void mvDir(String source, String destination) {

		try {
			Process proc = Runtime.getRuntime().exec(new String[] {"mv", source, destination});
			// Failures are only printed, so the caller cannot tell whether the move happened.
			proc.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static String getFileContent(String filename) {

		StringBuilder contentBuilder = new StringBuilder();

		try (BufferedReader in = new BufferedReader(new FileReader(filename))) {
			String str;
			while ((str = in.readLine()) != null) {
				// readLine strips line terminators, so the lines are joined with no separator. On
				// an IOException, whatever was read so far, possibly nothing, is returned.
				contentBuilder.append(str);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return contentBuilder.toString();
	}

	public static boolean checkNetwork(Context ctx) {

		ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}

		return false;

	}

	public static boolean hasNavigationBar(Context context) {
		ViewConfiguration config = ViewConfiguration.get(context);
		// A device with no hardware menu key is taken to have an on-screen navigation bar.
		return !config.hasPermanentMenuKey();
	}

	public static int getNavigationBarHeight(Context context) {
		Resources resources = context.getResources();
		int height = 0;
		if (hasNavigationBar(context)) {
			int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
			if (resourceId > 0) {
				// The height comes from the platform's own "navigation_bar_height" dimension. The
				// method returns 0 when there is no bar or no such resource.
				return resources.getDimensionPixelSize(resourceId);
			}
		}
		return height;
	}

	public static boolean hasNavBar(Context context) {
		Resources resources = context.getResources();
		int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
		// The platform's "config_showNavigationBar" flag is used when it exists. Otherwise a bar
		// is assumed only when there is neither a menu key nor a back key.
		if (id > 0) {
			return resources.getBoolean(id);
		} else { // Check for keys
			boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
			boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
			return !hasMenuKey && !hasBackKey;
		}
	}

	public static String getCurrentTimestamp() {
		// Formatted in the device's default time zone and locale.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(new Date());
	}

	public static boolean isStagingAPI(ILITStudentApplication myApp) {
		return myApp.appConstants.BASE_URL.equalsIgnoreCase("http://staging-one.example/PEDAPI/")
				|| myApp.appConstants.BASE_URL.equalsIgnoreCase("https://staging-two.example/pedapi/");
	}

	public static boolean isProd(ILITStudentApplication myApp) {
		return myApp.appConstants.BASE_URL.equalsIgnoreCase(URLType.PROD.getUrl());
	}

	public static boolean isQAAPI(ILITStudentApplication myApp) {
		return myApp.appConstants.BASE_URL.equalsIgnoreCase(URLType.QA.getUrl());
	}

	public static boolean isDEV(ILITStudentApplication myApp) {
		return myApp.appConstants.BASE_URL.equalsIgnoreCase(URLType.DEV.getUrl());
	}

	public static boolean isINT(ILITStudentApplication myApp) {
		return myApp.appConstants.BASE_URL.equalsIgnoreCase(URLType.INT.getUrl());
	}

	public static String getDisplayAppVersion(ILITStudentApplication myApp) {
		String appVersion = null;
		// The checks run in order and the first match wins. Any BASE_URL not matched, including
		// the staging ones, gets "[S]". For example, version "3.1" on the QA URL gives "3.1[Q]".
		if (ILITUtility.isDEV(myApp))
			appVersion = myApp.version + "[D]";
		else if (ILITUtility.isQAAPI(myApp))
			appVersion = myApp.version + "[Q]";
		else if (ILITUtility.isProd(myApp))
			appVersion = myApp.version + "[P]";
		else if (ILITUtility.isINT(myApp))
			appVersion = myApp.version + "[INT]";
		else
			appVersion = myApp.version + "[S]";
		return appVersion;
	}

	public static boolean copyFolder(String src_path, String dest_path) {
		boolean isCopied = false;
		File src = new File(src_path);
		File dest = new File(dest_path);
		if (!src.exists()) {
			isCopied = false;
		} else {
			// A plain file at the destination is removed so that a folder or a fresh file can take
			// its place.
			if (dest.exists() && dest.isFile()) {
				DeleteRecursive(dest);
			}
			try {
				if (src.isDirectory()) {
					if (!dest.exists()) {
						dest.mkdir();
					}
					String files[] = src.list();
					for (String file : files) {

						File srcFile = new File(src, file);
						File destFile = new File(dest, file);
						// Recurses for each entry. The results of the nested calls are not
						// checked, so the returned flag reflects only the top level.
						copyFolder(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
					}
				} else {
					InputStream in = new FileInputStream(src);
					OutputStream out = new FileOutputStream(dest);

					byte[] buffer = new byte[1024];

					int length;

					// Copies in 1 KB chunks until read returns -1 at end of file.
					while ((length = in.read(buffer)) > 0) {
						out.write(buffer, 0, length);

					}
					in.close();
					out.close();

				}
				// Reached only when no exception was thrown at this level. Any exception leaves
				// isCopied false.
				isCopied = true;
			} catch (Exception e) {

			}
		}
		return isCopied;
	}

	/**
	 * delete(). used to delete the folder or file at the given path, using
	 * DeleteRecursive().
	 * 
	 * @param file
	 *            the file or directory path to be deleted.
	 * 
	 */
	public static void delete(String file) {
		File f = new File(file);
		ILITUtility.DeleteRecursive(f);
	}

	public static byte[] getBytesFromObject(Object obj) {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = null;
		byte[] classObjectBytes = null;
		try {
			out = new ObjectOutputStream(bos);
			out.writeObject(obj);
			out.flush();
			// Standard Java serialization, so obj and everything it references must be
			// Serializable. Otherwise the result is null.
			classObjectBytes = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return classObjectBytes;
	}


	public static Object getObjectFromBytes(byte[] responseBytes) {

		ByteArrayInputStream bis = new ByteArrayInputStream(responseBytes);
		ObjectInput in = null;
		Object classObject = null;

		try {
			in = new ObjectInputStream(bis);
			classObject = in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// null when the bytes cannot be read back as an object, for example when the class is
		// missing or the data is cut short.
		return classObject;
	}

	public static int getBooleanToInt(boolean value) {
		return value ? 1 : 0;
	}

}
