package app.utils

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/** Measures named intervals; [stop] logs how long one took and whether it passed its timeout. */
internal class IntervalTimer {
    private val started = ConcurrentHashMap<String, Pair<Long, Long>>()

    fun start(name: String, timeout: Long) {
        started[name] = SystemClock.elapsedRealtime() to timeout
    }

    fun stop(name: String) {
        val (start, timeout) = started.remove(name) ?: return
        val elapsed = SystemClock.elapsedRealtime() - start
        Log.i("[TR] IntervalTimer", "$name: $elapsed ms" + if (elapsed > timeout) ", past its timeout" else "")
    }

    companion object {
        val Default = IntervalTimer()
    }
}
