// Stand-in for the CalCon framework's app configuration, which cannot be had here: it holds the
// links of the policy pages.
package com.calcon.framework.app

object CalConConfig {
    fun getPrivacyPolicyLink(): String = "https://example.com/privacy-policy"

    fun getTermsOfUseLink(): String = "https://example.com/terms-of-use"
}
