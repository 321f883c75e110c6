/*
 * Four constants with no fields; the only public enum among these files.
 */
package com.galravia.memflow.ui

enum class DriveSyncAction {
    ConnectAndSync,
    SyncNow,
    AutoSilent,
    PushAfterSave
}
