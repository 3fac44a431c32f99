package com.pelmelio.simplecurrencyconverter.ui.base

import com.calcon.framework.ui.CalConActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/**
 * A framework activity that is also a coroutine scope on the main thread; what it launches is
 * cancelled when it is destroyed.
 */
abstract class ScopedAppCompatActivity(vararg flags: Boolean) : CalConActivity(*flags), CoroutineScope {
    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }
}
