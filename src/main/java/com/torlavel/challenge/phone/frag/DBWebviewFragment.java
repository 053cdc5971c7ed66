/*
 * Shows one web page inside a WebView, with two footer buttons that switch it to the terms or
 * privacy page, and holds the screen in sensor landscape while the fragment is started. The URL
 * travels in the arguments bundle that newInstance writes and onCreate reads. onCreateView only
 * finds the views, and onActivityCreated then configures and loads the WebView. A private
 * WebViewClient keeps links inside the view, tints the footer container by load state and hides
 * the page's own footer once loading ends. Between onStart and onStop the fragment listens on the
 * shared bus, where a back event steps the WebView back in its history.
 */
package com.torlavel.challenge.phone.frag;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.WebBackClicked;
import com.squareup.otto.Subscribe;

public class DBWebviewFragment extends Fragment {

    private WebView mWebView;
    /**
     * Key shared by newInstance and onCreate; if they ever differ, mUrl stays null.
     */
    private static final String URL_KEY = "url_key";
    private String mUrl;
    private View mFooterContainer;
    private Button mTermsBtn, mPrivacyBtn;

    public DBWebviewFragment() {
        // Required empty public constructor
    }

    /**
     * Passing the URL through arguments rather than a constructor lets it survive when the
     * framework re-creates the fragment through the empty constructor.
     */
    public static DBWebviewFragment newInstance(String url) {
        DBWebviewFragment fragment = new DBWebviewFragment();
        Bundle args = new Bundle();
        args.putString(URL_KEY, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUrl = getArguments().getString(URL_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_db_webview, container, false);
        // When the view is rebuilt on the same instance, the earlier WebView is destroyed before
        // its reference is overwritten.
        if(mWebView != null) mWebView.destroy();
        mWebView = (WebView) view.findViewById(R.id.db_webView);
        mFooterContainer = view.findViewById(R.id.store_footer_container);
        mTermsBtn = (Button) view.findViewById(R.id.store_footer_terms_btn);
        mPrivacyBtn = (Button) view.findViewById(R.id.store_footer_privacy_btn);
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // JavaScript must be enabled for the footer-hiding script injected in onPageFinished to
        // run.
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(mUrl);

        // One listener serves both buttons and picks the page by the clicked view's id; any other
        // id does nothing.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.store_footer_terms_btn:
                        mWebView.loadUrl("http://store.shop.example/pages/terms-of-service");
                        break;
                    case R.id.store_footer_privacy_btn:
                        mWebView.loadUrl("http://store.shop.example/pages/privacy-policy");
                        break;
                }
            }
        };

        mPrivacyBtn.setOnClickListener(listener);
        mTermsBtn.setOnClickListener(listener);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            // A URL containing "mailto" anywhere is swallowed, so the click has no effect; every
            // other URL loads in this same WebView instead of leaving the app.
            if (url.contains("mailto"))
                return true;
            webview.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // White while a page loads and light navy after it finishes, so the footer colour
            // follows the load state.
            mFooterContainer.setBackgroundColor(getResources().getColor(R.color.white));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // hide the store page footer; evaluateJavascript needs API 19
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                view.evaluateJavascript(REMOVE_FOOTER_JAVASCRIPT, null);
            else
                view.loadUrl("javascript:" + REMOVE_FOOTER_JAVASCRIPT);

            mFooterContainer.setBackgroundColor(getResources().getColor(R.color.light_navy));
        }

    }
    /**
     * Adds a style element that hides every footer element. It runs after each finished page, so
     * each load appends one more style tag.
     */
    private final String REMOVE_FOOTER_JAVASCRIPT = "var styleTag = document.createElement('style'); styleTag.innerText = \"footer {display: none;}\"; document.body.appendChild(styleTag);";

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mWebView != null) mWebView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so WebBackClicked reaches onBackClicked only while the
        // fragment is started.
        BusProvider.getInstance().register(this);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        // The orientation goes back to sensor-driven only when the fragment is really being
        // removed, not when it is destroyed to be re-created.
        if (isRemoving()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        super.onDestroy();
    }

    /**
     * When the WebView has no history, goBack leaves the current page in place.
     */
    @Subscribe
    public void onBackClicked(WebBackClicked event) {
        mWebView.goBack();
    }

}
