// Stand-in for the phone's launcher, with Robolectric as the host: it does the phone's part
// (the SMS provider, the granted permissions, mounted storage, another default SMS app), starts
// the activity that the manifest names for the launcher, prints the texts on the screen and
// writes a picture of it to target/launcher.png. It asserts nothing and is left out of the
// plain test run: mvn -B test -Dtest=AppLauncher
package aldaren.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.telephony.SmsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher
{
	@Test
	public void launch() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		// Grants every permission the manifest requests at once, where a phone asks the user for
		// the dangerous ones.
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// Robolectric's setup() takes the activity through create, start, resume and visible, as a
		// tap on the launcher icon would.
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();

		View screen = activity.getWindow().getDecorView();
		System.out.println("Started " + main.getName() + "; the screen shows:");
		printTexts(screen);

		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/launcher.png"))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/launcher.png");
	}

	private static void printTexts(View view)
	{
		// A hidden or gone view is skipped along with everything under it.
		if (view.getVisibility() != View.VISIBLE)
			return;

		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());

		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
