package norbero.twovoice;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import norbero.twovoice.fragments.ActivityBluetooth;
import norbero.twovoice.fragments.ActivityPinEdit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
	private final AppHost host = new AppHost();
	private final TwoVoiceModule module = new TwoVoiceModule("2Voice", "00:80:25:0A:0B:0C");

	static void clickChild(TwoVoiceAndroidActivity main, int group, int child) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.main$ListViewOptions);
		list.expandGroup(group);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
		AppHost.idle();
	}

	/** Search lists the module; tapping it connects, and the PIN is typed in ActivityPinEdit. */
	static AppHost.Screen<ActivityBluetooth> connect(Activity caller, String pin) {
		AppHost.Screen<ActivityBluetooth> bluetooth = AppHost.open(caller, ActivityBluetooth.class);
		ListView devices = (ListView) bluetooth.activity.findViewById(R.id.bluetoothlayout$ListViewOptions);
		AppHost.waitFor(() -> devices.getAdapter().getCount() == 1);
		devices.performItemClick(null, 0, 0);
		typePin(bluetooth.activity, pin);
		return bluetooth;
	}

	static void typePin(Activity caller, String pin) {
		AppHost.Screen<ActivityPinEdit> pinEdit = AppHost.open(caller, ActivityPinEdit.class);
		((EditText) pinEdit.activity.findViewById(R.id.pineditlayout$editTextPin)).setText(pin);
		pinEdit.activity.findViewById(R.id.pineditdlayout$buttonOk).performClick();
		pinEdit.close();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void connectChecksThePinAndReturnsTheModule() {
		module.model = 2;
		module.firmware = 3;
		module.configuration[13] = 0x08;
		TwoVoiceAndroidActivity main = host.start();
		clickChild(main, 0, 0);
		AppHost.Screen<ActivityBluetooth> bluetooth = connect(main, "4321");
		AppHost.waitFor(() -> text(R.string.wrongpassword).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(bluetooth.activity.isFinishing());

		ListView devices = (ListView) bluetooth.activity.findViewById(R.id.bluetoothlayout$ListViewOptions);
		devices.performItemClick(null, 0, 0);
		typePin(bluetooth.activity, "1234");
		AppHost.waitFor(bluetooth.activity::isFinishing);
		assertEquals(2, shadowOf(bluetooth.activity).getResultCode());
		Intent result = shadowOf(bluetooth.activity).getResultIntent();
		assertEquals(3, result.getIntExtra("NorberoConstants.FIRMWARE", -1));
		assertArrayEquals(new byte[] {0x08, (byte) 0x80}, result.getByteArrayExtra("NorberoConstants.CONFIGURATION"));
	}
}
