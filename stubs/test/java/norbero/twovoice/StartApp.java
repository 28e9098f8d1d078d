/*
 * Launcher: starts the app under Robolectric (the host), prints the rows of the main list and
 * saves a screenshot to target/screenshot.png. Run with: mvn -q test -Dtest=StartApp
 */
package norbero.twovoice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		TwoVoiceAndroidActivity activity = new AppHost().start();
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.main$ListViewOptions);
		list.expandGroup(0);
		AppHost.idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView label = (TextView) list.getChildAt(i).findViewById(R.id.GroupListRow$TextViewLabel);
			if (label == null)
				label = (TextView) list.getChildAt(i).findViewById(R.id.ChildListRow$TextViewLabel);
			System.out.println((label.getId() == R.id.ChildListRow$TextViewLabel ? "    " : "") + label.getText());
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}
}
