/*
 * Drives the app through Robolectric against a TwoVoiceModule. Each test sets the module's model,
 * firmware, configuration bytes and record lists, then starts the main screen through AppHost and
 * runs a job from the main expandable list. It connects through the Bluetooth and PIN screens,
 * then checks what the screens show or what the module now holds. The static helpers are also used
 * by EditorsTest. In the main list, group 0 holds the configuration jobs and group 1 the database
 * jobs, while groups 2, 3 and 4 are the user, door-code and proximity-key lists whose counters the
 * tests read.
 */
package norbero.twovoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import norbero.twovoice.fragments.ActivityBluetooth;
import norbero.twovoice.fragments.ActivityConfiguration;
import norbero.twovoice.fragments.ActivityDoorCodes;
import norbero.twovoice.fragments.ActivityProximityKeys;
import norbero.twovoice.fragments.ActivityUserRecords;
import norbero.twovoice.fragments.ActivityPinEdit;
import norbero.twovoice.list.GenericListItem;
import norbero.twovoice.list.ListItem;
import norbero.twovoice.list.UserListItem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
	private final AppHost host = new AppHost();
	/**
	 * JUnit builds a new instance for each test, so every test gets its own host and module and
	 * sets the module's fields before the host.start() that should see them.
	 */
	private final TwoVoiceModule module = new TwoVoiceModule("2Voice", "00:80:25:0A:0B:0C");

	/**
	 * Expands the group first, because a child has a flat list position only while its group is
	 * expanded; the packed child position is turned into that flat position for the click.
	 */
	static void clickChild(TwoVoiceAndroidActivity main, int group, int child) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.main$ListViewOptions);
		list.expandGroup(group);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
		AppHost.idle();
	}

	/** Search lists the module; tapping it connects, and the PIN is typed in ActivityPinEdit. */
	static AppHost.Screen<ActivityBluetooth> connect(Activity caller, String pin) {
		// Opens the ActivityBluetooth that the caller's last action started, holds until its
		// device list has exactly one entry (the module), taps row 0 and types the PIN. The screen
		// is returned still open: most callers close it at once, while the PIN test keeps it to
		// check that it stays up after a wrong PIN.
		AppHost.Screen<ActivityBluetooth> bluetooth = AppHost.open(caller, ActivityBluetooth.class);
		ListView devices = (ListView) bluetooth.activity.findViewById(R.id.bluetoothlayout$ListViewOptions);
		AppHost.waitFor(() -> devices.getAdapter().getCount() == 1);
		devices.performItemClick(null, 0, 0);
		typePin(bluetooth.activity, pin);
		return bluetooth;
	}

	/**
	 * Opens the ActivityPinEdit that the caller's last action started, types pin and presses OK,
	 * then closes it. The same helper serves the module PIN and every code field that opens this
	 * editor.
	 */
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

	/**
	 * Clicks each row whose item id is the label's string resource, then idles. A toggle row flips
	 * its value on one click, and a picker row opens its editor for the caller to fill.
	 */
	static void clickRow(Activity screen, int listId, int label) {
		ListView list = (ListView) screen.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((GenericListItem) list.getAdapter().getItem(i)).getId() == label)
				list.performItemClick(null, i, i);
		AppHost.idle();
	}

	/**
	 * Returns -1 while the group does not exist yet, so a wait can test for the group, and
	 * otherwise that group's record counter.
	 */
	static int counter(TwoVoiceAndroidActivity main, int group) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.main$ListViewOptions);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		return groups.getGroupCount() <= group ? -1 : ((ListItem) groups.getGroup(group)).getCounter();
	}

	/** Main screen, Database > read from device, answered by the module. */
	static void readDatabase(TwoVoiceAndroidActivity main, int model) {
		clickChild(main, 1, 0);
		connect(main, "1234").close();
		// Waits on the model's last record group, because counter() gives -1 until that group
		// exists, and also waits for the progress flag to go off. For example, model 2 waits for
		// counter(main, 4) >= 0, and model 1 for counter(main, 3) >= 0.
		AppHost.waitFor(() -> counter(main, model == 2 ? 4 : 3) >= 0 && main.state.mProgressShowing == false);
	}

	/**
	 * Resolves a string resource through the application, so that toasts and shown values can be
	 * compared with it.
	 */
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
		// The module answers the wrong PIN with the wrongpassword toast, and ActivityBluetooth
		// stays open for another try.
		AppHost.waitFor(() -> text(R.string.wrongpassword).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(bluetooth.activity.isFinishing());

		ListView devices = (ListView) bluetooth.activity.findViewById(R.id.bluetoothlayout$ListViewOptions);
		// The retry taps the same device row again and types the right PIN, after which the screen
		// is expected to finish with a result.
		devices.performItemClick(null, 0, 0);
		typePin(bluetooth.activity, "1234");
		AppHost.waitFor(bluetooth.activity::isFinishing);
		// Expects result code 2, with the module's firmware and configuration in the extras, read
		// here under their literal key strings; configuration[13] set above comes back as the
		// first byte.
		assertEquals(2, shadowOf(bluetooth.activity).getResultCode());
		Intent result = shadowOf(bluetooth.activity).getResultIntent();
		assertEquals(3, result.getIntExtra("NorberoConstants.FIRMWARE", -1));
		assertArrayEquals(new byte[] {0x08, (byte) 0x80}, result.getByteArrayExtra("NorberoConstants.CONFIGURATION"));
	}

	/** Reads the configuration of a model 2 module, additional block included, from the main screen. */
	@Test
	public void readConfigurationOpensItInTheEditor() {
		module.model = 2;
		// Byte 3 of the configuration is expected to show as moduleidmain "5", and byte 5 as
		// tempooccupatos "40": the stored 4 is shown ten times larger.
		module.configuration[3] = 5;
		module.configuration[5] = 4;
		// Texts are placed at offsets 3 and 69 of the additional block, where the editor is
		// expected to read the welcome message and the time zone.
		System.arraycopy("WELCOME".getBytes(), 0, module.additional, 3, 7);
		System.arraycopy("Europe/Paris".getBytes(), 0, module.additional, 69, 12);
		module.pause = 300;
		TwoVoiceAndroidActivity main = host.start();
		clickChild(main, 0, 0);
		connect(main, "1234").close();
		// No click opens the editor here: reading the configuration is expected to start
		// ActivityConfiguration by itself once connected.
		AppHost.Screen<ActivityConfiguration> editor = AppHost.open(main, ActivityConfiguration.class);
		int list = R.id.configurationlayout$ListViewOptions;
		assertEquals("5", shown(editor.activity, list, R.string.moduleidmain));
		assertEquals("40", shown(editor.activity, list, R.string.tempooccupatos));
		assertEquals("WELCOME", shown(editor.activity, list, R.string.welcomemessage1));
		assertEquals("Europe/Paris", shown(editor.activity, list, R.string.timezone));
	}

	@Test
	public void readDatabaseShowsTheModuleRecords() {
		module.model = 2;
		// Users go into this model 2 module in toUTF8ByteString form, unlike the toByteString
		// records of the model 1 upload test.
		module.users().add(new UserListItem("ANNA", "01005", "0042", "1234", 0).toUTF8ByteString(0));
		module.users().add(new UserListItem("BRUNO", "01006", "", "", 0).toUTF8ByteString(0));
		module.doorCodes().add(new byte[] {0, 0, 1, 7});
		module.doorCodes().add(new byte[] {-1, -1, -1, -1});
		module.keys().add(new byte[] {(byte) 0xF2, 0, 0, 0x1A, 0x2B, 0x3C, 0x4D, (byte) 0xCC});
		TwoVoiceAndroidActivity main = host.start();
		// leaving the Bluetooth screen without a link closes the read's progress dialog
		clickChild(main, 1, 0);
		AppHost.Screen<ActivityBluetooth> none = AppHost.open(main, ActivityBluetooth.class);
		none.activity.findViewById(R.id.bluetoothlayout$buttonPrevious).performClick();
		none.close();
		// No fragment under TwoVoiceAndroidActivity.TAG means the progress dialog did not stay
		// over the main screen before readDatabase starts the real read.
		assertNull(main.getSupportFragmentManager().findFragmentByTag(TwoVoiceAndroidActivity.TAG));
		readDatabase(main, 2);
		// Two users, two door codes with the unset slot counted, and one key.
		assertEquals(2, counter(main, 2));
		assertEquals(2, counter(main, 3));
		assertEquals(1, counter(main, 4));

		((ExpandableListView) main.findViewById(R.id.main$ListViewOptions)).expandGroup(2);
		AppHost.Screen<ActivityUserRecords> users = AppHost.open(main, ActivityUserRecords.class);
		ListView list = (ListView) users.activity.findViewById(R.id.userlayout$ListViewOptions);
		// getView builds row 0 afresh; the logic code is expected with its leading zeros, as 0042.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("ANNA", ((TextView) row.findViewById(R.id.userlistrow$TextViewLabel)).getText().toString());
		assertEquals("01005", ((TextView) row.findViewById(R.id.userlistrow$textViewPhysCodeValue)).getText().toString());
		assertEquals("0042", ((TextView) row.findViewById(R.id.userlistrow$textViewLogicCodeValue)).getText().toString());
		users.activity.findViewById(R.id.userlayout$buttonPrevious).performClick();
		users.close();

		// a door-code slot the module holds unset shows as an empty row
		((ExpandableListView) main.findViewById(R.id.main$ListViewOptions)).expandGroup(3);
		Activity doorScreen = AppHost.open(main, ActivityDoorCodes.class).activity;
		ListView doors = (ListView) doorScreen.findViewById(R.id.doorcodelayout$ListViewOptions);
		assertEquals("", ((TextView) doors.getAdapter().getView(1, null, doors).findViewById(R.id.doorcodelistitem$textViewValue)).getText().toString());
		// Add appends a third row after the two read ones.
		doorScreen.findViewById(R.id.doorcodelayout$buttonAdd).performClick();
		assertEquals(3, doors.getCount());
	}

	@Test
	public void uploadConfigurationWritesTheEditedBlocks() {
		module.model = 2;
		TwoVoiceAndroidActivity main = host.start();
		clickChild(main, 0, 0);
		connect(main, "1234").close();
		AppHost.Screen<ActivityConfiguration> editor = AppHost.open(main, ActivityConfiguration.class);
		int list = R.id.configurationlayout$ListViewOptions;
		// Two toggles are flipped. After upload, the module is expected to hold bit 0x20 of
		// configuration byte 13 and byte 67 of the additional block set to 1, so both blocks are
		// written.
		clickRow(editor.activity, list, R.string.tonotasti);
		clickRow(editor.activity, list, R.string.vocalsynthesis);
		editor.activity.findViewById(R.id.configurationlayout$buttonUpload).performClick();
		AppHost.waitFor(() -> text(R.string.configurazioneinviatasuccesso).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0x20, module.configuration[13] & 0x20);
		assertEquals(1, module.additional[67]);
	}

	@Test
	public void uploadConfigurationRefusesAnotherModel() {
		TwoVoiceAndroidActivity main = host.start();
		// Child 1 of group 0 asks for a device in a dialog and item 3 is chosen; this test leaves
		// module.model at its default, and the upload is expected to find that they do not match.
		clickChild(main, 0, 1);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		AppHost.Screen<ActivityConfiguration> editor = AppHost.open(main, ActivityConfiguration.class);
		editor.activity.findViewById(R.id.configurationlayout$buttonUpload).performClick();
		// The upload starts the connection from the editor, so connect() is called on the editor
		// screen.
		connect(editor.activity, "1234").close();
		AppHost.waitFor(() -> text(R.string.yourenotconnectingwith).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void uploadRecordsLeavesTheModuleWithTheEditedLists() {
		// Bytes 34 and 35 of the second record get values set only here. The upload is expected to
		// send that record back byte for byte, so those bytes are kept through the read, the
		// deletion of another record and the upload.
		module.users().add(new UserListItem("ANNA", "01005", "", "", 0).toByteString(0));
		byte[] bruno = new UserListItem("BRUNO", "01006", "", "", 0).toByteString(0);
		bruno[34] = (byte) 0xAB;
		bruno[35] = (byte) 0xCD;
		module.users().add(bruno);
		module.doorCodes().add(new byte[] {0, 0, 1, 7});
		TwoVoiceAndroidActivity main = host.start();
		readDatabase(main, 1);

		ExpandableListView groups = (ExpandableListView) main.findViewById(R.id.main$ListViewOptions);
		groups.expandGroup(2);
		AppHost.Screen<ActivityUserRecords> users = AppHost.open(main, ActivityUserRecords.class);
		((ListView) users.activity.findViewById(R.id.userlayout$ListViewOptions)).performItemClick(null, 0, 0);
		users.activity.findViewById(R.id.userlayout$buttonDelete).performClick();
		users.activity.findViewById(R.id.userlayout$buttonUpload).performClick();
		AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, module.users().size());
		assertEquals("BRUNO", new UserListItem(module.users().get(0), 0).mUserName);
		assertArrayEquals(bruno, module.users().get(0));
		users.activity.findViewById(R.id.userlayout$buttonPrevious).performClick();
		users.close();

		groups.expandGroup(3);
		AppHost.Screen<ActivityDoorCodes> doors = AppHost.open(main, ActivityDoorCodes.class);
		doors.activity.findViewById(R.id.doorcodelayout$buttonAdd).performClick();
		doors.activity.findViewById(R.id.doorcodelayout$buttonUpload).performClick();
		AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, module.doorCodes().size());
		// The added row reaches the module as bytes 0,0,1,8, after the read code 0,0,1,7.
		assertArrayEquals(new byte[] {0, 0, 1, 8}, module.doorCodes().get(1));

		// a new firmware 0 list goes up to a firmware 2 module in that firmware's record form
		main.findViewById(R.id.main$buttonExit).performClick();
		// Exit closes the link. The module then changes its firmware and configuration byte 13
		// before a fresh main screen starts, so the next connection meets the new values.
		AppHost.waitFor(() -> host.service.isConnected() == false);
		module.firmware = 2;
		module.configuration[13] = 0x08;
		main = host.start();
		FileJobsTest.newFromDialog(main, 1, 0);
		((ExpandableListView) main.findViewById(R.id.main$ListViewOptions)).expandGroup(2);
		users = AppHost.open(main, ActivityUserRecords.class);
		users.activity.findViewById(R.id.userlayout$buttonAdd).performClick();
		// The typed name and codes are expected back upper-cased and padded to four digits when
		// the 42-byte record is parsed as firmware 2; 42 becomes 0042 and 12 becomes 0012.
		EditorsTest.editUser(users.activity, "Gino", "01001", "42", "12");
		users.activity.findViewById(R.id.userlayout$buttonUpload).performClick();
		// The upload from the users screen starts the connection there.
		connect(users.activity, "1234").close();
		AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, module.users().size());
		assertEquals(42, module.users().get(0).length);
		UserListItem gino = new UserListItem(module.users().get(0), 2);
		assertEquals("GINO 01001 0042 0012", gino.mUserName + " " + gino.mPhysCode + " " + gino.mLogicCode + " " + gino.mDoorCode);
	}

	@Test
	public void uploadKeysLeavesTheModuleWithTheEditedList() {
		module.model = 2;
		module.keys().add(new byte[] {(byte) 0xF2, 0, 0, 0x1A, 0x2B, 0x3C, 0x4D, (byte) 0xCC});
		TwoVoiceAndroidActivity main = host.start();
		readDatabase(main, 2);
		((ExpandableListView) main.findViewById(R.id.main$ListViewOptions)).expandGroup(4);
		AppHost.Screen<ActivityProximityKeys> keys = AppHost.open(main, ActivityProximityKeys.class);
		// The added key is expected on the module with zero middle bytes, between the same first
		// and last bytes as the existing key.
		keys.activity.findViewById(R.id.keylayout$buttonAdd).performClick();
		keys.activity.findViewById(R.id.keylayout$buttonUpload).performClick();
		AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, module.keys().size());
		assertArrayEquals(new byte[] {(byte) 0xF2, 0, 0, 0, 0, 0, 0, (byte) 0xCC}, module.keys().get(1));
	}

	@Test
	public void protocolErrorsReachTheScreens() {
		// a read answered with "no data": the record groups appear empty
		module.capacity = 1;
		TwoVoiceAndroidActivity main = host.start();
		readDatabase(main, 1);
		// Both record groups exist but count 0.
		assertEquals(0, counter(main, 2));
		assertEquals(0, counter(main, 3));

		// a record acknowledged with an error ends the upload with the error
		((ExpandableListView) main.findViewById(R.id.main$ListViewOptions)).expandGroup(3);
		AppHost.Screen<ActivityDoorCodes> doors = AppHost.open(main, ActivityDoorCodes.class);
		// Two codes are added to the empty list; when the upload stops on the error toast, the
		// module holds only one of them.
		doors.activity.findViewById(R.id.doorcodelayout$buttonAdd).performClick();
		doors.activity.findViewById(R.id.doorcodelayout$buttonAdd).performClick();
		doors.activity.findViewById(R.id.doorcodelayout$buttonUpload).performClick();
		AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(text(R.string.errorecancellazionedati), ShadowToast.getTextOfLatestToast());
		assertEquals(1, module.doorCodes().size());
	}

	@Test
	public void exitClosesTheLinkAndALaterJobConnectsAgain() {
		TwoVoiceAndroidActivity main = host.start();
		clickChild(main, 0, 0);
		connect(main, "1234").close();
		// The configuration editor opens after the read; Exit then closes the link, and the wait
		// holds until the service reports no connection.
		AppHost.open(main, ActivityConfiguration.class);
		main.findViewById(R.id.main$buttonExit).performClick();
		AppHost.waitFor(() -> host.service.isConnected() == false);

		// A second main screen on the same host connects and reads again, so the service can
		// connect after a disconnect.
		TwoVoiceAndroidActivity again = host.start();
		clickChild(again, 0, 0);
		connect(again, "1234").close();
		AppHost.open(again, ActivityConfiguration.class);
	}
}
