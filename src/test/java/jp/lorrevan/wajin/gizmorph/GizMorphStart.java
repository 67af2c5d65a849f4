package jp.lorrevan.wajin.gizmorph;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts GizMorphActivity under Robolectric, its host here, on the files that the system
 * properties name (see the README), and prints what it shows. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class GizMorphStart {

	/**
	 * Starts GizMorphActivity with the extras and runs the main looper until the reshake has ended:
	 * returns the bitmap that the activity shows, or null when it shows a message instead.
	 */
	static Bitmap start(Intent extras) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GizMorphActivity.class).putExtras(extras);
		GizMorphActivity activity = Robolectric.buildActivity(GizMorphActivity.class, intent).setup().get();
		ImageView view = (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		while (view.getDrawable() == null && ShadowToast.getLatestToast() == null) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void start() throws InterruptedException {
		Intent extras = new Intent();
		for (String name : new String[] { GizMorphActivity.EXTRA_SRC_FILE_PATH, GizMorphActivity.EXTRA_SAVE_DIR_PATH, GizMorphActivity.EXTRA_PSF_DIR }) {
			extras.putExtra(name, System.getProperty(name));
		}
		for (String name : new String[] { GizMorphActivity.EXTRA_JPG_WIDTH, GizMorphActivity.EXTRA_JPG_HEIGHT }) {
			if (System.getProperty(name) != null) {
				extras.putExtra(name, Integer.parseInt(System.getProperty(name)));
			}
		}
		Bitmap shown = start(extras);
		if (shown != null) {
			System.out.println("GizMorphActivity shows a " + shown.getWidth() + "x" + shown.getHeight() + " bitmap");
		} else {
			System.out.println("GizMorphActivity shows: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
