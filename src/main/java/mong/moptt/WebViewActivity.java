/*
 * Shows the page named by the "url" intent extra in a WebView, loaded with a fixed Referer header
 * and with JavaScript and mixed content allowed. The view's client stores each started page's
 * address in currentUrl and refreshes the app bar's back and forward buttons as loading goes on.
 * The bar items drive navigation, sharing and opening the page in an outside browser.
 */
package mong.moptt;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import mong.moptt.view.AppBar;

public class WebViewActivity extends MoPttActivity {
    String url;
    WebView webView;
    String currentUrl;

    @Override
    protected boolean setupMenuPopup(final AppBar bar, final View contentView) {
        // Ids 0, 1 and 2 are icon buttons that onItemClick2 maps to back, reload and forward; ids
        // 3 and 4 are menu items for the outside browser and for sharing.
        bar.addIconButton(0, R.drawable.ic_chevron_left_white_24dp, "上一頁");
        bar.addIconButton(1, R.drawable.ic_refresh_white_24dp, "重新整理");
        bar.addIconButton(2, R.drawable.ic_chevron_right_white_24dp, "下一頁");

        bar.addMenuItem(4, "分享");
        bar.addMenuItem(3, "用其他瀏覽器開啟此頁面");
        return true;
    }

    @Override
    public void onItemClick2(final View view, int itemId) {
        switch (itemId) {
            case 0:
                if (webView.canGoBack()) webView.goBack();
                break;
            case 2:
                if (webView.canGoForward()) webView.goForward();
                break;
            case 1:
                webView.reload();
                break;
            case 3:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Falls back to the starting url when no page has started yet, because currentUrl
                // is only set in onPageStarted.
                intent.setData(Uri.parse(this.currentUrl != null ? this.currentUrl : this.url));
                startActivity(intent);
                releaseWebView();
                finish();
                break;
            case 4:
                Intent intent2 = new Intent(android.content.Intent.ACTION_SEND);
                intent2.setType("text/plain");
                intent2.putExtra(Intent.EXTRA_TEXT, this.currentUrl);

                startActivity(Intent.createChooser(intent2, "傳送到"));
                break;
        }
    }

    void releaseWebView() {
        try {
            webView.stopLoading();
            // Empty HTML clears the page before the view is detached and destroyed; any exception
            // is swallowed, such as the one from a view already removed from its parent.
            webView.loadData("", "text/html", "utf-8");
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
        } catch (Exception ignore) {
        }
    }

    void updateNavButtons() {
        AppBar popup = this.getMenuPopup();
        // Skips the update when the bar or either icon button is absent; otherwise each button is
        // enabled only if the view can move that way.
        if(popup != null && popup.getIconButton(0) != null && popup.getIconButton(2) != null) {
            popup.getIconButton(0).setEnabled(webView != null && webView.canGoBack());
            popup.getIconButton(2).setEnabled(webView != null && webView.canGoForward());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        releaseWebView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webView = findViewById(R.id.WebPageView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // The address of every page the view starts loading becomes currentUrl, which
                // sharing and the outside browser then use.
                showProgress(url);
                currentUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                updateNavButtons();
                dismissProgress();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                // Also refreshes on each loaded resource, so the buttons follow history changes
                // before the page finishes.
                updateNavButtons();
            }
        });

        Intent intent = getIntent();
        this.url = intent.getStringExtra("url");
        //显示缩放控件  
        webView.getSettings().setBuiltInZoomControls(true);

        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Referer", "http://reader.example");
        webView.loadUrl(this.url, extraHeaders);

        // Runs once right after loading begins, so the buttons match the new view's empty history.
        updateNavButtons();
        webView.requestFocus();
    };
}
