package app.uart

import numeric.CharacteristicId

/**
 * The GATT service of a UART link and its characteristics. extra and terminator are optional.
 */
data class UartServiceDefinition(
    val serviceUuid: CharacteristicId,
    val modemInUuid: CharacteristicId,
    val modemOutUuid: CharacteristicId,
    val readUuid: CharacteristicId,
    val writeUuid: CharacteristicId,
    val extraUuid: CharacteristicId?,
    val terminatorUuid: CharacteristicId?,
    val notifyUuid: CharacteristicId,
)
