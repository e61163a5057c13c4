/*
 * Discover screen callbacks: loading dialog, no-network state and DiscoverInfo display.
 */
package app.view;

import base.BaseView;

import com.tormedex.activity.discover.DiscoverInfo;

public interface DiscoverView extends BaseView {

	void showLoadDataDialog();

	void dismissLoadDataDialog();

	void showNoNetConnectView();

	void setDiscoverData(DiscoverInfo discoverInfo);

}
