/*
 * Stand-in for the phone the app runs on: Robolectric builds the application and the launcher
 * activity its manifest names, with a watch stand-in paired and the servers' stand-in reachable,
 * sets them going and starts the services the app asks for. It taps the
 * texts named in -Dtap (comma separated), prints each screen's title and texts and saves a
 * screenshot of each under target/. It asserts nothing: it is not a test.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Watch.Link.class, ProxyRoutes.class }, instrumentedPackages = "org.apache.http.impl.client")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

	@Test
	public void start() throws Exception {
		Watch.pair("00:11:22:33:1A:2B", "KW 1A2B");
		Internet.start();
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		settle();
		show(activity, 0);
		String taps = System.getProperty("tap", "");
		int step = 1;
		for (String text : taps.split(",")) {
			if (text.trim().isEmpty())
				continue;
			View target = find(activity.getWindow().getDecorView(), text.trim());
			System.out.println("tap: " + text.trim() + (target == null ? " (not on screen)" : ""));
			if (target != null) {
				while (!target.isClickable() && target.getParent() instanceof View)
					target = (View) target.getParent();
				// performClick runs only the click handling; a real tap also sends touch events
				// and shows the view's pressed state.
				target.performClick();
				settle();
			}
			show(activity, step++);
		}
	}

	/** Lets the app's threads finish and starts the services it asked for, as the phone does. */
	private static void settle() throws Exception {
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper();
			// Each Intent found is built into a new service with onCreate and one startCommand
			// using start id 1, unlike Android, which creates a running service once and then only
			// calls onStartCommand again with a rising start id.
			for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
						.create().startCommand(0, 1);
			Thread.sleep(50);
		}
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static void show(Activity activity, int step) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== screen " + step + ": " + activity.getActionBar().getTitle());
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String file = "target/phone-" + step + ".png";
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   screenshot: " + file);
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("   " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
