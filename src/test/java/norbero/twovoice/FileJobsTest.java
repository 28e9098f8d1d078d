/*
 * Robolectric tests that drive the app's screens to save configurations and databases as XML files
 * in the app's external-storage folder, load them back, and check the values the reopened editors
 * receive. Each screen is reached through AppHost: a click starts an activity, AppHost.open builds
 * the activity that was asked for, and Screen.close hands its result back to the screen that
 * started it, so close must come before that screen acts on the result. The three static helpers
 * are the shared steps for the menu's new, save and load paths. The last test calls FileManager
 * directly without any screen.
 */
package norbero.twovoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import norbero.twovoice.file.FileManager;
import norbero.twovoice.file.NorberoFile;
import norbero.twovoice.fragments.ActivityConfiguration;
import norbero.twovoice.fragments.ActivityDoorCodes;
import norbero.twovoice.fragments.ActivityFileChooser;
import norbero.twovoice.fragments.ActivityFileSave;
import norbero.twovoice.fragments.ActivityProximityKeys;
import norbero.twovoice.fragments.ActivityUserRecords;
import norbero.twovoice.fragments.ConfigurationState;
import norbero.twovoice.list.DoorCodeListItem;
import norbero.twovoice.list.ProximityKeyListItem;
import norbero.twovoice.list.UserListItem;

import static norbero.twovoice.BluetoothJobsTest.clickChild;
import static norbero.twovoice.BluetoothJobsTest.clickRow;
import static norbero.twovoice.BluetoothJobsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own host, with a new
	 * BluetoothService bound for the app.
	 */
	private final AppHost host = new AppHost();
	/**
	 * Saved files are looked for here with .xml added, so a name typed as "site" is checked as
	 * site.xml.
	 */
	private final File folder = new File(Environment.getExternalStorageDirectory(), TwoVoiceAndroidActivity.ROOTDIR);

	/** Main screen, Configuration or Database > new, with a row of the device dialog. */
	static void newFromDialog(TwoVoiceAndroidActivity main, int group, int deviceRow) {
		// Child 1 of a group is the "new" entry (children are read from device, new, load from
		// file, as MainScreenTest checks); it opens a dialog of device rows.
		clickChild(main, group, 1);
		// The row picks the device kind; the later assertions expect row 4 to give model 2 with
		// firmware 3, and row 0 to give model 1.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(deviceRow);
		// Runs what the item click posted to the main looper, so its effects are done before the
		// helper returns.
		AppHost.idle();
	}

	/** ActivityFileSave asked by a Save button: types the name and confirms. */
	static void saveAs(android.app.Activity editor, String name) {
		// The editor must already have asked for the save screen, since open takes only the
		// activity that caller started last and fails on any other class.
		AppHost.Screen<ActivityFileSave> save = AppHost.open(editor, ActivityFileSave.class);
		((EditText) save.activity.findViewById(R.id.filesavelayout$editTextPin)).setText(name);
		save.activity.findViewById(R.id.filesavelayout$buttonOk).performClick();
		// close waits for the save screen to finish and hands its result back to the editor; the
		// toast is checked only after that step.
		save.close();
		assertEquals(text(R.string.filesalvatoconsuccesso), ShadowToast.getTextOfLatestToast());
	}

	/** Main screen, load from file: picks the named file in ActivityFileChooser. */
	static void load(TwoVoiceAndroidActivity main, int group, String file) {
		// Child 2 is load from file, which starts ActivityFileChooser.
		clickChild(main, group, 2);
		AppHost.Screen<ActivityFileChooser> chooser = AppHost.open(main, ActivityFileChooser.class);
		ListView files = (ListView) chooser.activity.findViewById(R.id.filechooserlayout$listViewOptions);
		// Marks the row whose text equals the file name; if none matches, nothing is checked and
		// OK then cancels, as fileThatFailsToLoadShowsTheError shows.
		for (int i = 0; i < files.getCount(); i++)
			if (files.getItemAtPosition(i).toString().equals(file))
				files.setItemChecked(i, true);
		chooser.activity.findViewById(R.id.filechooserlayout$buttonOk).performClick();
		// Closing hands the choice back to the main screen, which then loads the file.
		chooser.close();
	}

	@Test
	public void savedConfigurationLoadsBackWithItsValues() {
		TwoVoiceAndroidActivity main = host.start();
		newFromDialog(main, 0, 4);
		AppHost.Screen<ActivityConfiguration> editor = AppHost.open(main, ActivityConfiguration.class);
		// Edits one option before saving, so the bytes compared at the end come from an edited
		// configuration.
		clickRow(editor.activity, R.id.configurationlayout$ListViewOptions, R.string.vocalsynthesis);
		editor.activity.findViewById(R.id.configurationlayout$buttonSave).performClick();
		saveAs(editor.activity, "site");
		assertTrue(new File(folder, "site.xml").exists());
		// a shorter name makes a file of its own
		editor.activity.findViewById(R.id.configurationlayout$buttonSave).performClick();
		saveAs(editor.activity, "sit");
		assertTrue(new File(folder, "sit.xml").exists());
		// Previous finishes the editor with the configuration under CONFIGURATION; the bytes are
		// read before close destroys the activity.
		editor.activity.findViewById(R.id.configurationlayout$buttonPrevious).performClick();
		byte[] saved = shadowOf(editor.activity).getResultIntent().getByteArrayExtra("CONFIGURATION");
		editor.close();

		// Loading site.xml reopens the configuration editor; nothing changed between the saves and
		// Previous, so its bytes must equal saved.
		load(main, 0, "site.xml");
		Intent opened = AppHost.open(main, ActivityConfiguration.class).activity.getIntent();
		assertEquals(2, opened.getIntExtra(TwoVoiceAndroidActivity.DEVICE_MODEL, 0));
		assertEquals(3, opened.getIntExtra(TwoVoiceAndroidActivity.DEVICE_FIRMWARE, 0));
		assertArrayEquals(saved, opened.getByteArrayExtra("CONFIGURATION"));
	}

	@Test
	public void savedDatabaseLoadsBackWithItsRecords() throws IOException {
		TwoVoiceAndroidActivity main = host.start();
		newFromDialog(main, 0, 4);
		AppHost.Screen<ActivityConfiguration> editor = AppHost.open(main, ActivityConfiguration.class);
		editor.activity.findViewById(R.id.configurationlayout$buttonAutoFit).performClick();
		editor.activity.findViewById(R.id.configurationlayout$buttonPrevious).performClick();
		editor.close();
		ExpandableListView groups = (ExpandableListView) main.findViewById(R.id.main$ListViewOptions);
		// Expanding group 3 starts ActivityDoorCodes, and group 4 starts ActivityProximityKeys
		// below; Add puts a record in each.
		groups.expandGroup(3);
		AppHost.Screen<ActivityDoorCodes> doors = AppHost.open(main, ActivityDoorCodes.class);
		doors.activity.findViewById(R.id.doorcodelayout$buttonAdd).performClick();
		doors.activity.findViewById(R.id.doorcodelayout$buttonPrevious).performClick();
		doors.close();
		groups.expandGroup(4);
		AppHost.Screen<ActivityProximityKeys> keys = AppHost.open(main, ActivityProximityKeys.class);
		keys.activity.findViewById(R.id.keylayout$buttonAdd).performClick();
		keys.activity.findViewById(R.id.keylayout$buttonSave).performClick();
		// The database is saved from the keys editor, and house.xml then holds the users, door
		// codes and keys checked after the load.
		saveAs(keys.activity, "house");
		keys.activity.findViewById(R.id.keylayout$buttonPrevious).performClick();
		keys.close();

		// A new database is made first and house.xml is loaded into it; the counts of groups 2, 3
		// and 4 (users, door codes, keys) must match the file.
		newFromDialog(main, 1, 0);
		load(main, 1, "house.xml");
		assertEquals(127, BluetoothJobsTest.counter(main, 2));
		assertEquals(1, BluetoothJobsTest.counter(main, 3));
		assertEquals(1, BluetoothJobsTest.counter(main, 4));
		// Expanding group 2 opens the user-records editor with the loaded lists in its intent.
		groups.expandGroup(2);
		Intent opened = AppHost.open(main, ActivityUserRecords.class).activity.getIntent();
		assertEquals(3, opened.getIntExtra(TwoVoiceAndroidActivity.DEVICE_FIRMWARE, 0));
		UserListItem seventh = opened.<UserListItem>getParcelableArrayListExtra("USERS").get(6);
		// Index 6 is the seventh user: its name and its physical and logic codes are the number 7
		// padded to 4, 5 and 6 digits.
		assertEquals("0007 00007 000007", seventh.mUserName + " " + seventh.mPhysCode + " " + seventh.mLogicCode);
		assertEquals("1", opened.<DoorCodeListItem>getParcelableArrayListExtra("DOORS").get(0).mValueStr);
		assertEquals("00000000", opened.<ProximityKeyListItem>getParcelableArrayListExtra("KEYS").get(0).mValueStr);

		// a key without a value loads as the default key
		File house = new File(folder, "house.xml");
		// (?s) lets .*? run across line breaks, and the lazy match stops at the first closing tag,
		// so each keycode element becomes an empty <keycode />.
		Files.writeString(house.toPath(), Files.readString(house.toPath()).replaceAll("(?s)<keycode>.*?</keycode>", "<keycode />"));
		load(main, 1, "house.xml");
		assertEquals("DEADBEEF", main.state.mKeyList.get(0).mValueStr);
	}

	@Test
	public void fileThatFailsToLoadShowsTheError() throws IOException {
		TwoVoiceAndroidActivity main = host.start();
		// OK in the list before any file is saved cancels
		clickChild(main, 1, 2);
		AppHost.Screen<ActivityFileChooser> empty = AppHost.open(main, ActivityFileChooser.class);
		empty.activity.findViewById(R.id.filechooserlayout$buttonOk).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(empty.activity).getResultCode());
		empty.close();
		// The main list still has only its two groups, because a cancelled load adds no database
		// groups.
		assertEquals(2, ((ExpandableListView) main.findViewById(R.id.main$ListViewOptions)).getExpandableListAdapter().getGroupCount());
		// The folder may not exist yet when nothing has been saved in this test, and FileWriter
		// does not create it.
		folder.mkdirs();
		try (FileWriter out = new FileWriter(new File(folder, "broken.xml"))) {
			out.write("not xml");
		}
		load(main, 1, "broken.xml");
		// A file that is not XML shows the load-error toast, and the group count below shows the
		// main list is left unchanged.
		assertEquals(text(R.string.errorecaricamentodati), ShadowToast.getTextOfLatestToast());
		assertEquals(2, ((ExpandableListView) main.findViewById(R.id.main$ListViewOptions)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void browseSavesAndLoadsThroughTheChooser() {
		TwoVoiceAndroidActivity main = host.start();
		newFromDialog(main, 0, 0);
		AppHost.Screen<ActivityConfiguration> editor = AppHost.open(main, ActivityConfiguration.class);
		// Round 0 names the file through the library chooser's save mode. Round 1 types the same
		// name again, so the file exists by then and an overwrite question comes first.
		for (int round = 0; round < 2; round++) {
			editor.activity.findViewById(R.id.configurationlayout$buttonSave).performClick();
			AppHost.Screen<ActivityFileSave> save = AppHost.open(editor.activity, ActivityFileSave.class);
			if (round == 0) {
				save.activity.findViewById(R.id.filesavelayout$buttonBrowse).performClick();
				AppHost.Screen<FileChooserActivity> chooser = AppHost.open(save.activity, FileChooserActivity.class);
				// In the chooser's save mode the layout holds the name field at child 0 and its OK
				// button at child 1.
				ViewGroup layout = (ViewGroup) ((ViewGroup) chooser.activity.findViewById(android.R.id.content)).getChildAt(0);
				((EditText) layout.getChildAt(0)).setText("browsed");
				layout.getChildAt(1).performClick();
				chooser.close();
			} else {
				// the file exists now: saving it again asks first
				((EditText) save.activity.findViewById(R.id.filesavelayout$editTextPin)).setText("browsed");
				save.activity.findViewById(R.id.filesavelayout$buttonOk).performClick();
				AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
				assertEquals(text(R.string.fileesistesovrascrivere), shadowOf(ask).getMessage().toString());
				ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			save.close();
			assertEquals(text(R.string.filesalvatoconsuccesso), ShadowToast.getTextOfLatestToast());
		}
		assertTrue(new File(folder, "browsed.xml").exists());
		editor.activity.findViewById(R.id.configurationlayout$buttonPrevious).performClick();
		byte[] saved = shadowOf(editor.activity).getResultIntent().getByteArrayExtra("CONFIGURATION");
		editor.close();

		// Load from file for group 0, this time through Browse in ActivityFileChooser.
		clickChild(main, 0, 2);
		AppHost.Screen<ActivityFileChooser> files = AppHost.open(main, ActivityFileChooser.class);
		files.activity.findViewById(R.id.filechooserlayout$buttonBrowse).performClick();
		AppHost.Screen<FileChooserActivity> chooser = AppHost.open(files.activity, FileChooserActivity.class);
		ViewGroup layout = (ViewGroup) ((ViewGroup) chooser.activity.findViewById(android.R.id.content)).getChildAt(0);
		((ListView) layout.getChildAt(0)).performItemClick(null, 0, 0);
		chooser.close();
		// The inner chooser is closed first so its result reaches ActivityFileChooser, which must
		// finish before its own close can hand the file to the main screen.
		files.close();
		Intent opened = AppHost.open(main, ActivityConfiguration.class).activity.getIntent();
		assertEquals(1, opened.getIntExtra(TwoVoiceAndroidActivity.DEVICE_MODEL, 0));
		assertArrayEquals(saved, opened.getByteArrayExtra("CONFIGURATION"));
	}

	@Test
	public void modelOneDatabaseRoundTrip() {
		// FileManager is used directly with the host's service, without screens, to round-trip a
		// model-1 database.
		FileManager files = new FileManager(host.service);
		ConfigurationState conf = new ConfigurationState(1, 1);
		// A few fields get non-default values, so the byte comparison below shows they survive the
		// file.
		conf.moduleid = 7;
		conf.postman = 1;
		conf.tueHFrom = 8;
		ArrayList<UserListItem> users = new ArrayList<UserListItem>();
		users.add(new UserListItem("ANNA", "01005", "0042", "17", 1));
		ArrayList<DoorCodeListItem> doors = new ArrayList<DoorCodeListItem>();
		doors.add(new DoorCodeListItem("33"));
		NorberoFile file = new NorberoFile(new File(folder, "one.xml"));
		// Keys are passed as null, and the last two arguments are expected back as the pair
		// returned by loadXMLDatabase, here {1, 1}.
		assertTrue(files.saveDatabase(file, users, doors, conf, null, 1, 1));

		// The state loaded into is built with 0 as its second argument, so equal bytes afterwards
		// come from the file.
		ConfigurationState confBack = new ConfigurationState(1, 0);
		ArrayList<UserListItem> usersBack = new ArrayList<UserListItem>();
		ArrayList<DoorCodeListItem> doorsBack = new ArrayList<DoorCodeListItem>();
		assertArrayEquals(new int[] {1, 1}, files.loadXMLDatabase(file, confBack, usersBack, doorsBack, new ArrayList<ProximityKeyListItem>()));
		assertArrayEquals(conf.toByteString(1), confBack.toByteString(1));
		UserListItem anna = usersBack.get(0);
		// The user comes back with its four text fields in the order they were given to the
		// constructor.
		assertEquals("ANNA 01005 0042 17", anna.mUserName + " " + anna.mPhysCode + " " + anna.mLogicCode + " " + anna.mDoorCode);
		assertEquals("33", doorsBack.get(0).mValueStr);
	}
}
