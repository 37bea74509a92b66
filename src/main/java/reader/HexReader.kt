/*
 * Converts Intel HEX text into one uppercase hex string of contiguous bytes, filling address gaps
 * with FF and rejecting records that go backwards or overlap. read starts the parse once on a
 * background thread, which shares its state with the suspending caller only through local atomic
 * values. The caller polls those values each second, reporting progress and passing on
 * cancellation, then copies the results into the public properties and rethrows any parse failure.
 */
package reader

import app.atomic.AtomicReferences.newAtomicReference as atomic
import app.atomic.incrementAndGet
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.platform.PlatformLogger
import app.coroutine.bridge.CancelSignal
import app.firmware.protocol.ProtocolException
import com.belrivio.core.shared.util.toHexString
import com.soywiz.klock.DateTime
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread
import kotlinx.coroutines.delay
import kotlin.math.min

/**
 * progressHandler is called once per polling tick with a value from 0 to 10.
 */
class HexReader(private val data: String, private val cancelToken: CancelSignal?, private val progressHandler: (Int) -> Unit) {
    val output = StringBuilder()
    /**
     * Holds the address of the first data record, because it is set only while still null.
     */
    var lastAddress: Long? = null
        private set
    /**
     * After a successful read this holds the count of data records, not the 0 to 10 progress
     * value.
     */
    var progress: Int? = null
        private set

    private var started = false
    /**
     * Kept across calls, so a second read rethrows the first failure without parsing again.
     */
    private var error: Throwable? = null

    suspend fun read() {
        PlatformLogger.info(TAG, "Reading file")
        val done = atomic(started)
        val startTime = atomic(0L)
        val count = atomic(0)
        val total = atomic(-1)
        val progress = atomic(0)
        val exception = atomic(error)
        val result = atomic("")
        val lastAddress = atomic<Long?>(null)
        val progressRecords = atomic<Int?>(null)
        val tokenSource = CancelSignal()

        var startJob = false
        // Parsing starts only on the first call; a later call finds done set and only rethrows.
        if (!started) {
            started = true
            done.compareAndSet(true, false)
            count.compareAndSet(count.value, 0)
            startTime.compareAndSet(startTime.value, DateTime.now().unixMillisLong)
            // The newline count stands in for the record count, so "x\ny\n" gives 2.
            total.compareAndSet(total.value, data.count { it == '\n' })
            val prevRecordSize = atomic<Int?>(null)

            val dataCopy = atomic(data)
            thread {
                try {
                    val parser = IntelHexParser(dataCopy.value)
                    var prevAddress: Long? = null
                    val output = StringBuilder()
                    var records = 0
                    parser.setDataListener(object : IntelHexParser.DataListener {
                        override fun data(address: Long, data: ByteArray) {
                            if (prevAddress != null) {
                                // An equal address passes this check but then yields a negative
                                // diff and fails as an overlap.
                                if (address < prevAddress!!) {
                                    throw ProtocolException("Hex file does not conform to requirement that addresses need to be strictly monotonous.")
                                }
                                // Gaps between records are filled with 0xFF bytes
                                val diff = address - prevAddress!! - prevRecordSize.value!!
                                if (diff > 0) for (i in 0..<diff.toInt()) output.append("FF")
                                else if (diff < 0) throw ProtocolException("Hex file does not conform to requirement that no address overlaps exist.")
                            }
                            records++
                            output.append(data.toHexString().uppercase())
                            // Cancellation is checked only after a record's bytes are appended, so
                            // at most one more record is added once cancel is requested.
                            tokenSource.rethrowIfCancelled()
                            prevRecordSize.compareAndSet(prevRecordSize.value, data.size)
                            prevAddress = address
                            lastAddress.compareAndSet(null, address)
                            count.incrementAndGet()
                            // For example, 50 records of 200 lines gives 500 / 200 = 2; maxOf
                            // avoids dividing by zero when there is no newline.
                            progress.compareAndSet(progress.value, min(10, ((count.value * 10) / maxOf(1, total.value))))
                        }

                        override fun eof() {
                            progressRecords.compareAndSet(null, records)
                            result.compareAndSet(result.value, output.toString())
                            done.compareAndSet(false, true)
                        }
                    })
                    parser.parse()
                } catch (e: Throwable) {
                    // The error is stored before done ends the polling loop; read rethrows it
                    // after the loop.
                    exception.compareAndSet(exception.value, e)
                    done.compareAndSet(false, true)
                }
            }
            startJob = true
        }

        // The first report comes before any delay, and the loop may run up to a second past
        // completion.
        while (!done.value) {
            progressHandler(progress.value)
            delay(1000)
            // The caller's token is checked only once per tick and is passed on to the signal the
            // worker polls.
            if (cancelToken?.isCancelled() == true) tokenSource.cancel(CancellationException("Cancelled"))
        }
        if (startJob) {
            Platform.analytics.trackEvent("EXTRACT_FIRMWARE", mapOf(
                "size" to data.length.toString(),
                "time" to (DateTime.now().unixMillisLong - startTime.value).toString()
            ))
            error = exception.value
            // After a failure before eof, result is still empty, so output gains nothing.
            output.append(result.value)
            this.lastAddress = lastAddress.value
            this.progress = progressRecords.value
        }
        if (error != null) throw error!!
    }

    companion object {
        private val TAG = HexReader::class.simpleName!!
    }
}
