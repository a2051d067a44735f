package me

import android.content.Context

/**
 * Access to the documents the user grants through the system's document picker (StorageHost's
 * documentAccess). No caller reads a member yet.
 */
class DocumentAccess(val context: Context)
