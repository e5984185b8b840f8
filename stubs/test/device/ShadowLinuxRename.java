// Stand-in for the device's rename(2), which Robolectric leaves as a no-op: Os.rename moves
// the file for real, replacing the target as the device does.
package device;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowLinuxRename extends ShadowLinux {

	@Implementation
	public void rename(String oldPath, String newPath) throws ErrnoException {
		// Every failure reports ENOENT here; rename(2) reports its actual errno.
		if (!new File(oldPath).renameTo(new File(newPath)))
			throw new ErrnoException("rename", OsConstants.ENOENT);
	}
}
