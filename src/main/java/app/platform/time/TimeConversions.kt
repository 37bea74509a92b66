/*
 * Converts between milliseconds and seconds; secondsToMillis truncates, so 1.9999 s gives 1999 ms.
 */
package app.platform.time

fun millisToSeconds(millis: Long): Double = millis / 1000.0

fun secondsToMillis(seconds: Double): Long = (seconds * 1000).toLong()
