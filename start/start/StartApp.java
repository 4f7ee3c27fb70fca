/*
 * The start example, not a test: plays the host under Robolectric and no more. It starts the
 * backend stand-in on the sample data in stubs/data, routes the device's network to it, launches
 * the activity that the package manager resolves for the launcher intent, lets it settle and
 * prints what each home slide shows, then the requests that the backend saw.
 * Run it with the README's start command.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import host.Backend;
import host.Network;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The server binds a free loopback port, and the network is routed to it before the
		// activity is built, so requests made during startup already reach it.
		Backend backend = Backend.start(Paths.get("stubs/data"));
		Network.routeTo(backend.port());
		// the device's background threads: each AsyncTask runs as soon as it is started
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			Context context = RuntimeEnvironment.getApplication();
			// This resolves the launcher activity from the manifest; if none is declared it gives
			// null and the next line throws a NullPointerException.
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class);
			// setup() takes the activity through create, start, postCreate, resume and visible, so
			// its views are attached and laid out.
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			// This runs what was posted to the main looper, such as AsyncTask results, so backend
			// data is on screen before anything is printed.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + launcher.getSimpleName() + " ==");
			ViewPager pager = activity.findViewById(com.belsavex.R.id.pager);
			for (int slide = 0; slide < pager.getAdapter().getCount(); slide++) {
				// With no smooth scroll the page changes at once, and the idle below lets the
				// pager settle the new page.
				pager.setCurrentItem(slide, false);
				shadowOf(Looper.getMainLooper()).idle();
				System.out.println("-- slide " + (slide + 1) + " --");
				printVisibleTexts(activity.getWindow().getDecorView());
			}
			System.out.println("== backend requests ==");
			for (String request : backend.requests()) {
				// Backend writes " headers=" after the path and query of every entry, so this cut
				// keeps the method, path and query and drops the headers and body.
				System.out.println(request.substring(0, request.indexOf(" headers=")));
			}
		} finally {
			backend.stop();
		}
	}

	private static void printVisibleTexts(View view) {
		// This skips a whole subtree that is hidden, fully transparent or clipped off screen, such
		// as a pager page laid out beside the current one.
		if (!view.isShown() || view.getAlpha() == 0 || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printVisibleTexts(group.getChildAt(i));
			}
		}
	}
}
