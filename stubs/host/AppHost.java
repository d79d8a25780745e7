// The app's start in its host: Robolectric stands for the device. Started by the README's start
// command; it brings up the backend stand-in, creates the application and the launcher activity
// from the manifest and prints what the first screen shows.
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import com.velveria.mydespar.activities.ActivityMain;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		backend.Backend.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		System.out.println("Launcher:    " + launcher.activityInfo.name);
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("Title:       " + activity.getSupportActionBar().getTitle());
		System.out.println("Screen:      " + activity.getSupportFragmentManager().findFragmentById(com.velveria.mydespar.R.id.frame_container).getClass().getSimpleName());
		ListView drawer = (ListView) activity.findViewById(com.velveria.mydespar.R.id.list_slidermenu);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			Object item = drawer.getAdapter().getItem(i);
			System.out.println((item instanceof String ? "  [" + item + "]" : "    " + item));
		}
	}
}
