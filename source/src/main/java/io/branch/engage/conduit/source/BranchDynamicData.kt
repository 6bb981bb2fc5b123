package io.branch.engage.conduit.source

import android.content.Context
import io.branch.engage.conduit.ConfigServer
import io.branch.engage.conduit.LogcatConduitLogger
import io.branch.engage.conduit.log

/**
 * Main instantiation point for Branch Engage data submission.
 */
object BranchDynamicData {
    private val singleton: Lazy<BranchDynamicDataInstance>
    private lateinit var _appContext: Context
    private lateinit var _branchKey: String

    init {
        // The lazy block reads both fields only on first access, so they must be assigned before
        // singleton.value is read.
        singleton = lazy { BranchDynamicDataInstance(_appContext, _branchKey) }
    }

    /**
     * Initialize the BranchDynamicData instance with handle to application context and Branch Key,
     * or return the existing instance if it was already created.
     *
     * @param context Provide Android context when making this call as the instance will only
     * retrieve the application context, not the activity context, for the long duration of operation.
     * @param branchKey Branch Key to use.
     */
    fun getOrInit(context: Context, branchKey: String = ConfigServer.FAKE_KEY): BranchDynamicDataInstance {
        // Once created, later calls ignore their context and branchKey and return the first
        // instance.
        if (singleton.isInitialized()) return singleton.value

        log = LogcatConduitLogger

        // Only the application context is kept, so no activity outlives its lifecycle through this
        // object.
        _appContext = context.applicationContext
        _branchKey = branchKey
        return singleton.value
    }
}
