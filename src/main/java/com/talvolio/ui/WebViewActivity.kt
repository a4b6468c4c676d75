/*
 * Shows a web page in a WebView, taking the page title and address from the launching intent's
 * "Web_Title" and "Web_Url" extras. initView configures the WebView and initData loads the
 * address, and the back control closes the activity.
 */
package com.talvolio.ui

import android.view.View
import android.webkit.WebSettings
import android.webkit.WebViewClient
import com.talvolio.R
import com.talvolio.utils.MyApp
import com.talvolio.utils.MyUtils
import ke.core.activity.BaseActivity
import kotlinx.android.synthetic.main.activity_web_view.*

class WebViewActivity : BaseActivity(R.layout.activity_web_view) {


    private var webUrl = ""
    private var title = ""

    override fun initConfig() {
        setTitleViewID(R.id.webview_title_tv)
    }

    override fun initView() {
        // Puts the whole window on a hardware layer painted with the paint returned by
        // MyUtils.getMatrix(MyApp.bgBlack).
        this.window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, MyUtils.getMatrix(MyApp.bgBlack))

        webview_content_webview.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        webview_content_webview.settings.javaScriptEnabled = true
        webview_content_webview.settings.domStorageEnabled = true
        webview_content_webview.settings.allowFileAccess = true
        webview_content_webview.settings.javaScriptCanOpenWindowsAutomatically = true
        webview_content_webview.settings.useWideViewPort = true
        webview_content_webview.settings.loadWithOverviewMode = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webview_content_webview.webViewClient = WebViewClient()

    }

    override fun initData() {
        try {
            title = intent.getStringExtra("Web_Title").toString()
            webUrl = intent.getStringExtra("Web_Url").toString()
        }catch (e: Exception){
            showToast(e.message)
        }

        // An empty title leaves the layout's own title text in place.
        if(!MyUtils.isEmpty(title)){
            common_title_tv.text = title
        }

        // An empty address loads nothing, leaving the WebView blank.
        if(!MyUtils.isEmpty(webUrl)){
            webview_content_webview.loadUrl(webUrl)
        }

    }

    override fun initListener() {
        common_back_rl.setOnClickListener(this)
    }

    // Only the back control is handled; other view ids fall through the when without effect.
    override fun widgetClick(p0: View?) {
        val vId = p0!!.id
        when(vId){
            R.id.common_back_rl -> {
                closeActivity(this)
            }
        }
    }
}
