/*
 * Covers the two snapshot calls: deleting a view's saved snapshot and switching snapshot taking on
 * or off.
 */
package org.qtproject.qt5.android.bindings;

/**
 * A view the native side places over the Qt surface. MainActivity reaches each poker view
 * through this, whatever its kind.
 */
public interface IPokerView
{
    void removeSnapshot();
    void enableSnapshooting(boolean isEnable);
}
