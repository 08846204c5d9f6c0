/*
 * Read-only row data: an app's label, microphone grant state and icon, plus the package name used
 * for the settings link.
 */
package com.solrovex.dej_technology.detectorApp

import android.graphics.drawable.Drawable

class MicrophoneListViewElement (appName: String, isMicrophoneGranted : Boolean, appIcon: Drawable, packageName: String) {

    val applicationName: String = appName

    val isMicrophoneGranted: Boolean = isMicrophoneGranted

    val applicationIcon: Drawable = appIcon

    val packageName: String = packageName
}
