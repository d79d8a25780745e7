// Stand-in for the device's settings provider on one point Robolectric leaves out: a System
// setting that moved to Secure (location_providers_allowed) is read from Secure, as on a device.
package shadows;

import android.content.ContentResolver;
import android.provider.Settings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

@Implements(Settings.System.class)
public class ShadowSettingsSystem extends ShadowSettings.ShadowSystem {

	@Implementation
	protected static String getStringForUser(ContentResolver cr, String name, int userHandle) {
		if (Settings.Secure.LOCATION_PROVIDERS_ALLOWED.equals(name))
			return Settings.Secure.getString(cr, name);
		return ShadowSettings.ShadowSystem.getStringForUser(cr, name, userHandle);
	}
}
