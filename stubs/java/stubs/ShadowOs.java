/*
 * Robolectric shadow of android.system.Os, standing in for the device's symlink call: under
 * Robolectric Os.symlink does nothing, so InstallService's links to the toolchain would be
 * missing. symlink makes the link on the host with Files.createSymbolicLink. Registered for every
 * run in robolectric.properties (shadows=stubs.ShadowOs); it takes the place of Robolectric's own
 * shadow of Os, so that one's sysconf and lseek are passed on to it.
 */
package stubs;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public class ShadowOs {
    @Implementation
    public static void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException e) {
            throw new ErrnoException("symlink",
                    e instanceof FileAlreadyExistsException ? OsConstants.EEXIST : OsConstants.EIO, e);
        }
    }

    @Implementation
    protected static long sysconf(int name) throws ErrnoException {
        return robolectric("sysconf", new Class<?>[] {int.class}, name);
    }

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
        return robolectric("lseek", new Class<?>[] {FileDescriptor.class, long.class, int.class},
                fd, offset, whence);
    }

    /** Calls Robolectric's own shadow of Os, which this one replaces. */
    private static long robolectric(String name, Class<?>[] types, Object... args)
            throws ErrnoException {
        try {
            Method method = Class.forName("org.robolectric.shadows.ShadowOs")
                    .getDeclaredMethod(name, types);
            method.setAccessible(true);
            return (Long) method.invoke(null, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof ErrnoException) throw (ErrnoException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
