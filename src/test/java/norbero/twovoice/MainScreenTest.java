/*
 * Robolectric checks of the main screen as it first appears. Its expandable list has only the
 * Configuration and Database groups, each with the entries read from device, new and load from
 * file, and its Info button opens a dialog that ends with the release string.
 */
package norbero.twovoice;

import android.app.AlertDialog;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import norbero.twovoice.list.ListItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void mainScreenShowsConfigurationAndDatabaseGroups() {
		TwoVoiceAndroidActivity activity = new AppHost().start();
		ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.main$ListViewOptions)).getExpandableListAdapter();
		// Before any configuration or database is opened, only these two groups exist.
		assertEquals(2, adapter.getGroupCount());
		// Each row holds a group's label first, then the labels its three children must have, in
		// order.
		int[][] labels = {{R.string.configurazione, R.string.leggidaldispositivo, R.string.nuovaconfigurazione, R.string.caricadafile},
				{R.string.database, R.string.leggidaldispositivo, R.string.nuovodatabase, R.string.caricadafile}};
		for (int g = 0; g < 2; g++) {
			assertEquals(labels[g][0], ((ListItem) adapter.getGroup(g)).mMainTextId);
			assertEquals(3, adapter.getChildrenCount(g));
			for (int c = 0; c < 3; c++)
				assertEquals(labels[g][c + 1], ((ListItem) adapter.getChild(g, c)).mMainTextId);
		}
	}

	@Test
	public void infoShowsTheVersion() {
		TwoVoiceAndroidActivity activity = new AppHost().start();
		activity.findViewById(R.id.main$buttonInfo).performClick();
		AppHost.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		// The message is passed as the assertion text, so a failure shows the whole dialog text.
		assertTrue(message, message.endsWith("Release : 1.0-0012"));
	}
}
