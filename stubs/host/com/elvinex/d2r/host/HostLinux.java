package com.elvinex.d2r.host;

// Stand-in: the host's part for Robolectric, standing in for what Android gives and Robolectric
// lacks. On Android, android.system.Os.symlink makes a symbolic link (libcore.io.Linux calls the
// kernel); under Robolectric it does nothing. This shadow of libcore.io.Linux keeps Robolectric's
// own ShadowLinux and makes the link for real, failing with the errno Android would give.
// Registered in robolectric.properties.

import android.system.ErrnoException;
import android.system.OsConstants;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class HostLinux extends ShadowLinux {
  @Implementation
  protected void symlink(String oldPath, String newPath) throws ErrnoException {
    try {
      Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
    } catch (FileAlreadyExistsException e) {
      throw new ErrnoException("symlink", OsConstants.EEXIST);
    } catch (NoSuchFileException e) {
      throw new ErrnoException("symlink", OsConstants.ENOENT);
    } catch (IOException e) {
      throw new ErrnoException("symlink", OsConstants.EIO);
    }
  }
}
