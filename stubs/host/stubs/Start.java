// Stand-in for the Android host, which is not rebuilt: Robolectric starts the manifest's launcher
// activity with CoreApplication; this prints the texts its screen shows (every row of a list) and
// writes a PNG of the window to target/start.png. Run with: mvn -q test -Dtest=Start
package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;

import nutzen.photopuzzle.core.domain.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Configuration.getInstance().getConfig().server = RankingServer.start(0).getAddress();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		View window = Robolectric.buildActivity(launcher, launch).setup().get().getWindow().getDecorView();
		System.out.println(texts(window).trim());
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				out.append("\n").append(texts(list.getAdapter().getView(i, null, list)).trim().replace("\n", " | "));
			out.append("\n");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(texts(((ViewGroup) view).getChildAt(i)));
		} else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.append(((TextView) view).getText()).append("\n");
		}
		return out.toString();
	}
}
