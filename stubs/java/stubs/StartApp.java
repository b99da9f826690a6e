/*
 * Stand-in host: plays Android's part in starting the app under Robolectric. It runs the backend
 * stand-in, lets Robolectric create the application and the launcher activity (and each activity
 * that the app starts from there, as Android would), waits for the app's background work, and saves
 * what the screen shows as target/screen.png (and the launcher's own screen, under what the app put
 * on top of it, as target/screen-main.png). It clicks nothing. Run: see README.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.norvolin.tv.app.activity.MainScreenActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private static final String SCREEN = "target/screen.png";
	private static final String SCREEN_MAIN = "target/screen-main.png";
	private static final long SETTLE_MS = 5000;

	@Test
	public void start() throws Exception {
		BackendStandIn.start();
		Activity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		Activity top = main;
		long end = System.currentTimeMillis() + SETTLE_MS;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next != null) {
				top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			}
			Thread.sleep(100);
		}
		save(top, SCREEN);
		save(main, SCREEN_MAIN);
		System.out.println("StartApp: " + top.getClass().getSimpleName() + " shown, saved " + SCREEN);
		for (String request : BackendStandIn.requests()) {
			System.out.println("StartApp: the service got " + request);
		}
	}

	private static void save(Activity activity, String file) throws Exception {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
