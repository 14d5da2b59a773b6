package com.fenrovia.mymap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import com.fenrovia.StandIn;
import com.fenrovia.sailscloud.SignInActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a device would: the cloud stand-in (stubs/cloud/CloudStub.java) on a free
 * loopback port with the app's clients pointed at it, the manifest's launcher activity under
 * Robolectric, the main looper run, and a PNG of the screen written to target/screen.png; then, past
 * the terms and the sign-in, the main screen with the stand-in's building in target/screen-main.png.
 * It asserts nothing, so the normal test run leaves it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

	@ClassRule
	public static final StandIn STAND_IN = new StandIn();

	@Test
	public void start() throws Exception {
		StandIn.pointClients();
		Context context = RuntimeEnvironment.getApplication();
		// The launcher comes from the manifest rather than a named class, so the run starts where
		// a device would; a manifest without a launcher activity gives null here.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs the work posted during setup, such as showing the terms dialog, before the first
		// shot.
		ShadowLooper.idleMainLooper();

		shoot(activity, "screen.png");

		// Then on as a user who accepts the terms, signs in with the stand-in's account and picks
		// its first building, so the main screen shows a map.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The terms dialog's negative button agrees (see WelcomeActivityTest). Robolectric only
		// records the started MainActivity, so it is built here from that intent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		// Robolectric routes no results between activities, so the sign-in activity is built from
		// the request and its result is handed to main by hand.
		Intent request = AppDriver.signInRequest(main);
		AppDriver.signIn(Robolectric.buildActivity(SignInActivity.class, request).setup().get(), "demo", "demo");
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		ListView buildings = main.mapFragment.cloudPicker.buildingList;
		AppDriver.waitForRows(buildings, 1);
		buildings.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		// Waits until the map has loaded, so the second shot shows the map rather than the loading
		// dialog.
		AppDriver.waitWhileShowing(main.mapFragment.loadingDialog);
		shoot(main, "screen-main.png");
	}

	/** Writes the activity's window, with the dialog it shows on top, as a PNG under target/. */
	private static void shoot(Activity activity, String name) throws Exception {
		View screen = activity.getWindow().getDecorView();
		// The decor view must already be laid out; createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		// A dialog draws in its own window, which drawing the decor view leaves out, so it is
		// drawn on top separately.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			// An alpha of 0x99 (153 of 255, about 60%) black dims the screen behind the dialog.
			canvas.drawColor(0x99000000);
			canvas.save();
			// Centres the dialog. At 360dp by xhdpi the bitmap is 720 px wide, so a 600 px dialog
			// starts at 60.
			canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
		}
		// Relative to the working directory; FileOutputStream fails if target/ does not exist.
		File png = new File("target", name).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png);
	}
}
