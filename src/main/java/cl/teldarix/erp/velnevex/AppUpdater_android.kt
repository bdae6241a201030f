/*
 * Android implementation of the updater and crash-report helpers. `initAppUpdater` stores a
 * process-wide application context, which the version lookups, the OTA directory and path
 * functions and the APK installer all read. Until that call they return 0, "" or false. The file
 * also maps the device's preferred ABI to an architecture id. It installs a global
 * uncaught-exception handler that posts a crash report and then hands the error to the previous
 * handler.
 */
package cl.teldarix.erp.velnevex

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.content.Intent
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File

import org.json.JSONObject

/**
 * Stores the application context rather than an activity, so it outlives any screen. It stays null
 * until `initAppUpdater` runs.
 */
private var updaterContext: Context? = null

fun initAppUpdater(context: Context) {
    updaterContext = context.applicationContext
}

fun appVersionCode(): Int {
    val ctx = updaterContext ?: return 0
    return runCatching {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // On API 28 and later, the Long version code is narrowed with `toInt()`. Older releases
        // use the deprecated Int `versionCode`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else info.versionCode
    }.getOrElse { 0 }
}

fun appVersionName(): String {
    val ctx = updaterContext ?: return ""
    return runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" }
        .getOrElse { "" }
}

fun otaPlatformId(): String = "android"

fun otaArchId(): String {
    // Only the first, preferred ABI is used. For example, "arm64-v8a" maps to "arm64" and
    // "armeabi-v7a" maps to "armhf". "x86_64" must be tested before "x86" because it also starts
    // with "x86". An unknown ABI is returned lowercased, and an empty ABI list gives "universal".
    val abi = Build.SUPPORTED_ABIS.firstOrNull()?.lowercase() ?: return "universal"
    return when {
        abi.startsWith("arm64") -> "arm64"
        abi.startsWith("armeabi") -> "armhf"
        abi.startsWith("x86_64") -> "amd64"
        abi.startsWith("x86") -> "i386"
        else -> abi
    }
}

/**
 * Android no tiene un log de instalación al estilo Linux: la instalación del APK la
 * hace el instalador de paquetes del sistema (vía `installApkFile`). Devolvemos "".
 */
fun otaInstallLogPath(): String = ""

fun otaDirectoryPath(): String {
    val ctx = updaterContext ?: return ""
    return runCatching {
        val dir = File(ctx.filesDir, "ota")
        // The `mkdirs` result is not checked, so the path is returned even when creation fails.
        // Only a thrown exception yields "".
        if (!dir.exists()) dir.mkdirs()
        dir.absolutePath
    }.getOrElse { "" }
}

private var errorReporterInstalled = false

/** Servidor que recibe los reportes de crash (los tests lo apuntan al stand-in). */
var clientErrorBaseUrl = DEFAULT_ERP_API_BASE_URL

/**
 * Instala un handler global de errores no capturados. Cada crash se reporta al servidor
 * (E-CRASH) con la traza; el envío se espera con un tope corto para completarse aun si el
 * proceso muere justo después; luego se delega al handler previo.
 */
fun installGlobalErrorReporter() {
    // Makes repeated calls no-ops so the handler is not installed twice.
    if (errorReporterInstalled) return
    errorReporterInstalled = true
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
        // Siempre al logcat.
        Log.e("TeldarixERP", "Error no controlado en ${thread.name}", error)
        runCatching {
            val payload = JSONObject().apply {
                put("code", "E-CRASH")
                // Combines the exception's simple class name, its message and at most the first
                // 1500 characters of its stack trace.
                put("message", "${error::class.simpleName ?: "Throwable"}: ${error.message ?: "(sin mensaje)"} | ${error.stackTraceToString().take(1500)}")
                put("status", "crash")
                put("platform", "android")
                put("os", "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                put("device", "${Build.MANUFACTURER ?: ""} ${Build.MODEL ?: ""}".trim())
                // Each lookup has its own `runCatching`, so one failing field falls back to its
                // default instead of losing the whole report.
                put("deviceId", runCatching { updaterContext?.contentResolver?.let { Settings.Secure.getString(it, Settings.Secure.ANDROID_ID) } ?: "" }.getOrDefault(""))
                put("email", runCatching { SessionManager.getLoginData()?.email ?: "" }.getOrDefault(""))
                put("appVersion", runCatching { appVersionName() }.getOrDefault(""))
                put("app", "android ${runCatching { appVersionName() }.getOrDefault("?")} (${runCatching { appVersionCode() }.getOrDefault(0)})")
            }
            val body = payload.toString()
            // The sender is a daemon thread so it cannot keep the process alive. The `join` below
            // bounds how long the crashing thread waits for it.
            val sender = Thread {
                runCatching {
                    val conn = java.net.URL("${normalizeApiBaseUrl(clientErrorBaseUrl)}/platform/app/client-error")
                        .openConnection() as java.net.HttpURLConnection
                    conn.connectTimeout = 3000
                    conn.readTimeout = 3000
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    // Reading `responseCode` makes the request complete before the connection is
                    // closed.
                    conn.responseCode
                    conn.disconnect()
                }
            }.apply { isDaemon = true; start() }
            sender.join(3500) // esperar (acotado) antes de que el proceso muera
        }
        // This runs even when building or sending the report threw, because the outer
        // `runCatching` swallows those errors.
        previous?.uncaughtException(thread, error)
    }
}

fun otaPackageTargetPath(platform: String): String {
    if (platform != "android") return ""
    // Returns "" when the context is missing or the OTA directory path came back empty.
    val dir = otaDirectoryPath().takeIf { it.isNotBlank() } ?: return ""
    return File(dir, "teldarix-update.apk").absolutePath
}

fun installApkFile(filePath: String): Boolean {
    val ctx = updaterContext ?: return false
    return runCatching {
        val file = File(filePath)
        if (!file.exists()) return false
        // Requires a FileProvider registered under the authority `packageName + ".fileprovider"`.
        // Otherwise `getUriForFile` throws and the function returns false.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // `NEW_TASK` is needed to start an activity from a non-activity context. The read
            // grant lets the system installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(intent)
        // True only means the install intent was launched, not that the package was installed.
        true
    }.getOrDefault(false)
}
