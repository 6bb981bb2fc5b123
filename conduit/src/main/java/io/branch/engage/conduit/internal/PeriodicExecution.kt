package io.branch.engage.conduit.internal

import io.branch.engage.conduit.debug
import io.branch.engage.conduit.internal.storage.SimpleFileStorage
import io.branch.engage.conduit.log
import java.io.Closeable
import java.util.Timer
import java.util.TimerTask

/**
 * Runs a block periodically on a Timer, with this work being remembered upon relaunches.
 */
class PeriodicExecution(
    private val backing: SimpleFileStorage.SingleFile<PeriodicExecutionInfo>,
    period: Long? = null,
    private val block: () -> Unit
) : Closeable {

    private val timer = Timer()
    private var task: TimerTask? = null
    private var isClosed = false

    /**
     * Update the rate in which the block is executing. You are allowed to provide a new
     * rate as many times as desired.
     */
    fun modifyPeriod(period: Long) {
        synchronized(this) {
            if (!isClosed) {
                // Cancel the old schedule so a period change never leaves two running.
                task?.cancel()
                val lastRun = backing.read()?.lastRun ?: 0L
                val currentTime = System.currentTimeMillis()
                // Delay counts from the stored last run, so relaunches keep the cadence, e.g.
                // lastRun 1000, period 500, now 1200 gives 300ms; overdue or no record gives 0,
                // running at once.
                val nextRun = maxOf(lastRun + period - currentTime, 0L)
                log.debug(TAG) { "Scheduling first run for ${nextRun}ms from now. Then every ${period}ms after." }
                // A cancelled TimerTask cannot be scheduled again, so each new period needs a
                // fresh task.
                task = createTask()
                timer.scheduleAtFixedRate(task, nextRun, period)
            }
        }
    }

    /**
     * Create the task to be scheduled. This will get wrapped as it needs to
     * set information about whether or not it was a success.
     */
    private fun createTask(): TimerTask = object : TimerTask() {
        override fun run() {
            // Skips a run that was already queued when close() happened.
            if (isClosed) return
            var success = false
            try {
                block()
                success = true
            } finally {
                // If we fail, just set that we attempted.
                backing.write(
                    PeriodicExecutionInfo(
                        lastRun = System.currentTimeMillis(),
                        wasSuccess = success
                    )
                )
            }
        }
    }

    // Start the process
    init {
        // Without a period nothing runs until modifyPeriod is called.
        if (period != null) modifyPeriod(period)
    }

    /**
     * Stop all future executions. This will not stop currently running executions.
     */
    override fun close() {
        synchronized(this) {
            isClosed = true
            task?.cancel()
            timer.cancel()
        }
    }

    companion object {
        private const val TAG = "CND_-PeriodicExecution"
    }
}
