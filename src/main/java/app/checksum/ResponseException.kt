package app.checksum

import app.mellanor.record.FstpRecord
import ble.exception.ProtocolFailureException

/** A received message that failed its check (CRC of an addressed frame). */
class ResponseException(val record: FstpRecord) : ProtocolFailureException("Invalid message received: ${record.secondary}")
