/*
 * Shows a speaker's web page in a WebView under a top bar with a back arrow. The caller's "bundle"
 * extra may give url, title and speakerIndex; a missing url or title falls back to the entry at
 * speakerIndex in Constants.SPEAKER_URL or SPEAKER_TITLE. The page loads in onStart behind a
 * loading popup that closes when the page finishes, but only until the activity first pauses.
 * Back, from the arrow or the system button, steps through the WebView history before closing the
 * screen.
 */
package am.doit.dohome.strip.Activity;

import am.doit.dohome.strip.Base.BaseActivity;
import am.doit.dohome.strip.Global.Constants;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Utils.MyStatusBarUtil;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;

public class SpeakerActivity extends BaseActivity
    implements View.OnClickListener
{
    private WebView webView;
    private String url, title;
    /**
     * Index into Constants.SPEAKER_TITLE and SPEAKER_URL when no title or url is given; it must be
     * in range for those arrays, or the lookup throws.
     */
    private int speakerIndex = 0;
    /**
     * Set in onPause and never cleared, so onStart loads the page only on the first start; a
     * return from the background keeps the page as it was.
     */
    private boolean isHide = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_speaker_view);
        viewInit();
    }

    private void viewInit()
    {
        Bundle bundle = getIntent().getBundleExtra("bundle");
        if (bundle != null){
            url = bundle.getString("url", null);
            title = bundle.getString("title", null);
            speakerIndex = bundle.getInt("speakerIndex", 0);
        }
        // Runs after the bundle is read because it needs title and speakerIndex; the parameter is
        // ignored and the status bar is always set light.
        initTopbar(true);
        webView = findViewById(R.id.speaker_webview);
        WebSettings webSettings = webView.getSettings();
        // JavaScript, script-opened windows and DOM storage are turned on for the pages loaded
        // here.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
    }

    private void initTopbar(boolean isLightStatusBar)
    {
        MyStatusBarUtil.setLightStatusBar(this, true);
        TextView topbar_title = findViewById(R.id.topbar_title);
        topbar_title.setTextColor(getResources().getColor(R.color.myTextColor));
        if (title == null)
            title = getString(Constants.SPEAKER_TITLE[speakerIndex]);
        topbar_title.setText(title);
        ImageView ivLeft = findViewById(R.id.topbar_left);
        ivLeft.setImageResource(R.drawable.topbar_back_black);
        ivLeft.setOnClickListener(this);
        // 隐藏右侧按钮
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if(isHide)
            return;
        // WebView加载web资源，当网页加载完成后，关闭加载动画
        BasePopupView loadingPopup = new XPopup.Builder(SpeakerActivity.this).dismissOnTouchOutside(false)
                .asLoading(getString(R.string.loading)).bindLayout(R.layout.my_xpopup_loading_vertical_black).show();
        // The cache is cleared before the load so the page is fetched fresh.
        webView.clearCache(true); // 清除缓存后加载
        webView.loadUrl((url == null) ? Constants.SPEAKER_URL[speakerIndex] : url);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view.loadUrl(request.getUrl().toString());
                } else {
                    view.loadUrl(request.toString());
                }
                // Loading the link in the same view and returning true keeps every navigation
                // inside this WebView.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // The popup blocks outside taps until this point, when the page has finished
                // loading.
                loadingPopup.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        isHide = true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.topbar_left:
                webviewBack();
                break;
            case R.id.topbar_title:
                break;
        }
    }
    private void webviewBack()
    {
        if (webView.canGoBack()) {  // 网页可以后退时后退
            webView.goBack();
        } else {
            this.finish();
        }
    }
    @Override
    public void onBackPressed()
    {
        // The system back button takes the same path as the top-bar arrow.
        webviewBack();
    }
}
