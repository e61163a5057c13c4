/*
 * Member price screen callbacks; getActivity returns a Context, not necessarily an Activity.
 */
package app.view;

import android.content.Context;

import base.BaseView;

public interface PriceView extends BaseView {
	Context getActivity();

	void setUserPriceInfo();

	void referencePriceView();
}
