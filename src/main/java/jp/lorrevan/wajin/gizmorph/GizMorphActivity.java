package jp.lorrevan.wajin.gizmorph;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * The launcher activity. It reshakes the photo that its Intent names, off the UI thread, and shows
 * the result, or a message when the reshake fails.
 */
public class GizMorphActivity extends Activity {

	/** Intent extras, named as GizMorphProcess's constructor parameters. */
	public static final String EXTRA_SRC_FILE_PATH = "srcFilePath";
	public static final String EXTRA_SAVE_DIR_PATH = "saveDirPath";
	public static final String EXTRA_PSF_DIR = "psfDir";
	public static final String EXTRA_JPG_WIDTH = "jpgWidth";
	public static final String EXTRA_JPG_HEIGHT = "jpgHeight";

	private ImageView imageView;
	private GizMorphProcess process;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageView = new ImageView(this);
		setContentView(imageView);

		Intent intent = getIntent();
		process = new GizMorphProcess(intent.getStringExtra(EXTRA_SRC_FILE_PATH), intent.getStringExtra(EXTRA_SAVE_DIR_PATH),
				intent.getStringExtra(EXTRA_PSF_DIR), intent.getIntExtra(EXTRA_JPG_WIDTH, 512), intent.getIntExtra(EXTRA_JPG_HEIGHT, 512));
		new Thread(new Runnable() {
			public void run() {
				final Bitmap result = process.doReshakeWithThread();
				runOnUiThread(new Runnable() {
					public void run() {
						if (result != null) {
							imageView.setImageBitmap(result);
						} else {
							Toast.makeText(GizMorphActivity.this, R.string.reshake_failed, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}
}
