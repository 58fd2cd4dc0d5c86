package zentaBex.Samcom.sic;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import central.DispatchCentral;

/**
 * Starts the app the way its launcher does, with Robolectric as the host and the stand-in dispatch
 * central on this machine, up to the login screen; prints the startup log and saves the screen to
 * target/start-screen.png. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();

		// The central knows this device by the hardware id the app sends (Robolectric may give none)
		DispatchCentral central = new DispatchCentral(0);
		central.addDevice(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SICApplication.PREF_SERVER_URLS, central.url()).commit();
		shadowOf((LocationManager)app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// The host's part: the service binds to whoever asks; once the launcher has started it, it is
		// created and gets its start
		ServiceController<SICService> service = Robolectric.buildService(SICService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SICService.class), service.get().onBind(null));
		ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class).setup();
		service.create();
		service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);

		Intent login = null;
		for (int i = 0; i < 300 && login == null; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(LoginActivity.class.getName()))
				login = next;
		}
		System.out.println("--- startup log ---\n" + ((TextView)startup.get().findViewById(R.id.startup_text)).getText() + "\n-------------------");
		assertNotNull("the login screen never showed", login);

		ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup();
		shadowOf(Looper.getMainLooper()).idle();
		View decor = loginScreen.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Login screen shown: target/start-screen.png");
		central.stop();
	}
}
