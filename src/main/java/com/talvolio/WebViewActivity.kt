/*
 * Shows a web page in a WebView; the page address and title arrive as the "Web_Url" and
 * "Web_Title" intent extras. initView configures the WebView, and initData reads the extras and
 * loads the page.
 */
package com.talvolio

import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvolio.utils.MyUtils

import ke.core.activity.BaseActivity

class WebViewActivity : BaseActivity(R.layout.activity_web_view, R.id.webview_title_tv) {

    private var webUrl = ""
    private var title = ""

    override fun widgetClick(v: View?) {
        when (v!!.id) {
            R.id.common_back_rl -> closeActivity(this)
        }
    }

    override fun initView() {
        // Wide viewport with overview mode fits the page width to the screen. JavaScript and DOM
        // storage are enabled for script-driven pages.
        findViewById<WebView>(R.id.webview_content_webview).also {
            it.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            it.settings.javaScriptEnabled = true//支持js
            it.settings.domStorageEnabled = true//开启本地DOM存储
            it.settings.allowFileAccess = true//你可以阅读文件
            it.settings.javaScriptCanOpenWindowsAutomatically = true
            it.settings.useWideViewPort = true
            it.settings.loadWithOverviewMode = true
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser.
            it.webViewClient = WebViewClient()
        }

    }

    override fun onBackPressed() {
        closeActivity(this)
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.common_back_rl).setOnClickListener(this)
    }

    override fun initData() {
        // Missing extras become empty strings. An empty title keeps the layout's own title, and an
        // empty URL loads nothing.
        title = intent.getStringExtra("Web_Title") ?: ""
        webUrl = intent.getStringExtra("Web_Url") ?: ""

        if (!MyUtils.isEmpty(title)) {
            findViewById<TextView>(R.id.common_title_tv).text = title
        }

        if (!MyUtils.isEmpty(webUrl)) {
            findViewById<WebView>(R.id.webview_content_webview).loadUrl(webUrl)
        }
    }
}
