/*
 * Starts the StubServer once, opens the launcher activity under Robolectric on a 1024dp by 768dp
 * landscape mdpi screen, and waits until the district picker is filled. It then prints the visible
 * text and the picker's entries, and draws the window to a PNG file.
 */
package com.dranonix.ilit.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dranonix.ilit.core.DistrictItem;
import com.dranonix.ilit.student.view20.AppHost;
import com.dranonix.ilit.student.view20.ILITLoginActivity;
import com.dranonix.myeld.student.viewbts2017.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the server stand-in, then the launcher activity in Robolectric as
 * the host. It prints what the login screen shows and saves a picture of it in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class StartApp {

	@BeforeClass
	public static void server() throws Exception {
		// before the app's process starts, so that its constants read the setting
		AppHost.startServer();
		System.out.println("Server stand-in at " + System.getProperty("ilit.server"));
	}

	@Test
	public void start() throws Exception {
		ILITLoginActivity login = AppHost.openLogin();
		System.out.println("Login screen shows:");
		print(login.getWindow().getDecorView(), "  ");
		AdapterView<?> districts = (AdapterView<?>) login.findViewById(R.id.listViewID);
		// Entries are numbered from 1 in the printout. Each adapter item must be a DistrictItem,
		// or the cast throws.
		for (int i = 0; i < districts.getAdapter().getCount(); i++)
			System.out.println("  district picker entry " + (i + 1) + ": " + ((DistrictItem) districts.getAdapter().getItem(i)).getDistName());
		// FileOutputStream creates no directories, so target/ has to exist already.
		save(login, "target/login-screen.png");
		// AppHost's @AfterClass runs only for classes that extend AppHost, so this class stops the
		// server itself.
		AppHost.stopServer();
	}

	/** Prints each shown view that holds text. */
	static void print(View view, String indent) {
		// A hidden or gone view returns before the recursion, so its whole subtree is left out.
		if (view.getVisibility() != View.VISIBLE) return;
		String name = view.getClass().getSimpleName();
		// EditText is a TextView, so it is checked first; an empty field still prints, with its
		// hint.
		if (view instanceof EditText) {
			System.out.println(indent + name + ": \"" + ((EditText) view).getText() + "\" (hint: " + ((EditText) view).getHint() + ")");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + name + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}

	static void save(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A zero width or height makes createBitmap throw, so the decor view must already be laid
		// out. At mdpi one dp is one pixel.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File(path));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved " + path + " (" + root.getWidth() + "x" + root.getHeight() + ")");
	}
}
