// Stand-in for the device's rename(2), which Robolectric leaves as a call that does nothing: an
// atomic move that replaces the destination, as rename(2) does. Robolectric's other file calls stay.
package dev.zalsazo.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class LinuxRename extends ShadowLinux {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            // Every failure gives ENOENT here, while rename(2) sets the errno of the actual cause,
            // such as EACCES.
            throw new ErrnoException("rename", OsConstants.ENOENT, exception);
        }
    }
}
