@file:JvmName("CodecKt")

package com.belrivio.core.shared.util

/**
 * Kotlin forms of the text and hex conversions. The $default entries of CodecExtensionsKt supply
 * the payload's default encoding.
 */

fun ByteArray.bytesToText(): String = CodecExtensionsKt.`decode$default`(this, null, 2, null)

@JvmName("bytesToTextOf")
fun bytesToText(bytes: ByteArray): String = bytes.bytesToText()

fun String.textToBytes(): ByteArray = CodecExtensionsKt.`encode$default`(this, null, 1, null)

fun String.toBytes(): ByteArray = textToBytes()

fun ByteArray.bytesToHex(): String = toHexString()
