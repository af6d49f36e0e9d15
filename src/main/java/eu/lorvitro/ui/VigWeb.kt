/*
 * Opens a portal page in VigWebActivity, but only after the URL passes VigWebView's https-and-host
 * check.
 */
package eu.lorvitro.ui

import android.content.Context
import eu.lorvitro.VigWebActivity

object VigWeb {

    fun open(context: Context, url: String) {
        // A rejected URL throws IllegalArgumentException here, before any activity starts.
        require(VigWebView.isAllowedUrl(url)) { "Blocked URL outside portal.example: $url" }
        context.startActivity(VigWebActivity.intent(context, url))
    }
}
