// Stand-in for the CalCon framework's intent helper, which cannot be had here.
package com.calcon.framework.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

object IntentHelper {
    /** Opens this app's page in the store. */
    fun createIntentForGooglePlay(context: Context): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
}
