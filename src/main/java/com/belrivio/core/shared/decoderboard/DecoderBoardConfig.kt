package com.belrivio.core.shared.decoderboard

import definition.ExecuteSsiCommand

/** The decoder board settings sent after connecting: SSI commands in the order they are sent. */
class DecoderBoardConfig(val ssiCommands: List<ExecuteSsiCommand>)
