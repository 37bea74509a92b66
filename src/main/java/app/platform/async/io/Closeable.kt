package app.platform.async.io

/** A handle whose close ends a registration; the JDK's Closeable. */
typealias Closeable = java.io.Closeable
