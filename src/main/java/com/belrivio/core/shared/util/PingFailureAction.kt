package com.belrivio.core.shared.util

/** What the scanner does when its pings go unanswered; [code] is the value sent in SetPingConfig. */
enum class PingFailureAction(val code: Int) {
    DISCONNECT(1)
}
