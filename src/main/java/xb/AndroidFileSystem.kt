package xb

import android.content.Context

/**
 * The app's file system on Android (StorageHost's fileSystem). No caller reads a member yet.
 */
class AndroidFileSystem(val context: Context)
