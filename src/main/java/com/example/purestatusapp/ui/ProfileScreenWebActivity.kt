/*
 * Screen that shows the page given by the "loadurl" extra in a JavaScript-enabled WebView, keeps
 * link navigation inside that WebView and shows the "viewname" extra as the title.
 */
package com.example.purestatusapp.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.purestatusapp.localehelper.LocaleAwareCompatActivity
import databinding.ActivityProfileScreenWebBinding

class ProfileScreenWebActivity : LocaleAwareCompatActivity() {
    private lateinit var binding: ActivityProfileScreenWebBinding

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileScreenWebBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.webView.webViewClient = object : WebViewClient() {
            // Link taps are loaded into this same WebView rather than handed to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                if (url != null) {
                    binding.webView.loadUrl(url)
                }
                return false
            }
        }


        binding.webView.settings.javaScriptEnabled = true
        // A missing extra becomes the text "null" through toString, which is then loaded as the
        // URL.
        binding.webView.loadUrl(intent?.getStringExtra("loadurl").toString())
        binding.titleText.text= intent?.getStringExtra("viewname")
        // Back closes this screen; it does not step back through the WebView's history.
        binding.backButton.setOnClickListener {
            finish()
        }
    }
}
