/*
 * Loads discover-screen data for a DiscoverView through a background NetAsyncTask. The task first
 * shows any cached response, then requests fresh data from RequestApi and hands the result back to
 * the view. The last parsed DiscoverInfo is kept in the presenter's discoverInfo field. The task
 * reads that field to decide whether a failed request should switch the screen to the no-network
 * view. loadDiscover and refreshDiscover both start a new task of the same kind.
 */
package app.presenter;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import app.view.DiscoverView;

import com.tormedex.activity.discover.DiscoverInfo;
import com.tormedex.bean.HttpCacheInfo;
import com.tormedex.net.NetAsyncTask;
import com.tormedex.net.RequestApi;
import com.tormedex.utils.DBUtils;
import com.tormedex.utils.NetworkUtils;
import com.tormedex.utils.alog;
import com.iss.view.common.ToastUtils;
import com.kkyd.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverPresenterImpl implements DiscoverPresenter {

	/**
	 * Holds the DiscoverInfo parsed from cache or taken from a successful response; failures leave
	 * it unchanged.
	 */
	private DiscoverInfo discoverInfo;

	private DiscoverView view;

	public DiscoverPresenterImpl(DiscoverView view) {
		this.view = view;
	}

	@Override
	public void loadDiscover() {
		// The view's context is cast to Activity, so the view must be hosted in an Activity or
		// this throws ClassCastException.
		new DiscoverLoadTask((Activity) view.getContext()).executeNew(new String[0]);
	}

	@Override
	public void refreshDiscover() {
		new DiscoverLoadTask((Activity) view.getContext()).executeNew(new String[0]);
	}

	private class DiscoverLoadTask extends NetAsyncTask {

		public DiscoverLoadTask(Activity activity) {
			super(activity, true, false, null, false);
		}

		/**
		 * Runs as the task's background step and parses the cached response stored under "232"
		 * into the presenter field. It returns null early when there is no cached data and no
		 * connection. Otherwise it fetches from RequestApi, storing any exception message in the
		 * inherited exception field.
		 */
		protected DiscoverInfo loadDiscoverInBackground(String... params) {
			DiscoverInfo discoverInfo = null;
			view.showLoadDataDialog();
			HttpCacheInfo httpCacheInfo = DBUtils.getHttpCacheInfo(view.getContext(), "232");
			if (httpCacheInfo != null) {
				String content = httpCacheInfo.response;
				if (!TextUtils.isEmpty(content)) {
					try {
						DiscoverInfo cacheInfo = new DiscoverInfo();
						cacheInfo.parseJSON(new JSONObject(content));
						// A JSONException skips this assignment, so a corrupt cache leaves the
						// field as it was.
						DiscoverPresenterImpl.this.discoverInfo = cacheInfo;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
				// 有缓存数据时先展示缓存，否则无网络时直接结束
				if (DiscoverPresenterImpl.this.discoverInfo != null && DiscoverPresenterImpl.this.discoverInfo.isExistData()) {
					view.setDiscoverData(DiscoverPresenterImpl.this.discoverInfo);
					view.dismissLoadDataDialog();
				} else {
					// With no cached data and no connection the request is skipped, and
					// onDiscoverLoaded receives null.
					if (!NetworkUtils.isNetworkConnected(view.getContext())) {
						view.showNoNetConnectView();
						return discoverInfo;
					}
				}
			try {
				discoverInfo = RequestApi.getInstance(activity).getDiscoverInfo();
			} catch (Exception e) {
				// This message is what onDiscoverLoaded checks to take its error path.
				exception = e.getMessage();
				alog.printStackTrace(e);
			}

			return discoverInfo;
		}

		protected void onDiscoverLoaded(DiscoverInfo discoverInfo) {
			super.onPostExecute(discoverInfo);
			// On error, the no-network view and toast appear only when no cached or earlier data
			// is on screen; the message is then cleared to an empty string.
			if (!TextUtils.isEmpty(exception)) {
				if (DiscoverPresenterImpl.this.discoverInfo == null || !DiscoverPresenterImpl.this.discoverInfo.isExistData()) {
					view.showNoNetConnectView();
					ToastUtils.showToast(activity, R.string.net_work_notcool, Toast.LENGTH_LONG);
				}
				alog.error("获取发现的接口出异常了，异常：" + exception);
				exception = "";
				return;
			}
			// A null result or one whose isSuccess is false passes null to the view but keeps the
			// stored field.
			if (discoverInfo == null || discoverInfo.isSuccess() == false) {
				view.setDiscoverData(null);
				return;
			}
			// Only a successful response replaces the stored field.
			DiscoverPresenterImpl.this.discoverInfo = discoverInfo;
			view.setDiscoverData(discoverInfo);

		}

		/**
		 * NetAsyncTask uses raw Object parameters, so these overrides cast and delegate to the
		 * typed methods above.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return loadDiscoverInBackground((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onDiscoverLoaded((DiscoverInfo) result);
		}
	}

}
