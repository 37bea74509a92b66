/*
 * Turns a java.util.UUID into a CharacteristicId and back; each function forwards its receiver to
 * the matching helper unchanged.
 */
@file:JvmName("UuidConversions")

package app.util

import java.util.UUID
import numeric.CharacteristicId

/** Kotlin extension forms of UuidConversionsKt. */

fun UUID.toCommonUuid(): CharacteristicId = UuidConversionsKt.toCommonUuid(this)

fun CharacteristicId.toJavaUuid(): UUID = UuidConversionsKt.toJavaUuid(this)
