/*
 * The phone's part for the app under Robolectric, shared by the launcher and the tests: the user
 * grants coarse location, and the system creates the app's BluetoothService and hands its binder
 * to the app's bindService calls (Robolectric does not create bound services by itself).
 */
package norbero.twovoice;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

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
}
