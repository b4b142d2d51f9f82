/*
 * Pairs native tryLock and unlock calls on a named lock file; tryLock keeps the returned
 * descriptor, which PokerWebView treats as acquired when non-negative, so that unlock can pass it
 * back.
 */
package org.qtproject.qt5.android.bindings;

public class UnixFileLocker
{
    private String m_fileName;
    private int m_fd;

    public UnixFileLocker(String fileName)
    {
        m_fileName = fileName;
        m_fd = -1;
    }
    
    public int tryLock()
    {
        m_fd = tryLockNative(m_fileName);
        return m_fd;
    }
    
    public void unlock()
    {
        unlockNative(m_fileName,m_fd);
    }
    
    private native int tryLockNative(String fileName);
    private native void unlockNative(String fileName,int fd); 
}
