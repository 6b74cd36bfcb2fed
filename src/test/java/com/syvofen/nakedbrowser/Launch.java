package com.syvofen.nakedbrowser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import unnamed.BrowserTab;

/**
 * The README's start command: runs the browser in Robolectric, types the "url" property into the
 * address bar if given, prints the tabs and writes a picture of the window.
 */
public class Launch extends StartedBrowser {
	@Test
	public void run() throws Exception {
		final String url = System.getProperty("url", "");
		if (url.length() > 0) typeUrl(url);
		for (final BrowserTab tab : NakedBrowserActivity.tabs) System.out.println("tab: " + tab.title + " | " + tab.url);
		System.out.println("address bar: " + NakedBrowserActivity.urlEdit.getText());
		final View window = activity.getWindow().getDecorView();
		final Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		final File file = new File("target/screenshot.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}
}
