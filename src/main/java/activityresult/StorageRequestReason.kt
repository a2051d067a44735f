package activityresult

/**
 * Why the app asks for a storage folder.
 */
enum class StorageRequestReason {
    SAVE_LANDSCAPE
}
