// Stand-in for the CalCon framework's ads-consent service, which cannot be had here: there is no
// ads service, so no consent form is ever available.
package com.calcon.framework.ads

import android.app.Activity
import android.content.Context

object AdsConsent {
    fun isConsentFormAvailable(context: Context, onResult: (Boolean) -> Unit) {
        onResult(false)
    }

    fun openConsentForm(activity: Activity) {
    }
}
