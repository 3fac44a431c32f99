package com.pelmelio.simplecurrencyconverter

import android.view.View
import com.pelmelio.simplecurrencyconverter.ui.main.MainActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun conversionTexts() {
        val activity = startMain()
        activity.waitFor2()
        println(activity.result_from_view.text.toString() + " | " + activity.result_view.text + " | " + activity.from_rate_view.text + " | " + activity.updated_date_time.text)
    }

    private fun MainActivity.waitFor2() = waitFor { result_view.text.isNotEmpty() }
}
