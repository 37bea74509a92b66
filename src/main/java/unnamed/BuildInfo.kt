package unnamed

/**
 * Build metadata of the shared library, reported by ComponentRegistry. A version code of 0 marks a
 * debug build.
 */
object BuildInfo {
    val versionName: String = "5.0"
    val versionCode: Int = 2349
    /** Build time in Unix milliseconds (2021-06-15 10:24:27 UTC). */
    val buildTime: Long = 1623752667000L
}
