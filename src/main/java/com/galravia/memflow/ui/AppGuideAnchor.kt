/*
 * Names the screen spots a guide step can point at; these are the keys for bounds in
 * AppGuideRegistry.
 */
package com.galravia.memflow.ui

enum class AppGuideAnchor {
    SettingsGuideButton,
    SettingsDriveSection,
    SettingsAiSection,
    CreateFolderSection,
    CreateChatSection,
    CreateSaveButton,
    LibrarySearchSection,
    LibraryFoldersSection,
    FeedCard,
    FeedOptionsButton
}
