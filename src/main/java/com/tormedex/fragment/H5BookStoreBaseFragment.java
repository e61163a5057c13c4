/*
 * Hosts a book-store web page inside a WebView for subclasses that only supply a page type.
 * initView builds the layout, adds a WebViewEX to the swipe layout and wires its clients and two
 * script bridges, named "bookSotre" and "h5bookSotre"; initData then reads the fragment's views
 * and loads the URL chosen by the pay-way setting, or loads cached HTML when offline. The
 * WebViewClient sends http(s) links to H5WebActivity, turns sms and tel links into intents, serves
 * cached responses offline and reports load timings and errors as BehaviorLogger events.
 * Pull-to-refresh, the retry button, onResume and onHiddenChanged all reload the page through the
 * same URL logic.
 */
package com.tormedex.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormedex.activity.CenterDetailActivity;
import com.tormedex.activity.H5WebActivity;
import com.tormedex.activity.SpecialTopicActivity;
import com.tormedex.net.BookDetailTask;
import com.tormedex.pay.mapping.UtilDalreren;
import com.tormedex.utils.BookStoreConfig;
import com.tormedex.utils.alog;
import com.tormedex.utils.BehaviorLogger;
import com.tormedex.utils.ScreenUtil;
import com.tormedex.utils.StatusBarUtils;
import com.tormedex.utils.DensityUtils;
import com.tormedex.utils.NetworkUtils;
import com.tormedex.view.CustomSwipeRefreshLayout;
import com.tormedex.view.WebViewEX;
import com.iss.view.common.ToastUtils;
import com.kkyd.R;

import java.util.HashMap;

/**
 * 书城 父类
 */
public abstract class H5BookStoreBaseFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	/**
	 * 精选 页面
	 */
	public static final int PAGE_TYPE_H5_BS_FEATURES = 17;

	/**
	 * 分类 页面
	 */
	public static final int PAGE_TYPE_H5_BS_CLASSIFY = 18;

	/**
	 * 排行 页面
	 */
	public static final int PAGE_TYPE_H5_BS_RANKING = 19;

	/**
	 * 搜索 页面
	 */
	public static final int PAGE_TYPE_H5_BS_SEARCH = 20;

	/**
	 * 类别 URL
	 */
	public static final String GROUP_TYPE = "h5_url";
	
	/**
	 * 支付方式 类型
	 */
	public static final String WAY_TYPE_OWNER = "pay_way_2";
	
	/**
	 * 支付方式 类型
	 */
	public static final String WAY_TYPE_CM = "pay_way_1";

	/**
	 * 配置 类型
	 */
	public static final String WAY_TYPE_HELP_ZIYOU = "help_ziyou";

	/**
	 * 配置 类型
	 */
	public static final String WAY_TYPE_HELP_JIDI = "help_jidi";

	private static final String TAG = "H5BookStoreBaseFragment: ";

	/**
	 * 代表超时
	 */
	private final int TIMEOUT = 8000;

	/**
	 * 显示的资源路径
	 */
	private String finalUserUrl;

	/**
	 * 是否是刷新
	 */
	private boolean isRefresh = false;

	/**
	 * 页面类型
	 */
	private int pageType = -1;

	/**
	 * 获取轮播区域的高度
	 */
	private int mCarouselFigureHeight = 0;

	/**
	 * Set to true after the first page finish that happens with a network, so downLoadHtmlContent
	 * runs at most once per fragment instance.
	 */
	private boolean isDownLoadHtml = false;

	/**
	 * appPayWay
	 */
	private int appPayWay;

	/**
	 * 省 名
	 */
	private String province;

	/**
	 * onPageStarted 作为开始记录。
	 */
	long startTime = 0;

	/**
	 * doUpdateVisitedHistory 时记录的DOM完成加载时间。
	 */
	long domTime = 0L;

	/**
	 * 防止多次点击的记录
	 */
	long onClickTime = 0;
	private TextView title_textView;

	protected View include_top_title_item;

	private WebViewEX mWebView;

	private Button btn_bookshelf;

	private CustomSwipeRefreshLayout swipeLayout;

	private LinearLayout linear_load_retry;
	private Button button_online_error_retry;

	private RelativeLayout progressbar_loading;

	/**
	 * Tap counter and first-tap time for the double-tap-to-top gesture on the title text.
	 */
	private int countClick;
	private long firstClick;

	/**
	 * Separate counter and first-tap time for the same gesture on the header bar.
	 */
	private int indexClick;
	private long oneClick;

	/**
	 * 页面的ID
	 *
	 * @return id
	 */
	protected abstract int getPageType();

	/**
	 * 根据页面类型获取对应的基础URL
	 */
	private String getBaseUrlByPageType() {
		// Returns null for any value outside the four PAGE_TYPE constants, including -1 before
		// initView sets pageType.
		String url = null;
		switch (pageType) {
			case PAGE_TYPE_H5_BS_FEATURES:
				url = BookStoreConfig.getInstance(activity).getFeaturesUrl();
				break;
			case PAGE_TYPE_H5_BS_CLASSIFY:
				url = BookStoreConfig.getInstance(activity).getClassifyUrl();
				break;
			case PAGE_TYPE_H5_BS_RANKING:
				url = BookStoreConfig.getInstance(activity).getRankingUrl();
				break;
			case PAGE_TYPE_H5_BS_SEARCH:
				url = BookStoreConfig.getInstance(activity).getSearchUrl();
				break;
			default:
				break;
		}

		return url;
	}

	/*
	 * 获取webview
	 */
	public WebViewEX getWebView() {
		return mWebView;
	}

	/**
	 * 获取内容的URL
	 */
	private String getUrl() {


		// Refreshes appPayWay as a side effect. A value of 1 reads key pay_way_1 and any other
		// value reads pay_way_2, both from group "h5_url".
		appPayWay = BookStoreConfig.getInstance(activity).getAppPayWay();
		String url = "";
		if (appPayWay == 1) {
			url = UtilDalreren.getDefault(activity).confGet(activity, GROUP_TYPE, WAY_TYPE_CM);
		} else {
			url = UtilDalreren.getDefault(activity).confGet(activity, GROUP_TYPE, WAY_TYPE_OWNER);
		}
		return url;
	}

	@Override
	protected void initData() {
		title_textView.setText("精选");
		btn_bookshelf.setText("书架");
		btn_bookshelf.setVisibility(View.VISIBLE);
		appPayWay = BookStoreConfig.getInstance(activity).getAppPayWay();
		// The URL is stored here so that cache loading, request interception, the one-time HTML
		// download and the resume comparisons all use the same base URL.
		finalUserUrl = getUrl();
		// When online, the page is loaded and event c611 records the pay way and province. When
		// offline, only the cached copy is tried, and province stays unset.
		if (NetworkUtils.isNetworkAvailable(activity)) {
			province = UtilDalreren.getDefault(activity).getProvince(activity);
			mWebView.loadUrl(finalUserUrl);
			HashMap<String, String> map = new HashMap<>();
			map.put("appPayWay", appPayWay + "");
			map.put("province", province);
			uploadException(map, "c611");
		} else {
			loadCacheData();

		}

	}

	private void loadCacheData() {
		alog.debug("loadCacheData__BaseUrl:" + finalUserUrl);
		//设置自动加载图片
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		// The boolean result decides whether the retry panel and the poor-network toast are shown.
		boolean isCanLoad = UtilDalreren.getDefault(activity).loadDataWithBaseURL(activity, pageType, finalUserUrl, mWebView);
		alog.debug("loadCacheData__BaseUrl--" + (isCanLoad ? "成功！" : "失败"));
		linear_load_retry.setVisibility(isCanLoad ? View.GONE : View.VISIBLE);
		if (!isCanLoad) {
			ToastUtils.showToast(activity, getText(R.string.net_work_notcool), Toast.LENGTH_LONG);
		}

	}

	@Override
	protected View initView(LayoutInflater inflater) {
		View mView = inflater.inflate(R.layout.h5_book_store_common_layout, null);
		linear_load_retry = mView.findViewById(R.id.linear_load_retry);
		title_textView = mView.findViewById(R.id.title_text);
		include_top_title_item = mView.findViewById(R.id.include_top_title_item);
		btn_bookshelf = mView.findViewById(R.id.title_right);
		swipeLayout = mView.findViewById(R.id.swipe_container);
		// The WebView is built with the application context and added in code rather than
		// inflated, so it fills the swipe container as its child.
		mWebView=new WebViewEX(activity.getApplicationContext());
		swipeLayout.addView(mWebView,new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		button_online_error_retry = mView.findViewById(R.id.button_online_error_retry);
		progressbar_loading = mView.findViewById(R.id.relative_progressBar);
		swipeLayout.setOnRefreshListener(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			swipeLayout.setColorSchemeResources(android.R.color.holo_orange_dark, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
		}
		StatusBarUtils.initStatusBar(activity);
		// initWebView returns early unless progressbar_loading and linear_load_retry are already
		// found, so it must run after the findViewById calls. pageType is set only afterwards, but
		// the clients read it when they run, not when they are created.
		initWebView();
		pageType = getPageType();
		return mView;
	}

	/**
	 * Methods exposed to page script as window.bookSotre. WebView calls them off the UI thread,
	 * which is why the UI work below is posted with runOnUiThread.
	 */
	private final class WebAppInterface {

		@JavascriptInterface
		public void getPercent(String percentStr) {
			try {
				// Worked example: "0.25", a 1920 px screen and a 120 px header give 0.25 × 1800 =
				// 450, plus 120, so the height is 570. Bad or null input is caught and leaves the
				// previous height in place.
				float p = Float.parseFloat(percentStr.trim());
				//计算mCarouselFigureHeight的高度
				float webScrollY = p * (ScreenUtil.getScreenHeight(activity) - include_top_title_item.getMeasuredHeight());
				mCarouselFigureHeight = (int) (webScrollY + include_top_title_item.getMeasuredHeight());
			} catch (Exception e) {
			}

		}

		@JavascriptInterface
		public void bookStoreClick(String id, String type, String title, String positionID) {
			alog.debug(TAG + ",id:" + id + ",type:" + type + ",title:" + title + ",positionId:" + positionID);
			// Throttle: a click is ignored if it comes less than 600 ms after the last one, and
			// the timestamp is updated even when a click is ignored. So clicks at 0, 400, 900 and
			// 1600 ms give accept, drop, drop, accept. An empty type returns before the timestamp
			// changes.
			long onClickTimes = System.currentTimeMillis();
			if (TextUtils.isEmpty(type)) {
				return;
			}
			if ((onClickTime == 0 || onClickTimes - onClickTime >= 600)) {
				onClickTime = onClickTimes;
				alog.debug("onClickTime:" + onClickTime);
			} else {
				onClickTime = onClickTimes;
				alog.debug("return onClickTime:" + onClickTime);
				return;
			}
			// Type codes: 1 fetches book details for id, 2 opens a special topic with id and
			// title, 7 opens the activity centre using title as the URL, and 6 and 8 call back
			// into page script. Codes 3, 5, 9, 88 and unknown codes do nothing.
			if (type.equals("1")) {//图书
				new BookDetailTask(activity).executeNew(new String[]{id});
			} else if (type.equals("2")) {//专辑
				Intent intent = new Intent(activity, SpecialTopicActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("title", title);
				startActivity(intent);
				SpecialTopicActivity.showActivity(activity);
			} else if (type.equals("3") || type.equals("5")) {

			} else if (type.equals("6")) {

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The current time in milliseconds is passed as the only argument to the
						// page's showBlock function.
						mWebView.loadUrl("javascript:showBlock('" + System.currentTimeMillis() + "')");
					}
				});
			} else if (type.equals("7")) {//7：活动中心

				Intent intent = new Intent(activity, CenterDetailActivity.class);
				intent.putExtra("url", title);
				intent.putExtra("notiTitle", "活动中心");
				activity.startActivity(intent);
				CenterDetailActivity.showActivity(activity);
			} else if (type.equals("8")) {

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The title is escaped so it can sit inside the single-quoted script
						// literal without closing it.
						mWebView.loadUrl("javascript:redirectMore('" + escapeJsString(title) + "')");
					}
				});
			} else if (type.equals("9")) {

			} else if (type.equals("99")) {

				mWebView.handleJsAction();
			} else if (type.equals("88")) {
			}
		}
	}

	/**
	 * h5 调用的默认JS接口
	 */
	private final class H5BookSotre {
		@JavascriptInterface
		public void h5bookStoreClick(String h5Data) {
			// The whole payload string goes, together with the WebView, to UtilDalreren's default
			// handler for interpretation.
			UtilDalreren.getDefault(activity).defaultJavascriptInterface(activity, mWebView, h5Data);
		}
	}

	private static String escapeJsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	private void uploadException(HashMap<String, String> map, String umTagId) {
		alog.debug("uploadException: umTag:" + umTagId + " - " + map);
		BehaviorLogger.onEvent(activity, umTagId, map, 1);
	}

	private void initWebView() {
		if (progressbar_loading == null || linear_load_retry == null) {
			return;
		}
		UtilDalreren.getDefault(activity).setWebSettings(activity, mWebView);
		initCommonWebViewClient();
		initCommonWebViewChromeClient();
		initCommonWebViewJsInterface();
	}

	private void initCommonWebViewClient() {
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				super.shouldOverrideUrlLoading(view, url);
				boolean result = true;
				// && binds tighter than ||, so this branch runs for a non-http(s) URL while
				// activity is set, or whenever view is null. http(s) links open H5WebActivity and
				// return true, so the embedded view never navigates away by itself.
				if (!(url.startsWith("http://") || url.startsWith("https://")) && activity != null || view == null) {
					try {
						if (activity != null && !TextUtils.isEmpty(url)) {

							Uri uri = Uri.parse(url);
							String scheme = uri.getScheme();
							String schemeValue = "";
							String action = "";
							// sms and smsto map to an smsto intent that can carry an sms_body
							// extra, and tel maps to a tel intent. Any other scheme is handed
							// straight to an ACTION_VIEW intent.
							if ("sms".equals(scheme) || "smsto".equals(scheme)) {
								schemeValue = "smsto";
								action = "sms_body";
							} else if ("tel".equals(scheme) || "tel:".equals(scheme)) {
								schemeValue = "tel";
							} else {
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								activity.startActivity(intent);
								return result;
							}
							if (uri.isOpaque()) {
								uri = Uri.parse(scheme + "://" + uri.getEncodedSchemeSpecificPart());
							}
							String query = uri.getQuery();
							String host = uri.getHost();
							if (!TextUtils.isEmpty(schemeValue) && !TextUtils.isEmpty(host)) {

								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeValue + ":" + host));
								if (action.length() > 0 && query != null && query.length() > 0) {
									String[] arr = query.split("=", 2);
									if (arr.length > 1) {
										intent.putExtra(action, arr[1]);
									}
								}
								activity.startActivity(intent);
								return result;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reached when the host is empty or the intent fails. Returning false lets the
					// WebView load the URL itself.
					result = false;
				} else {
					H5WebActivity.show(activity, url, "", "", false);
				}

				return result;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				startTime = System.currentTimeMillis();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Measures time from domTime, which doUpdateVisitedHistory sets, to the page
				// finishing.
				long timeCostLoadFinished = System.currentTimeMillis() - domTime;
				alog.debug(TAG + "渲染耗时：" + timeCostLoadFinished);
				progressbar_loading.setVisibility(View.GONE);
				swipeLayout.setRefreshing(false);
				// Asks the page for getHeightPercent and sends the value back through
				// bookSotre.getPercent, which updates mCarouselFigureHeight.
				mWebView.loadUrl("javascript:var percent = getHeightPercent();window.bookSotre.getPercent(percent)");
				long timeCost = System.currentTimeMillis() - startTime;
				// Clamps the value to 0..100000 ms before the int cast for event c600, so 250000
				// is reported as 100000.
				timeCost = (timeCost < 0) ? 0 : ((timeCost > 100000) ? 100000 : timeCost);
				HashMap<String, String> map = new HashMap<>();
				map.put("appPayWay", appPayWay + "");
				map.put("apnType", NetworkUtils.getApnType(activity));
				map.put("province", province);
				map.put("delayTime", timeCost + "");
				uploadException(map, "c607");
				BehaviorLogger.onEventValue(getActivity(), "c600", (int) timeCost);
				if (!isDownLoadHtml) {
					boolean isNet = NetworkUtils.isNetworkAvailable(activity);
					if (isNet) {
						// The download is stored under PAGE_TYPE_H5_BS_FEATURES, whatever pageType
						// the subclass returns.
						UtilDalreren.getDefault(activity).downLoadHtmlContent(activity, PAGE_TYPE_H5_BS_FEATURES, finalUserUrl);
						isDownLoadHtml = true;
					}
				}

			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Shows the retry panel and reports event c610 with the error description and the
				// failing URL.
				linear_load_retry.setVisibility(View.VISIBLE);
				HashMap<String, String> map = new HashMap<>();
				map.put("appPayWay", appPayWay + "");
				map.put("apnType", NetworkUtils.getApnType(activity));
				map.put("province", province);
				map.put("description", description);
				map.put("failingUrl", failingUrl);
				uploadException(map, "c610");
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				domTime = System.currentTimeMillis();
				long timeCost = domTime - startTime;
				alog.debug(TAG + "dom加载完成耗时" + timeCost);
				super.doUpdateVisitedHistory(view, url, isReload);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// While offline and not refreshing, requests are served from the cache for this
				// page when a cached response exists. Any request that falls through clears
				// isRefresh, so after a refresh only the first intercepted request sees the flag
				// set.
				WebResourceResponse response = null;
				if (UtilDalreren.getDefault(activity) != null) {
					//非刷新且没网的时候使用缓存
					if (!isRefresh && !NetworkUtils.isNetworkAvailable(activity)) {
						response = UtilDalreren.getDefault(activity).shouldInterceptRequest(activity, view, finalUserUrl, url, pageType);
						if (response != null) {
							alog.debug(TAG + "shouldInterceptRequest--response != null");
							return response;
						}
					}
					isRefresh = false;
				}
				alog.debug(TAG + "shouldInterceptRequest用户主动刷新:" + url);
				return super.shouldInterceptRequest(view, url);

			}
		});
	}

	private void initCommonWebViewChromeClient() {
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Progress is handled only when the loading view exists. Reaching 100 stops the
				// refresh spinner.
				if (progressbar_loading != null) {
					if (progress == 100) {
						swipeLayout.setRefreshing(false);
					}
					super.onProgressChanged(view, progress);
				}
			}

			// 存储空间扩大为所需空间的2倍
			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice the requested space before calling the default handler.
				quotaUpdater.updateQuota(spaceNeeded * 2);
				super.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
			}
		});
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Consumes long presses so the WebView's default long-press handling does not run.
				return true;
			}
		});
	}

	private void initCommonWebViewJsInterface() {
		// These names must match what page script calls, such as window.bookSotre in the
		// onPageFinished script.
		mWebView.addJavascriptInterface(new WebAppInterface(), "bookSotre");
		mWebView.addJavascriptInterface(new H5BookSotre(), "h5bookSotre");
	}

	@Override
	protected void setListener() {
		btn_bookshelf.setOnClickListener(this);
		button_online_error_retry.setOnClickListener(this);
		// Two ACTION_DOWN events within 1000 ms scroll the WebView to the top. The counter resets
		// after every second tap, whether or not it was in time, so a slow pair is simply
		// discarded. Returning true consumes all touches on the title.
		title_textView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					countClick++;
					if (countClick == 1) {
						firstClick = System.currentTimeMillis();
					} else if (countClick == 2) {
						long secondClick = System.currentTimeMillis();
						if (secondClick - firstClick < 1000) {
							if (mWebView != null && mWebView.getScrollY() != 0) {
								mWebView.scrollToTop(mWebView.getScrollY());
							}
						}
						countClick = 0;
						firstClick = 0L;
					}
				}
				return true;
			}
		});

		// Same gesture on the header bar, with its own counters so its taps are not mixed with the
		// title's taps.
		include_top_title_item.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					indexClick++;
					if (indexClick == 1) {
						oneClick = System.currentTimeMillis();
					} else if (indexClick == 2) {
						long secondClick = System.currentTimeMillis();
						if (secondClick - oneClick < 1000) {
							if (mWebView != null && mWebView.getScrollY() != 0) {
								mWebView.scrollToTop(mWebView.getScrollY());
							}
						}
						indexClick = 0;
						oneClick = 0L;
					}
				}
				return true;
			}
		});
	}

	@Override
	public void onRefresh() {
		// 有网时重新加载页面，否则加载缓存
		if (NetworkUtils.isNetworkAvailable(activity)) {
			// Set before reloading so that shouldInterceptRequest skips the offline cache for the
			// first intercepted request.
			isRefresh = true;
			alog.debug("onRefresh url: " + mWebView.getUrl());
			if (mWebView != null && null != mWebView.getUrl()) {
				// A blank page is replaced with a fresh getUrl result rather than reloaded.
				// finalUserUrl is not updated here.
				if (!"about:blank".equals(mWebView.getUrl())) {
					mWebView.reload();
				} else {
					mWebView.loadUrl(getUrl());
				}
			}
		} else {
			ToastUtils.showToast(activity, getText(R.string.net_work_notcool), Toast.LENGTH_LONG);
			loadCacheData();
		}
		// 在一定时间内去验证是否加载成功，如果没有加载成功就不显示了。
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeLayout.setRefreshing(false);
				if (mWebView != null && mWebView.getProgress() < 100) {
					alog.debug("onRefresh,TIMEOUT_ERROR");
					progressbar_loading.setVisibility(View.GONE);
				}
				if (mWebView != null && mWebView.getProgress() == 100) {
					alog.debug("onRefresh,success");
				}

			}
		}, TIMEOUT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_online_error_retry:
				// Retry hides the panel and reruns initData, which loads the page online or tries
				// the cache again.
				linear_load_retry.setVisibility(View.GONE);
				initData();
				break;
			default:
				break;
		}
	}

	/**
	 * Same teardown as onDestroyView. After destroy() the WebView can no longer be used.
	 */
	public void freeWebViewMemory() {
		mWebView.stopLoading();
		mWebView.clearHistory();
		mWebView.freeMemory();
		mWebView.removeAllViews();
		mWebView.destroy();
		System.gc();
	}

	/**
	 * 获取轮播图的高度，如果没有获取到就给默认值 160dp
	 *
	 * @return 轮播图高度
	 */
	public int getCarouseFigureHeight() {
		// 0 means the page has not reported a percentage yet. In that case 160 dp is converted to
		// pixels, for example 480 px at 3x density.
		return mCarouselFigureHeight == 0 ? DensityUtils.dip2px(activity, 160) : mCarouselFigureHeight;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// When the fragment is shown again, only the URL paths are compared, so a change in
			// the query alone does not trigger a reload. getUrl re-reads the pay-way setting on
			// each call.
			if (!TextUtils.isEmpty(finalUserUrl) && !TextUtils.isEmpty(getUrl())) {
				Uri oldUri = Uri.parse(finalUserUrl);
				Uri newUri = Uri.parse(getUrl());
				if (!TextUtils.isEmpty(oldUri.getPath()) && !TextUtils.isEmpty(newUri.getPath())) {
					if (!oldUri.getPath().equals(newUri.getPath())) {
						alog.debug("onHiddenChanged");
						finalUserUrl = getUrl();
						mWebView.loadUrl(finalUserUrl);
					}
				}
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Same path comparison as onHiddenChanged. It reloads only when the configured page path
		// has changed since finalUserUrl was last set.
		if (!TextUtils.isEmpty(finalUserUrl)) {
			if (!TextUtils.isEmpty(getUrl())) {
				Uri oldUri = Uri.parse(finalUserUrl);
				Uri newUri = Uri.parse(getUrl());
				if (!TextUtils.isEmpty(oldUri.getPath()) && !TextUtils.isEmpty(newUri.getPath())) {
					if (!oldUri.getPath().equals(newUri.getPath())) {
						alog.debug("onResume");
						finalUserUrl = getUrl();
						mWebView.loadUrl(finalUserUrl);
					}
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The WebView is torn down with the view hierarchy. A later initView creates a new one.
		if (null != mWebView) {
			mWebView.stopLoading();
			mWebView.clearHistory();
			mWebView.freeMemory();
			mWebView.removeAllViews();
			mWebView.destroy();
		}
	}
}
