/*
 * Stand-in for the third-party file chooser library, which no package registry serves. It lists
 * the files of the app's folder on external storage that match _RegexFilenameFilter; a tap picks
 * one. In save mode (_SaveDialog) a name is typed, prefilled from _DefaultFilename, and OK returns
 * it even when no such file exists yet. The choice comes back under _Results as a one-element
 * ArrayList<LocalFile> with RESULT_OK.
 */
package group.pals.android.lib.ui.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;
import norbero.twovoice.TwoVoiceAndroidActivity;

public class FileChooserActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	public static final String _RegexFilenameFilter = "FileChooserActivity.regexFilenameFilter";
	public static final String _SaveDialog = "FileChooserActivity.saveDialog";
	public static final String _DefaultFilename = "FileChooserActivity.defaultFilename";
	public static final String _Results = "FileChooserActivity.results";

	private final File mDir = new File(Environment.getExternalStorageDirectory(), TwoVoiceAndroidActivity.ROOTDIR);
	private final ArrayList<String> mNames = new ArrayList<String>();
	private EditText mName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String regex = getIntent().getStringExtra(_RegexFilenameFilter);
		String[] names = mDir.list();
		for (int i = 0; names != null && i < names.length; i++) {
			if (regex == null || names[i].matches(regex))
				mNames.add(names[i]);
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (getIntent().getBooleanExtra(_SaveDialog, false)) {
			mName = new EditText(this);
			mName.setText(getIntent().getStringExtra(_DefaultFilename));
			layout.addView(mName);
			Button ok = new Button(this);
			ok.setText(android.R.string.ok);
			ok.setOnClickListener(this);
			layout.addView(ok);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mNames));
		list.setOnItemClickListener(this);
		layout.addView(list);
		setContentView(layout);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mName != null)
			mName.setText(mNames.get(position));
		else
			finishWith(mNames.get(position));
	}

	@Override
	public void onClick(View v) {
		String name = mName.getText().toString().trim();
		if (name.length() > 0)
			finishWith(name);
	}

	private void finishWith(String name) {
		ArrayList<LocalFile> results = new ArrayList<LocalFile>();
		results.add(new LocalFile(mDir, name));
		setResult(RESULT_OK, new Intent().putExtra(_Results, results));
		finish();
	}
}
