/*
 * Creates one RenderScript context from the application context in onCreate and exposes it
 * statically; getRenderScript returns null before onCreate runs.
 */
package jp.lorrevan.wajin.gizmorph.application;

import android.app.Application;
import android.renderscript.RenderScript;

public class GizmorphApplication extends Application {

	private static RenderScript renderScript;
	
	@Override
	public void onCreate() {
		super.onCreate();
		renderScript = RenderScript.create(super.getApplicationContext());
	}
	
	public static RenderScript getRenderScript() {
		return renderScript;
	}
	
}
