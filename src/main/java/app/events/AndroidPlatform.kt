/*
 * Builds the Android implementation of the shared platform services: logging to logcat and a
 * tinylog rolling file, main-thread dispatch, analytics forwarding, and a diagnostic log export.
 * The companion's initialize must run first; it creates the single AndroidPlatform, registers it
 * with Platform under all four roles and keeps the pairing manager and listener in static fields.
 * Error and property calls are forwarded to the shared platformListener and are dropped while it
 * is null. exportLogToFile first measures speed and latency on the first connected device, then
 * writes a text report that joins device info, the tinylog file, the middleware log and a logcat
 * dump.
 */
package app.events

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import app.bluetooth.DevicePairingManager
import app.bluetooth.PairingQuirks
import app.connection.manager.ConnectionManager
import app.coroutine.bridge.Task
import app.error.handling.ErrorClassifier
import app.error.handling.ErrorInfo
import app.errors.ErrorMessageFormatter
import app.error.handling.handle
import app.error.handling.isIgnorable
import textprotocolapi.MellaNorApi
import app.mellanor.record.Payload
import app.address.BelrivioDevice
import com.microsoft.appcenter.analytics.Analytics
import com.belrivio.core.shared.platform.ComponentRegistry.ComponentInfo
import com.belrivio.core.shared.platform.Logger
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.platform.PlatformDefaults
import com.belrivio.core.shared.platform.PlatformLogger
import com.belrivio.core.shared.platform.PlatformTag
import com.belrivio.core.shared.platform.PlatformType
import com.belrivio.core.shared.util.AlphanumericGenerator
import com.soywiz.klock.DateFormat
import com.soywiz.klock.DateTime
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.jvm.toDateTime
import com.soywiz.klock.seconds
import org.tinylog.configuration.Configuration
import java.io.File
import java.text.SimpleDateFormat
import java.util.LinkedList
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Android specific implementation of the platform interfaces.
 *
 * Uses Android APIs for logging and dispatching, and records events using App Center Analytics.
 *
 */
class AndroidPlatform(val context: Context) : Logger, Dispatcher,
    com.belrivio.core.shared.platform.Analytics, PlatformTag, PlatformDefaults {
    /**
     * Queues the runnable on the main looper, so it runs later on the UI thread; a null runnable
     * is ignored rather than posted.
     */
    override fun post(runnable: Runnable?) {
        if (runnable != null) {
            mainHandler.post(runnable)
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Starts a dedicated HandlerThread before building the Handler, because its looper is only
     * available once the thread is running.
     */
    private val backgroundHandler: Handler = run {
        val handlerThread = HandlerThread("EXAMPLEBackgroundHandler")
        if (!handlerThread.isAlive) {
            handlerThread.start()
        }
        val handler = Handler(handlerThread.looper)
        handler
    }

    override val os = PlatformType.ANDROID

    val fileStore = PairingQuirks(context)

    /**
     * Forwards to platformListener as an event; with no listener set, the value is dropped.
     */
    override fun setUserProperty(key: String, value: Boolean) {
        platformListener?.onEvent(key, value)
    }

    override fun setCustomValue(key: String, value: String) {
        platformListener?.onMessage(key, value)
    }

    override fun debug(tag: String, message: String) {
        Log.e(tag, message)
        org.tinylog.Logger.debug(
            "{} [{}]: {}",
            currentTimestamp(),
            tag,
            message
        )
    }

    /**
     * Ignorable throwables are dropped entirely. For an ErrorInfo, its developer message is sent
     * through setCustomValue before onError, so the listener receives it first.
     */
    override fun recordException(t: Throwable) {
        if (!t.isIgnorable()) {
            t.printStackTrace()
            if (t is ErrorInfo) {
                setCustomValue("developerMessage", t.developerMessage())
            }
            platformListener?.onError(t)
        }
    }

    /**
     * Writes to logcat and to the tinylog file with the throwable attached, using the same
     * "timestamp [tag]: message" layout as debug and info.
     */
    override fun error(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
        org.tinylog.Logger.error(
            throwable,
            "{} [{}]: {}",
            currentTimestamp(),
            tag,
            message
        )
    }

    /**
     * Local wall-clock time prefixed to every file log line; the rolling-file format set in
     * configureLogging adds only the level in front.
     */
    private fun currentTimestamp(): String {
        return DateTime.now().local.format(DateFormat("dd MMM yyyy HH:mm:ss"))
    }

    override fun info(tag: String, message: String) {
        Log.d(tag, message)
        org.tinylog.Logger.info(
            "{} [{}]: {}",
            currentTimestamp(),
            tag,
            message
        )
    }

    /**
     * A null map is logged as the text "null" and still passed to the analytics call.
     */
    override fun trackEvent(name: String, map: Map<String, String>?) {
        PlatformLogger.info(name, map.toString())
        Analytics.trackEvent(name, map)
    }

    /**
     * Exports platform, component and device information together with the available logs
     * into a file in the external cache directory.
     *
     * @param connectionManager The [ConnectionManager] whose first connected device is described and tested.
     */
    override fun exportLogToFile(connectionManager: ConnectionManager?) =
        Task<File?> {
            // Creates a distinguishable filename
            val version = Build.VERSION.SDK_INT.toString()
            // These Build values are reused both in the file name and in the header lines below.
            val release = Build.VERSION.RELEASE
            val brand = Build.BRAND
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            val outputFile =
                File(context.externalCacheDir, "$version-$release-$brand-$manufacturer-$model.txt")
            // Same Documents/log.txt path that configureLogging points the rolling writer at, so
            // the report can include the file log.
            val logFile =
                File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "log.txt")

            // Only the first connected device is described and tested; with none, the report
            // states that no scanner is connected.
            val device =
                connectionManager?.deviceTable?.connectedDevices?.firstOrNull()
            var deviceMtuSize = 0
            var performanceTestResult: MutableMap<String, Any?>? = null
            if(device != null && device.isConnected){
                // The handler's handlerCode is captured here and printed later under the "MTU
                // Package Size" label.
                deviceMtuSize = device.connectionManager.requireHandler().handlerCode
                // collect performance stats
                performanceTestResult = mutableMapOf()
                // The map is filled in place by runPerformanceTests, so its entries can be read in
                // the report even though the task result itself is only checked for failure.
                runPerformanceTests(
                    device,
                    performanceTestResult
                ).onComplete {
                        performanceTests ->
                    try{
                        performanceTests.getOrThrow()
                    } catch (e: Throwable){
                        // A failed test run is only recorded; the export continues and still
                        // writes the report.
                        Platform.analytics.recordException(e)
                    }
                }.await()
            }

            try {
                val lines = arrayListOf<String>()
                // Write all important information
                val output = outputFile
                lines.add(
                    "######################################################")
                lines.add(
                    "################# EXAMPLE Log Export #################")
                lines.add(
                    "######################################################")
                lines.add(
                    "")
                lines.add("Android SDK:                  $version")
                lines.add("Android Version:              $release")
                lines.add("Android Brand:                $brand")
                lines.add("Android Manufacturer:         $manufacturer")
                lines.add("Android Model:                $model")
                lines.add("")

                // Each locally registered component is padded to a 30-character column, e.g. a
                // 4-letter name gets 26 spaces after ": ".
                for (component in (Platform.initializer.components)) {
                    lines.add(component.name + ": " + " ".repeat(
                        max(0, 30 - component.name.length)
                    ) + component.versionString + " (" + component.packageName + ")")
                }

                // Versions are read from the device only when it is still connected at this point,
                // since it may have dropped during the tests.
                if(device != null && device.isConnected){
                    val versions = MellaNorApi.readDeviceVersions(device.connectionManager).await()
                    for (component in (versions.versionList)) {
                        // Pads device component names to a column: a 10-letter name gets 26 - 10 +
                        // 1 = 17 spaces, while names longer than 26 letters get none.
                        lines.add(component.name + ":" +
                                (if (26 - component.name.length >= 0) " ".repeat(
                                    26 - component.name.length + 1
                                ) else "") + component.versionString
                        )
                    }
                    lines.add("MTU Package Size:           "+deviceMtuSize)
                    // A test that failed stores its error message under its key, so that message
                    // is printed in place of the number, and a missing entry prints as null.
                    lines.add("Average Speed:              "+performanceTestResult?.get("speed")+ " b/s")
                    lines.add("Average Latency:            "+performanceTestResult?.get("latency")+ " ms")
                }else {
                    lines.add("Device:                     No scanner connected")
                }
                lines.add("")
                lines.add("")
                lines.add(
                    "######################################################")
                lines.add(
                    "#################### Logfile Log #####################")
                lines.add(
                    "######################################################")
                lines.add("")

                // The file log is copied line by line; its absence is noted instead of failing the
                // export.
                if (logFile.exists()) {
                    logFile.inputStream().bufferedReader().useLines {
                        it.forEach { line -> lines.add(line) }
                    }
                } else {
                    lines.add("Log file not found.")
                }
                lines.add("")
                lines.add("")
                lines.add(
                    "######################################################")
                lines.add(
                    "################### Middleware Log ###################")
                lines.add(
                    "######################################################")
                lines.add("")

                // Skipped when there is no device; otherwise the middleware log is split into
                // lines so it joins the same newline-joined output.
                device?.connectionManager?.middlewareLog?.let {
                    lines.addAll(
                        it.split(
                            "\n"
                        )
                    )
                }

                lines.add("")
                lines.add("")
                lines.add(
                    "######################################################")
                lines.add(
                    "##################### Logcat Log #####################")
                lines.add(
                    "######################################################")
                lines.add("")
                lines.add("")

                // The header is written before logcat runs, and the trailing newline ends the last
                // section line.
                output.writeText(lines.joinToString("\n", postfix = "\n"))
                // let logcat append its log below the header and exit
                Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-f", outputFile.absolutePath)).waitFor()
                output
            } catch (t: Throwable) {
                // The error is reported through handle and then rethrown, so the Task fails
                // instead of returning a partial file.
                handle(t)
                throw t
            }
        }

    /**
     * Runs the tests one after another and returns the same map it was given, keyed by test name.
     */
    private fun runPerformanceTests(
        device: BelrivioDevice?,
        performance: MutableMap<String, Any?>
    ): Task<MutableMap<String, Any?>> {
        return Task {
            if (device != null && device.isConnected) {
                val performanceTests = listOf(
                    QCTest("speed", "", Double::class) {
                        performanceTestAvgSpeed(device)
                    },
                    QCTest("latency", "", Int::class) {
                        performanceTestAvgLatency(device)
                    }
                )

                for (test in performanceTests) {
                    try {
                        // Each test's failure is caught separately, so a failing speed test does
                        // not stop the latency test from running.
                        performance[test.name] = test.task().await()
                    } catch (e: Throwable) {
                        performance[test.name] = e.message
                    }
                }
            }
            performance
        }
    }

    /**
     * Sends fixed-size test requests back to back for about three seconds and returns the last
     * throughput computed.
     */
    private fun performanceTestAvgSpeed(device: BelrivioDevice?): Task<Double> {
        return Task {
            val start = DateTime.now()
            val runFor = 3.seconds
            // index counts requests sent so far, because it starts at 1 and is incremented only
            // after speed is updated.
            var index = 1
            // 247 bytes per request times the requests so far, divided by the elapsed seconds
            var speed = 0.0
            // The loop condition is checked only between requests, so the final request can end
            // after the three seconds have passed.
            while ((
                    DateTime.now() -
                    start
                ) < runFor
            ) {
                device?.connectionManager?.requireHandler()?.uartService?.send(
                    Payload("?test" + AlphanumericGenerator.randomString(240)), true, null
                )?.cancelAfterSeconds(1.seconds)?.await()
                // E.g. after 4 requests in 2.0 s, speed = 4 * 247 / 2.0 = 494.0; if the loop never
                // runs, the result stays 0.0.
                speed = (index * 247) / (
                    DateTime.now() -
                        start
                    ).seconds
                index++
            }

            speed
        }
    }

    private fun performanceTestAvgLatency(device: BelrivioDevice?): Task<Int> {
        return Task<Int> {
            // Collects one round-trip duration per request sent during the two-second window.
            val latencies = LinkedList<TimeSpan>()
            val start = DateTime.now()
            val runFor = 2.seconds
            while ((
                    DateTime.now() -
                    start
                ) < runFor
            ) {
                val beforeRequest = DateTime.now()
                // The random part is sized to the UART payload size minus the 5 characters of
                // "?test", so each request fills the payload exactly, e.g. 244 - 5 = 239
                // characters.
                device?.connectionManager?.requireHandler()?.uartService?.send(
                    Payload("?test" + AlphanumericGenerator.randomString(
                        device.connectionManager.requireHandler().uartService.getPayloadSize() - 5
                    )), true, null
                )?.cancelAfterSeconds(1.seconds)?.await()
                latencies.add(
                    DateTime.now() -
                        beforeRequest
                )
            }

            // Each sample is taken in milliseconds before averaging. If no sample were collected,
            // average() would yield NaN and roundToInt() would throw.
            latencies
                .map { it.milliseconds }
                .average()
                .roundToInt()
        }
    }

    companion object {
        /**
         * Set by initialize; reading it earlier throws, as with any lateinit property.
         */
        lateinit var devicePairingManager: DevicePairingManager

        /**
         * Shared by all instances and read at call time, so a listener can be attached or replaced
         * after initialization.
         */
        var platformListener: EventListener? = null

        /**
         * Guards only the one-time logging setup and component registration, not the rest of
         * initialize.
         */
        private var initialized = false

        @SuppressLint("StaticFieldLeak")
        lateinit var platform: AndroidPlatform
            private set

        /**
         * Reading this before initialize throws, since platform is lateinit.
         */
        val instance: AndroidPlatform
            get() = platform

        @SuppressLint("SimpleDateFormat")
        fun initialize(context: Context) {
            // Each call replaces the platform, the pairing manager, the Platform registration and
            // the error hook.
            platform = AndroidPlatform(context.applicationContext)

            devicePairingManager =
                DevicePairingManager(
                    context.applicationContext
                )

            // add platform extensions
            Platform.initialize(
                platform,
                platform,
                platform,
                platform
            )

            ErrorClassifier.INSTANCE.setHook(
                ErrorMessageFormatter(context.applicationContext)
            )

            // Later calls skip this block, so the library component is appended to the registry
            // only once and logging is configured once.
            if (!initialized) {
                initialized = true

                configureLogging(context)

                val format = SimpleDateFormat("yyyyMMddHHmmss")
                // The fixed timestamp string is parsed with the pattern above and becomes the
                // component's build date.
                val date = format.parse("20210615102427")

                Platform.initializer.components.append(
                    ComponentInfo(
                        name = "EXAMPLE Core Library Android",
                        packageName = "com.belrivio.core.android",
                        buildType = "release",
                        isOpenSource = false,
                        versionString = "5.0",
                        versionCode = 2349,
                        buildDate = date.toDateTime()
                    )
                )
            }
        }

        /**
         * Configures the file logger to write into log.txt in the external documents directory.
         *
         * @param context app context.
         */
        private fun configureLogging(context: Context) {
            try {
                // Derives the directory from the app's external Documents folder, matching the
                // log.txt path read by exportLogToFile.
                val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)?.toURI())

                Configuration.set(
                    "writer",
                    "rolling file"
                )

                Configuration.set(
                    "writer.format",
                    "{level}: {message}"
                )
                Configuration.set(
                    "writer.file",
                    "${file.absolutePath}/log.txt"
                )

                Configuration.set(
                    "writer.charset",
                    "UTF-8"
                )

                // The file rolls over at 9 MB, and with zero backups no older log files are kept.
                Configuration.set(
                    "writer.policies",
                    "size: 9mb"
                )
                Configuration.set(
                    "writer.backups",
                    "0"
                )
            } catch (t: Throwable) {
                // Any failure is logged and passed to the listener instead of being thrown, so
                // initialize still completes without file logging.
                PlatformLogger.error("AndroidPlatform", "Error initializing logging", t)

                platformListener?.onError(t)
            }
        }
    }
}
