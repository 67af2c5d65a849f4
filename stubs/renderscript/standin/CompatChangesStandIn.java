/*
 * Stand-in, part of the RenderScript runtime stand-in: a Robolectric shadow of
 * android.app.compat.CompatChanges that answers ScriptC's deprecation change from the app's
 * targetSdkVersion, as a device does; Robolectric reports it enabled whatever the target.
 */
package standin;

import android.app.compat.CompatChanges;
import android.compat.Compatibility;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CompatChanges.class, isInAndroidSdk = false)
public class CompatChangesStandIn {

	/** ScriptC is refused to apps that target API level 36 or higher. */
	private static final long RENDERSCRIPT_SCRIPTC_DEPRECATION_CHANGE_ID = 297019750L;

	@Implementation
	protected static boolean isChangeEnabled(long changeId) {
		if (changeId == RENDERSCRIPT_SCRIPTC_DEPRECATION_CHANGE_ID) {
			return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 36;
		}
		return Compatibility.isChangeEnabled(changeId);
	}
}
