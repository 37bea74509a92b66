package com.belrivio.core.shared.platform

/** Names the operating system the platform runs on. */
interface PlatformTag {
    val os: PlatformType
}
