/*
 * Drives the app through AppHarness from launch to the login screen, prints the launcher's startup
 * log and renders the login window into a PNG file. No login screen within the harness's 15000 ms
 * wait fails the assertion.
 */
package zentaBex.Samcom.sic;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
		AppHarness h = new AppHarness();
		LoginActivity login = h.startToLogin();
		// Printed before the assertion, so the log shows even when the login screen never came.
		System.out.println("--- startup log ---\n" + ((TextView)h.startup.get().findViewById(R.id.startup_text)).getText() + "\n-------------------");
		assertNotNull("the login screen never showed", login);

		View decor = login.getWindow().getDecorView();
		// The bitmap takes the laid-out window's size, and the NATIVE graphics mode lets draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Login screen shown: target/start-screen.png");
		// Ends polling, GPS sending, the activities and the central, so no background work
		// outlives the test.
		h.stop();
	}
}
