/*
 * The phone's part for the app under Robolectric, shared by the launcher and the tests: the user
 * grants coarse location, and the system creates the app's BluetoothService and hands its binder
 * to the app's bindService calls (Robolectric does not create bound services by itself). Like the
 * system, it starts the activity that a screen asked for and hands its result back.
 */
package norbero.twovoice;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.BooleanSupplier;

import norbero.twovoice.bluetooth.BluetoothService;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {
	public final BluetoothService service;

	public AppHost() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadow = shadowOf(app);
		shadow.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		service = Robolectric.buildService(BluetoothService.class).create().get();
		shadow.setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
				service.onBind(new Intent(app, BluetoothService.class)));
	}

	/** Starts the main screen as the launcher does. */
	public TwoVoiceAndroidActivity start() {
		ActivityController<TwoVoiceAndroidActivity> controller = Robolectric.buildActivity(TwoVoiceAndroidActivity.class).setup();
		idle();
		return controller.get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Keeps the main looper running while the module answers, until done holds (10 s at most). */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	/** Starts the activity that caller asked for last. */
	public static <T extends Activity> Screen<T> open(Activity caller, Class<T> type) {
		waitFor(() -> shadowOf(caller).peekNextStartedActivity() != null);
		Intent intent = shadowOf(caller).getNextStartedActivity();
		if (!type.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("started " + intent.getComponent());
		Screen<T> screen = new Screen<T>(caller, intent, Robolectric.buildActivity(type, intent).setup());
		idle();
		return screen;
	}

	public static class Screen<T extends Activity> {
		public final T activity;
		private final Activity mCaller;
		private final Intent mIntent;
		private final ActivityController<T> mController;

		Screen(Activity caller, Intent intent, ActivityController<T> controller) {
			mCaller = caller;
			mIntent = intent;
			mController = controller;
			activity = controller.get();
		}

		/** Once the activity has finished, hands its result to the caller and destroys it. */
		public void close() {
			waitFor(activity::isFinishing);
			shadowOf(mCaller).receiveResult(mIntent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			mController.pause().stop().destroy();
			idle();
		}
	}
}
