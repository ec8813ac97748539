/*
 * Three separate heuristics, each true when its sign is found: emulator build properties, root
 * traces, and an attached debugger or debuggable app. They only read build fields, files and
 * flags.
 */
package security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Debug
import java.io.File

/** The device checks that the home screen runs before any payment. */
class DeviceSecurityChecker {

    fun isEmulator(context: Context): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.HARDWARE in setOf("goldfish", "ranchu") || Build.PRODUCT.contains("sdk_gphone")

    /**
     * Build.TAGS may be null, hence the null-safe comparison.
     */
    fun isRooted(): Boolean =
        Build.TAGS?.contains("test-keys") == true ||
            listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk").any { File(it).exists() }

    /**
     * A debuggable host app counts even with no debugger attached.
     */
    fun isDebuggerAttached(context: Context): Boolean =
        Debug.isDebuggerConnected() || context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
