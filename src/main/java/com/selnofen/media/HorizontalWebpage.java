/*
 * A full-size overlay that shows a CustomWebView with a centered spinner and a top-left close
 * button, and it swallows every touch. Its own WebViewClient replaces CustomWebView's, so links
 * load in place at most once each and non-http links are not sent to other apps. The spinner
 * disappears when the first page finishes. The close button only forwards clicks to a listener set
 * from outside.
 */
package com.selnofen.media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnofen.NetUtils;
import com.selnofen.resource.DResources;

import java.util.ArrayList;

public class HorizontalWebpage extends RelativeLayout {
	
	private static final String logTag = HorizontalWebpage.class.getSimpleName();
	private Context context;
	private CustomWebView webView;
	private ImageView closeButton;
	private TextView titleView;
	private ProgressBar progressBar;
	private ArrayList<String> loadedUrls = new ArrayList<String>();
	
	public HorizontalWebpage(Context context) {
		super(context);
		initViews();
	}

	public HorizontalWebpage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		context = getContext();
		
		webView = new CustomWebView(context);
		webView.setWebViewClient(pageClient);
		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(webView, param);
		
		progressBar = new ProgressBar(context);
		param = new LayoutParams(NetUtils.dpToPx(context, 30), NetUtils.dpToPx(context, 30));
		param.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE);
		// The spinner and close button are added after the WebView, so they draw above it.
		addView(progressBar, param);
		
		titleView = new TextView(context);
		closeButton = new ImageView(context);
		Drawable closeDraw = DResources.getDrawable("iva_close.png");
		closeButton.setImageDrawable(closeDraw);
		closeButton.setOnClickListener(closeClickListener);
		param = new LayoutParams(NetUtils.dpToPx(context, 30), NetUtils.dpToPx(context, 30));
		param.setMargins(NetUtils.dpToPx(context, 10), NetUtils.dpToPx(context, 10), 0, 0);
		addView(closeButton, param);
	}
	
	private WebViewClient pageClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 同一链接只加载一次
			boolean repeat = false;
			for(String s : loadedUrls){
				if(url.equals(s)){
					repeat = true;
					break;
				}
			}
			if(!repeat){
				loadedUrls.add(url);
				view.loadUrl(url);
			}
			return true;
		}
		
	};
	
	private View.OnClickListener closeClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// With no listener set, clicks on the close button do nothing.
			if( externalClickListener!=null )
				externalClickListener.onClick(v);
		}
	};
	private OnClickListener externalClickListener;
	
	public void setExternalOnClickListener(OnClickListener l) {
		externalClickListener = l;
	}
	
	// 消费所有触摸事件
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children still get the event, but returning true tells the parent it was handled even
		// when no child used it, so touches never pass through.
		super.dispatchTouchEvent(ev);
		return true;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

}
