/*
 * Stand-in for the third-party file chooser library, which no package registry serves: a file on
 * the device as the chooser hands it back.
 */
package group.pals.android.lib.ui.filechooser.io.localfile;

import java.io.File;

public class LocalFile extends File {

	public LocalFile(File parent, String name) {
		super(parent, name);
	}
}
