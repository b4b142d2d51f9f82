package org.qtproject.qt5.android.bindings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for UnixFileLocker's native half, C code that the native client links. It takes an
 * exclusive lock on the named file, creating it as open(O_CREAT) would, and hands back a
 * non-negative handle, or -1 when the file can't be opened or another holder has the lock.
 */
@Implements(UnixFileLocker.class)
public class ShadowUnixFileLocker
{
    private static final Map<Integer, FileLock> sm_locks = new HashMap<Integer, FileLock>();
    private static int sm_nextHandle = 0;

    @Implementation
    protected int tryLockNative(String fileName)
    {
        FileChannel channel = null;
        try {
            channel = FileChannel.open(Paths.get(fileName), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock lock = channel.tryLock();
            if (lock != null) {
                synchronized (sm_locks) {
                    sm_locks.put(sm_nextHandle, lock);
                    return sm_nextHandle++;
                }
            }
        } catch (IOException | OverlappingFileLockException e) {
        }

        if (channel != null) {
            try { channel.close(); } catch (IOException e) { }
        }
        return -1;
    }

    @Implementation
    protected void unlockNative(String fileName, int fd)
    {
        FileLock lock;
        synchronized (sm_locks) {
            lock = sm_locks.remove(fd);
        }
        if (lock != null) {
            try { lock.channel().close(); } catch (IOException e) { }
        }
    }
}
