package com.jetbrains.rdserver.connection2

import com.jetbrains.rd.util.lifetime.Lifetime
import java.time.Instant
import java.time.temporal.ChronoUnit

class TimeoutTracker(lifetime: Lifetime) {
    private var lastUsed: Instant? = null

    init {
        lifetime.onTermination { lastUsed = Instant.now() }
    }
    fun isRecent(): Boolean {
        val time = lastUsed ?: return true //the lifetime has not terminated yet, so it counts as recent
        val timePassedSinceLastUsed = ChronoUnit.MINUTES.between(time, Instant.now()).toDouble()

        return timePassedSinceLastUsed < 5
    }
}
