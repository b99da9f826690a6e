/*
 * Stand-in host: plays Android's part in starting the app under Robolectric. It runs the backend
 * stand-in, lets Robolectric create the application and the launcher activity (and each activity
 * that the app starts from there, as Android would), waits for the app's background work, and saves
 * what the screen shows as target/screen.png. It clicks nothing. Run: see README.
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
	private static final long SETTLE_MS = 5000;

	@Test
	public void start() throws Exception {
		BackendStandIn.start();
		Activity top = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		long end = System.currentTimeMillis() + SETTLE_MS;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next != null) {
				top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			}
			Thread.sleep(100);
		}
		View screen = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		OutputStream out = new FileOutputStream(SCREEN);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("StartApp: " + top.getClass().getSimpleName() + " shown, saved " + SCREEN);
		for (String request : BackendStandIn.requests()) {
			System.out.println("StartApp: the service got " + request);
		}
	}
}
