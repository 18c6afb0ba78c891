package com.drabevia.android.wowtaxi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.drabevia.android.wowtaxi.view.ProviderListScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app against the taxi stand-in on a device at Times Square, prints what its first
 * screen shows and saves a screenshot of it as start.png in the build folder.
 * Run: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		AppRun run = new AppRun(40.7570, -73.9862);
		try {
			Activity screen = run.launch().waitFor(ProviderListScreen.class);
			System.out.println(screen.getClass().getSimpleName() + " shows: " + AppRun.texts(screen));

			View root = screen.getWindow().getDecorView();
			// The decor view already has its laid-out size here, so the bitmap matches the window;
			// ARGB_8888 keeps full colour and alpha.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The resource root is the test classes folder; its parent is the build folder, where
			// start.png is written.
			File file = new File(new File(getClass().getResource("/").toURI()).getParentFile(), "start.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality value of 100 is ignored.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + file);
		} finally {
			// Stopping in finally ends the run even when waiting or saving throws.
			run.stop();
		}
	}
}
