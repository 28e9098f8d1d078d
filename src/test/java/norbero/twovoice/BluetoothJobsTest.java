package norbero.twovoice;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import norbero.twovoice.fragments.ActivityBluetooth;
import norbero.twovoice.fragments.ActivityConfiguration;
import norbero.twovoice.fragments.ActivityPinEdit;
import norbero.twovoice.list.GenericListItem;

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

	/** The value that a row of a configuration-style list shows next to its label. */
	static String shown(Activity screen, int listId, int label) {
		ListView list = (ListView) screen.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((GenericListItem) list.getAdapter().getItem(i)).getId() == label)
				return ((TextView) row.findViewById(R.id.configurationlistitem$textViewValue)).getText().toString();
		}
		return null;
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

	/** Reads the configuration of a model 2 module, additional block included, from the main screen. */
	@Test
	public void readConfigurationOpensItInTheEditor() {
		module.model = 2;
		module.configuration[3] = 5;
		module.configuration[5] = 4;
		System.arraycopy("WELCOME".getBytes(), 0, module.additional, 3, 7);
		System.arraycopy("Europe/Paris".getBytes(), 0, module.additional, 69, 12);
		TwoVoiceAndroidActivity main = host.start();
		clickChild(main, 0, 0);
		connect(main, "1234").close();
		AppHost.Screen<ActivityConfiguration> editor = AppHost.open(main, ActivityConfiguration.class);
		int list = R.id.configurationlayout$ListViewOptions;
		assertEquals("5", shown(editor.activity, list, R.string.moduleidmain));
		assertEquals("40", shown(editor.activity, list, R.string.tempooccupatos));
		assertEquals("WELCOME", shown(editor.activity, list, R.string.welcomemessage1));
		assertEquals("Europe/Paris", shown(editor.activity, list, R.string.timezone));
	}
}
