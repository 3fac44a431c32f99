// Stand-in for the CalCon framework's premium bar and its billing service, which cannot be had
// here. The billing stand-in always answers unpaid, so the bar always offers the upgrade.
package com.calcon.framework.ui.views

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

class PremiumBar(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    object Billing {
        fun isPremium(context: Context): Boolean = false
    }

    fun initialize(activity: Activity) {
        text = "Go premium"
        setBackgroundColor(Color.parseColor("#FFD54F"))
        setTextColor(Color.BLACK)
        visibility = if (Billing.isPremium(activity)) View.GONE else View.VISIBLE
    }
}
