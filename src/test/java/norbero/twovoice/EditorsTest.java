/*
 * Exercises the editing screens with no module involved. New configurations and databases come
 * from the device dialog through FileJobsTest.newFromDialog, and the tests then edit rows through
 * the number, PIN, text, progress, time, date and interval pickers. They check the error toasts
 * each editor and each list upload gives, and read results back from the rows, the main list
 * counters or main.state. Each local helper opens the picker that the caller's last click started,
 * sets a value, presses OK and closes it; row lookups and clicks come from BluetoothJobsTest.
 */
package norbero.twovoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import norbero.twovoice.fragments.ActivityConfiguration;
import norbero.twovoice.fragments.ActivityDoorCodes;
import norbero.twovoice.fragments.ActivityNumberPicker;
import norbero.twovoice.fragments.ActivityPinEdit;
import norbero.twovoice.fragments.ActivityProgressEdit;
import norbero.twovoice.fragments.ActivityProximityKeys;
import norbero.twovoice.fragments.ActivityTextEdit;
import norbero.twovoice.fragments.ActivityUserRecords;
import norbero.twovoice.list.UserListItem;

import static norbero.twovoice.BluetoothJobsTest.clickChild;
import static norbero.twovoice.BluetoothJobsTest.clickRow;
import static norbero.twovoice.BluetoothJobsTest.counter;
import static norbero.twovoice.BluetoothJobsTest.shown;
import static norbero.twovoice.BluetoothJobsTest.text;
import static norbero.twovoice.FileJobsTest.newFromDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
	private final AppHost host = new AppHost();
	/**
	 * The configuration editor's list, searched by shown() and clickRow().
	 */
	private static final int ROWS = R.id.configurationlayout$ListViewOptions;

	/**
	 * Checks the row at the given index, so the value chosen is the one at that position in the
	 * picker's list.
	 */
	static void pickRow(Activity caller, int row) {
		AppHost.Screen<ActivityNumberPicker> picker = AppHost.open(caller, ActivityNumberPicker.class);
		((ListView) picker.activity.findViewById(R.id.numberpickereditlayout$listViewOptions)).setItemChecked(row, true);
		picker.activity.findViewById(R.id.numberpickereditlayout$buttonOk).performClick();
		picker.close();
	}

	/**
	 * Same pattern as typePin, for ActivityTextEdit, whose field also carries the editTextPin id
	 * name.
	 */
	static void typeText(Activity caller, String value) {
		AppHost.Screen<ActivityTextEdit> edit = AppHost.open(caller, ActivityTextEdit.class);
		((EditText) edit.activity.findViewById(R.id.texteditlayout$editTextPin)).setText(value);
		edit.activity.findViewById(R.id.texteditlayout$buttonOk).performClick();
		edit.close();
	}

	/**
	 * The latest dialog ShadowDialog knows: the time, date or interval dialog, or the long-press
	 * popup the last click opened.
	 */
	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void newConfigurationAndDatabaseFollowTheDeviceDialog() {
		TwoVoiceAndroidActivity main = host.start();
		// Choice 0, 2 of the new-configuration dialog is expected to give model 1, firmware 1, and
		// a tempooccupato default of 30.
		newFromDialog(main, 0, 2);
		AppHost.Screen<ActivityConfiguration> editor = AppHost.open(main, ActivityConfiguration.class);
		assertEquals(1, editor.activity.getIntent().getIntExtra(TwoVoiceAndroidActivity.DEVICE_MODEL, 0));
		assertEquals(1, editor.activity.getIntent().getIntExtra(TwoVoiceAndroidActivity.DEVICE_FIRMWARE, 0));
		assertEquals("30", shown(editor.activity, ROWS, R.string.tempooccupato));
		clickRow(editor.activity, ROWS, R.string.tonotasti);
		// Previous keeps the edit: child 3 of group 0 reopens the same configuration, with
		// tonotasti now No.
		editor.activity.findViewById(R.id.configurationlayout$buttonPrevious).performClick();
		editor.close();

		clickChild(main, 0, 3);
		AppHost.Screen<ActivityConfiguration> again = AppHost.open(main, ActivityConfiguration.class);
		assertEquals("No", shown(again.activity, ROWS, R.string.tonotasti));
		again.activity.findViewById(R.id.configurationlayout$buttonPrevious).performClick();
		again.close();

		// A new database needs a second dialog, and item 0 is expected to give device 2, firmware
		// 2, with empty user and key groups.
		newFromDialog(main, 1, 4);
		shadowOf((AlertDialog) dialog()).clickOnItem(0);
		AppHost.idle();
		assertEquals(2, main.state.mDevice);
		assertEquals(2, main.state.mFirmware);
		assertEquals(0, counter(main, 2));
		assertEquals(0, counter(main, 4));
	}

	@Test
	public void configurationRowsOpenTheirPickers() {
		TwoVoiceAndroidActivity main = host.start();
		newFromDialog(main, 0, 3);
		Activity editor = AppHost.open(main, ActivityConfiguration.class).activity;

		// Picker rows map to values: row 2 gives module id 2, row 5 gives 50 for tempooccupatos,
		// and row 1 gives the time zone at that position.
		clickRow(editor, ROWS, R.string.moduleidmain);
		pickRow(editor, 2);
		assertEquals("2", shown(editor, ROWS, R.string.moduleidmain));
		clickRow(editor, ROWS, R.string.tempooccupatos);
		pickRow(editor, 5);
		assertEquals("50", shown(editor, ROWS, R.string.tempooccupatos));
		clickRow(editor, ROWS, R.string.timezone);
		pickRow(editor, 1);
		assertEquals("Europe/London", shown(editor, ROWS, R.string.timezone));

		// The password row is edited in the PIN editor.
		clickRow(editor, ROWS, R.string.password);
		BluetoothJobsTest.typePin(editor, "4321");
		assertEquals("4321", shown(editor, ROWS, R.string.password));

		clickRow(editor, ROWS, R.string.apriporta1s);
		AppHost.Screen<ActivityProgressEdit> progress = AppHost.open(editor, ActivityProgressEdit.class);
		SeekBar seek = (SeekBar) progress.activity.findViewById(R.id.progresseditlayout$progressbar);
		// The seek bar set to its maximum is shown as 90.
		seek.setProgress(seek.getMax());
		progress.activity.findViewById(R.id.progresseditlayout$buttonOk).performClick();
		progress.close();
		assertEquals("90", shown(editor, ROWS, R.string.apriporta1s));

		clickRow(editor, ROWS, R.string.welcomemessage1);
		typeText(editor, "HELLO");
		assertEquals("HELLO", shown(editor, ROWS, R.string.welcomemessage1));

		clickRow(editor, ROWS, R.string.ora);
		TimePicker time = (TimePicker) dialog().findViewById(R.id.timePicker);
		// Hour and minute are shown with two digits each, so 7 and 5 become 07:05.
		time.setHour(7);
		time.setMinute(5);
		dialog().findViewById(R.id.timepickerdialog$buttonok).performClick();
		AppHost.idle();
		assertEquals("07:05", shown(editor, ROWS, R.string.ora));

		clickRow(editor, ROWS, R.string.date);
		((DatePicker) dialog().findViewById(R.id.datePicker)).updateDate(2031, 2, 9);
		dialog().findViewById(R.id.datepickerdialog$buttonok).performClick();
		AppHost.idle();
		assertEquals("09/03/2031", shown(editor, ROWS, R.string.date));

		// The lunedi row appears only after funzionepostino is toggled on, and it starts as
		// disabled.
		assertNull(shown(editor, ROWS, R.string.lunedi));
		clickRow(editor, ROWS, R.string.funzionepostino);
		assertEquals(text(R.string.disabled), shown(editor, ROWS, R.string.lunedi));
		clickRow(editor, ROWS, R.string.lunedi);
		// From 12 to 8 on an enabled day is refused with a toast and the dialog stays open; 12 to
		// 18 closes it and shows the interval.
		Dialog interval = dialog();
		((TimePicker) interval.findViewById(R.id.timePickerFrom)).setHour(12);
		((TimePicker) interval.findViewById(R.id.timePickerTo)).setHour(8);
		((CheckBox) interval.findViewById(R.id.intervalpickerdialog$checkboxEnableDay)).setChecked(true);
		interval.findViewById(R.id.timepickerdialog$buttonok).performClick();
		assertEquals(text(R.string.erroreintervallononvalido), ShadowToast.getTextOfLatestToast());
		((TimePicker) interval.findViewById(R.id.timePickerTo)).setHour(18);
		interval.findViewById(R.id.timepickerdialog$buttonok).performClick();
		AppHost.idle();
		assertFalse(interval.isShowing());
		assertEquals("12:00 - 18:00", shown(editor, ROWS, R.string.lunedi));
	}

	/** Clicks a value of the selected user row, as the row itself wires it. */
	static void clickUserValue(Activity users, int valueId) {
		ListView list = (ListView) users.findViewById(R.id.userlayout$ListViewOptions);
		for (int i = 0; i < list.getCount(); i++)
			if (((UserListItem) list.getItemAtPosition(i)).isSelected())
				list.getAdapter().getView(i, null, list).findViewById(valueId).performClick();
	}

	/**
	 * The name goes through the text editor and the three codes through the PIN editor; every
	 * field is retyped, so a later call replaces the whole selected row.
	 */
	static void editUser(Activity users, String name, String phys, String logic, String door) {
		clickUserValue(users, R.id.userlistrow$textviewNameValue);
		typeText(users, name);
		clickUserValue(users, R.id.userlistrow$textViewPhysCodeValue);
		BluetoothJobsTest.typePin(users, phys);
		clickUserValue(users, R.id.userlistrow$textViewLogicCodeValue);
		BluetoothJobsTest.typePin(users, logic);
		clickUserValue(users, R.id.userlistrow$textViewDoorCodeValue);
		BluetoothJobsTest.typePin(users, door);
	}

	@Test
	public void userRecordsAreEditedThroughTheirPickers() {
		TwoVoiceAndroidActivity main = host.start();
		newFromDialog(main, 1, 0);
		((ExpandableListView) main.findViewById(R.id.main$ListViewOptions)).expandGroup(2);
		AppHost.Screen<ActivityUserRecords> screen = AppHost.open(main, ActivityUserRecords.class);
		Activity users = screen.activity;
		ListView list = (ListView) users.findViewById(R.id.userlayout$ListViewOptions);
		users.findViewById(R.id.userlayout$buttonAdd).performClick();
		// The typed name is stored upper-cased, and the codes are padded to four digits, so 42 and
		// 17 show as 0042 and 0017.
		editUser(users, "anna", "01005", "42", "17");
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("ANNA 01005 0042 0017", ((TextView) row.findViewById(R.id.userlistrow$textviewNameValue)).getText() + " "
				+ ((TextView) row.findViewById(R.id.userlistrow$textViewPhysCodeValue)).getText() + " "
				+ ((TextView) row.findViewById(R.id.userlistrow$textViewLogicCodeValue)).getText() + " "
				+ ((TextView) row.findViewById(R.id.userlistrow$textViewDoorCodeValue)).getText());

		// each check selects the row at fault, which is edited next
		users.findViewById(R.id.userlayout$buttonAdd).performClick();
		// The second row is still empty, so the first check fails with errorecampovuoto.
		users.findViewById(R.id.userlayout$buttonUpload).performClick();
		assertEquals(text(R.string.errorecampovuoto), ShadowToast.getTextOfLatestToast());
		// The same logic code 42 as the first row, with a different physical code, is refused.
		editUser(users, "Bruno", "01006", "42", "");
		users.findViewById(R.id.userlayout$buttonUpload).performClick();
		assertEquals(text(R.string.errorelogicodupfisdiverso), ShadowToast.getTextOfLatestToast());
		// Door code 17 already belongs to the first row.
		editUser(users, "Bruno", "01006", "43", "17");
		users.findViewById(R.id.userlayout$buttonUpload).performClick();
		assertEquals(text(R.string.erroredoorcodeusato), ShadowToast.getTextOfLatestToast());
		// A name typed in mixed case still clashes with the first row's upper-cased name.
		editUser(users, "Anna", "01006", "43", "");
		users.findViewById(R.id.userlayout$buttonUpload).performClick();
		assertEquals(text(R.string.erroreusernameduplicato), ShadowToast.getTextOfLatestToast());

		// Delete removes the selected faulty row; after Previous, one user is left in main.state
		// and in the group 2 counter.
		users.findViewById(R.id.userlayout$buttonDelete).performClick();
		assertEquals(1, list.getCount());
		users.findViewById(R.id.userlayout$buttonPrevious).performClick();
		screen.close();
		assertEquals(1, counter(main, 2));
		assertEquals("ANNA", main.state.mUserList.get(0).mUserName);
	}

	@Test
	public void doorCodesAndKeysAreEditedInTheirLists() {
		TwoVoiceAndroidActivity main = host.start();
		newFromDialog(main, 1, 3);
		ExpandableListView groups = (ExpandableListView) main.findViewById(R.id.main$ListViewOptions);
		groups.expandGroup(3);
		AppHost.Screen<ActivityDoorCodes> doorScreen = AppHost.open(main, ActivityDoorCodes.class);
		Activity doors = doorScreen.activity;
		ListView list = (ListView) doors.findViewById(R.id.doorcodelayout$ListViewOptions);
		// the empty list is saved too
		doors.findViewById(R.id.doorcodelayout$buttonSave).performClick();
		FileJobsTest.saveAs(doors, "nodoors");
		doors.findViewById(R.id.doorcodelayout$buttonAdd).performClick();
		doors.findViewById(R.id.doorcodelayout$buttonAdd).performClick();
		// Row 1 opens the PIN editor, and 17 is shown padded as 0017.
		list.performItemClick(null, 1, 1);
		BluetoothJobsTest.typePin(doors, "17");
		assertEquals("0017", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.doorcodelistitem$textViewValue)).getText().toString());
		// an emptied code is refused and the row keeps its code
		list.performItemClick(null, 1, 1);
		AppHost.Screen<ActivityPinEdit> emptied = AppHost.open(doors, ActivityPinEdit.class);
		((EditText) emptied.activity.findViewById(R.id.pineditlayout$editTextPin)).setText("");
		emptied.activity.findViewById(R.id.pineditdlayout$buttonOk).performClick();
		assertEquals(text(R.string.errorecampovuoto), ShadowToast.getTextOfLatestToast());
		assertFalse(emptied.activity.isFinishing());
		emptied.activity.findViewById(R.id.pineditlayout$buttonCancel).performClick();
		emptied.close();
		assertEquals("0017", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.doorcodelistitem$textViewValue)).getText().toString());
		// the long-press popup edits the pressed row
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf((AlertDialog) dialog()).clickOnItem(0);
		BluetoothJobsTest.typePin(doors, "16");
		assertEquals("0016", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.doorcodelistitem$textViewValue)).getText().toString());
		assertEquals("0017", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.doorcodelistitem$textViewValue)).getText().toString());
		// the long-press popup deletes the pressed row
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf((AlertDialog) dialog()).clickOnItem(1);
		assertEquals(1, list.getCount());
		// The new row gets 17, the code of the remaining row, so the upload is refused as a
		// duplicate; Previous still keeps both rows in the counter.
		doors.findViewById(R.id.doorcodelayout$buttonAdd).performClick();
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 1, 1);
		BluetoothJobsTest.typePin(doors, "17");
		doors.findViewById(R.id.doorcodelayout$buttonUpload).performClick();
		assertEquals(text(R.string.codiceportaduplicato), ShadowToast.getTextOfLatestToast());
		doors.findViewById(R.id.doorcodelayout$buttonPrevious).performClick();
		doorScreen.close();
		assertEquals(2, counter(main, 3));

		groups.expandGroup(4);
		AppHost.Screen<ActivityProximityKeys> keyScreen = AppHost.open(main, ActivityProximityKeys.class);
		Activity keys = keyScreen.activity;
		ListView keyList = (ListView) keys.findViewById(R.id.keylayout$ListViewOptions);
		keys.findViewById(R.id.keylayout$buttonAdd).performClick();
		// Two new keys are equal, and the upload refuses them with the same duplicate toast.
		keys.findViewById(R.id.keylayout$buttonAdd).performClick();
		keys.findViewById(R.id.keylayout$buttonUpload).performClick();
		assertEquals(text(R.string.codiceportaduplicato), ShadowToast.getTextOfLatestToast());
		keyList.performItemClick(null, 1, 1);
		keyList.performItemClick(null, 1, 1);
		// Hex typed in lower case is shown upper-cased.
		typeText(keys, "1a2b3c4d");
		assertEquals("1A2B3C4D", ((TextView) keyList.getAdapter().getView(1, null, keyList).findViewById(R.id.keylistitem$textViewValue)).getText().toString());
		keyList.getOnItemLongClickListener().onItemLongClick(keyList, null, 0, 0);
		shadowOf((AlertDialog) dialog()).clickOnItem(0);
		typeText(keys, "0000000a");
		assertEquals("0000000A", ((TextView) keyList.getAdapter().getView(0, null, keyList).findViewById(R.id.keylistitem$textViewValue)).getText().toString());
		assertEquals("1A2B3C4D", ((TextView) keyList.getAdapter().getView(1, null, keyList).findViewById(R.id.keylistitem$textViewValue)).getText().toString());
		// Deleting row 0 leaves the key edited first, the one main.state holds after Previous.
		keyList.getOnItemLongClickListener().onItemLongClick(keyList, null, 0, 0);
		shadowOf((AlertDialog) dialog()).clickOnItem(1);
		keys.findViewById(R.id.keylayout$buttonPrevious).performClick();
		keyScreen.close();
		assertEquals(1, counter(main, 4));
		assertEquals("1A2B3C4D", main.state.mKeyList.get(0).mValueStr);
	}

	@Test
	public void pickersKeepTheirRules() {
		Activity main = host.start();
		// Fixed length 5 with the physical-code check: a short value gives the length message,
		// 32000, 01128 and ABCDE give the format error, and 31127 is accepted.
		Intent pin = new Intent(main, ActivityPinEdit.class).putExtra("LENGTH", 5).putExtra("FIXEDLENGTH", 5).putExtra("CHECKPHYSCODE", true);
		String[][] pinCases = {{"123", text(R.string.lunghezzacampo) + " 5 " + text(R.string.caratteri)},
				{"32000", text(R.string.erroreformatostringa)}, {"01128", text(R.string.erroreformatostringa)}, {"ABCDE", text(R.string.erroreformatostringa)}, {"31127", null}};
		for (String[] c : pinCases)
			assertEquals(c[0], c[1], pinError(pin, c[0]));
		// With MIN 1000, 999 gives the minimum message and a value with a letter gives the format
		// error.
		Intent range = new Intent(main, ActivityPinEdit.class).putExtra("MIN", "1000").putExtra("VALUE", "9999");
		assertEquals(text(R.string.valoreminimo) + " 1000", pinError(range, "999"));
		assertEquals(text(R.string.erroreformatostringa), pinError(range, "12a4"));

		Intent key = new Intent(main, ActivityTextEdit.class).putExtra("MINLENGTH", 8).putExtra("MAXLENGTH", 8).putExtra("ALLOWEDCHARS", "0123456789ABCDEFabcdef");
		ActivityTextEdit edit = Robolectric.buildActivity(ActivityTextEdit.class, key).setup().get();
		EditText field = (EditText) edit.findViewById(R.id.texteditlayout$editTextPin);
		// Ten characters typed into a field limited to 8 keep only the first eight.
		field.setText("1234567890");
		assertEquals("12345678", field.getText().toString());
		// A character outside ALLOWEDCHARS opens an error dialog; a value that is too short gives
		// the length toast and keeps the editor open.
		field.setText("12G4");
		edit.findViewById(R.id.texteditlayout$buttonOk).performClick();
		assertEquals(text(R.string.error), shadowOf((AlertDialog) dialog()).getTitle().toString());
		field.setText("1234");
		edit.findViewById(R.id.texteditlayout$buttonOk).performClick();
		assertEquals(text(R.string.lunghezzacampo) + " 8 " + text(R.string.caratteri), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		// ALL_CAPS still leaves the field in the text input class.
		Intent name = new Intent(main, ActivityTextEdit.class).putExtra("ALL_CAPS", true);
		EditText caps = (EditText) Robolectric.buildActivity(ActivityTextEdit.class, name).setup().get().findViewById(R.id.texteditlayout$editTextPin);
		assertEquals(InputType.TYPE_CLASS_TEXT, caps.getInputType() & InputType.TYPE_MASK_CLASS);
	}

	/** Types value in ActivityPinEdit and presses OK: the toast it shows, or null when it accepts. */
	static String pinError(Intent intent, String value) {
		// Toasts are reset first, so null means this press showed none; the editor must finish
		// exactly when no toast appeared.
		ShadowToast.reset();
		ActivityPinEdit pin = Robolectric.buildActivity(ActivityPinEdit.class, intent).setup().get();
		((EditText) pin.findViewById(R.id.pineditlayout$editTextPin)).setText(value);
		pin.findViewById(R.id.pineditdlayout$buttonOk).performClick();
		assertEquals(ShadowToast.getTextOfLatestToast() == null, pin.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}
}
