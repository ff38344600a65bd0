package com.fenvivik.mobility;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.fenvivik.mobility.controllers.SumTotalActivity;
import com.fenvivik.mobility.host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import lms.StubLmsServer;

/**
 * The README's start example (not part of the test run): starts the stub LMS server on the default
 * environment's port, launches the app's launcher with external storage mounted as on a device,
 * opens the screen the app goes to and saves it as target/screens/start.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubLmsServer server = StubLmsServer.start(8642);
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			Robolectric.buildActivity(SumTotalActivity.class).setup();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			Activity shown = Robolectric.buildActivity(screen, next).setup().get();
			shadowOf(Looper.getMainLooper()).idle();

			View view = shown.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			File file = new File("target/screens/start.png");
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot of " + screen.getSimpleName() + ": " + file.getAbsolutePath());
		} finally {
			server.stop();
		}
	}
}
