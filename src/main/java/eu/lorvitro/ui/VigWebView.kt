/*
 * Confines web content to https pages on the portal host. isAllowedUrl is the single gate, used
 * both by VigWeb before opening and by lockedClient on every navigation. The client cancels each
 * navigation itself and reloads only allowed main-frame URLs. After each page loads, it strips the
 * site's header and footer. isWebEnginePackage classifies package names as web engines.
 */
package eu.lorvitro.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import eu.lorvitro.util.TargetApps
import java.net.URI
import java.util.Locale

object VigWebView {

    private val allowedHosts = setOf(
        VigCopy.DOMAIN_HOST,
        "www.${VigCopy.DOMAIN_HOST}",
    )

    private val webEnginePackages = buildSet {
        add("com.google.android.webview")
        add("com.android.webview")
        addAll(TargetApps.packageNames)
    }

    fun isAllowedUrl(url: String): Boolean {
        if (url.isBlank()) return false
        val uri = try {
            URI(url)
        } catch (_: Exception) {
            return false
        }
        if (uri.scheme?.lowercase(Locale.ROOT) != "https") return false
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        return host in allowedHosts
    }

    /**
     * The substring checks widen the fixed set, so any package whose name contains "webview" or
     * "chromium", in any case, counts.
     */
    fun isWebEnginePackage(packageName: String): Boolean =
        packageName in webEnginePackages ||
            packageName.contains("webview", ignoreCase = true) ||
            packageName.contains("chromium", ignoreCase = true)

    fun lockedClient(onPageFinished: ((WebView?, String?) -> Unit)? = null): WebViewClient {
        return object : WebViewClient() {
            /**
             * Always returns true, so the WebView never navigates on its own. Allowed subframe
             * requests and every disallowed URL are simply dropped.
             */
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val targetUrl = request.url?.toString() ?: return true
                if (isAllowedUrl(targetUrl)) {
                    if (request.isForMainFrame) {
                        view.loadUrl(targetUrl)
                    }
                    return true
                }
                return true
            }

            @Deprecated("Deprecated in API 24+")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (isAllowedUrl(url)) {
                    view.loadUrl(url)
                    return true
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // The script runs before the caller's callback. Its optional chaining skips a
                // missing header or footer instead of throwing.
                view?.evaluateJavascript(STRIP_SITE_CHROME_JS, null)
                onPageFinished?.invoke(view, url)
            }
        }
    }

    private const val STRIP_SITE_CHROME_JS = """
    (function() {
      document.querySelector('header')?.remove();
      document.querySelector('footer')?.remove();
    })();
  """
}
