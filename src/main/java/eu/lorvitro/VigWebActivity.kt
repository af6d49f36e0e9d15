package eu.lorvitro

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import eu.lorvitro.ui.VigCopy
import eu.lorvitro.ui.VigWebSession
import eu.lorvitro.ui.VigWebView
import eu.lorvitro.ui.theme.VigTheme

/**
 * Shows one portal page inside the app, in a WebView that only follows URLs VigWebView accepts.
 * While the page is in front, VigWebSession.isActive is true so the accessibility service leaves
 * the web engine alone.
 */
class VigWebActivity : ComponentActivity() {

    @OptIn(ExperimentalMaterial3Api::class)
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_URL)
        // A URL outside the portal is never loaded; the screen closes at once.
        if (url == null || !VigWebView.isAllowedUrl(url)) {
            finish()
            return
        }
        setContent {
            VigTheme {
                val context = LocalContext.current
                // One WebView for the screen's life, so back can walk its own history first.
                val webView = remember {
                    WebView(context).apply {
                        // The locked client strips the site's header and footer with a script.
                        settings.javaScriptEnabled = true
                        webViewClient = VigWebView.lockedClient()
                        loadUrl(url)
                    }
                }
                BackHandler {
                    if (webView.canGoBack()) webView.goBack() else finish()
                }
                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = { Text(VigCopy.APP_NAME) },
                            navigationIcon = {
                                TextButton(onClick = { finish() }) { Text("\u2190 Back") }
                            },
                        )
                    },
                ) { padding ->
                    AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize().padding(padding))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        VigWebSession.isActive = true
    }

    override fun onPause() {
        VigWebSession.isActive = false
        super.onPause()
    }

    companion object {
        private const val EXTRA_URL = "eu.lorvitro.extra.URL"

        fun intent(context: Context, url: String): Intent =
            Intent(context, VigWebActivity::class.java).putExtra(EXTRA_URL, url)
    }
}
