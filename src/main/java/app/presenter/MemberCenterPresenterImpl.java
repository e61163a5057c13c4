/*
 * Handles member-center actions for a PriceView. loadPriceInfo refreshes user info through
 * TaskExecutor and then asks the view to show prices. The open methods start the recharge, level
 * center and recharge record activities. openRecharge installs a static listener on
 * RechargeListActivity. Its success and failure callbacks store the returned balance and user id
 * through saveUserPrice and pass the result map to PerpareDataService.
 */
package app.presenter;

import android.content.Intent;
import android.text.TextUtils;

import executor.TaskExecutor;
import app.view.PriceView;

import com.tormedex.activity.CenterDetailActivity;
import com.tormedex.activity.RechargeRecordActivity;
import com.tormedex.net.ServerUrls;
import com.tormedex.pay.Listener;
import com.tormedex.recharge.ui.RechargeListActivity;
import com.tormedex.service.PerpareDataService;
import com.tormedex.utils.BehaviorLogger;
import com.tormedex.utils.BookStoreConfig;
import com.tormedex.utils.UserInfoRefresher;
import com.dalreren.recharge.bean.RechargeAction;
import com.dalreren.recharge.bean.RechargeMsgResult;
import com.iss.app.IssActivity;

import java.util.HashMap;
import java.util.Map;

public class MemberCenterPresenterImpl implements MemberCenterPresenter {

	private PriceView view;

	public MemberCenterPresenterImpl(PriceView view) {
		this.view = view;
	}

	@Override
	public void loadPriceInfo() {
		TaskExecutor.execute(new Runnable() {

			@Override
			public void run() {
				Map<String, String> maps = new HashMap<String, String>();
				try {
					// setUserPriceInfo is called inside the runnable only after refreshUserInfo
					// returns without throwing; any exception skips it and is printed.
					UserInfoRefresher.getInstance().refreshUserInfo(maps, view.getActivity(), true);
					view.setUserPriceInfo();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The balance is saved only when both price_unit and remain_sum are non-empty. The user id
	 * from the map is stored only when none is saved yet, so an existing id is never overwritten.
	 */
	private void saveUserPrice(Map<String, String> maps) {
		if (maps != null) {
			BookStoreConfig bookStoreConfig = BookStoreConfig.getInstance(view.getContext().getApplicationContext());
			String priceUnit = maps.get("price_unit");
			String price = maps.get("remain_sum");
			if (!TextUtils.isEmpty(priceUnit) && !TextUtils.isEmpty(price)) {
				bookStoreConfig.setUserRemain(price, priceUnit);
			}
			String userId = bookStoreConfig.getUserId();
			if (TextUtils.isEmpty(userId)) {
				userId = maps.get(RechargeMsgResult.USER_ID);
				if (!TextUtils.isEmpty(userId)) {
					bookStoreConfig.setUserId(userId);
				}
			}
		}
	}

	@Override
	public void openRecharge() {
		BehaviorLogger.logEvent(view.getContext(), "c401", "充值", 1);
		Intent intent = new Intent(view.getContext(), RechargeListActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work from the view's context even when that
		// context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("action", RechargeAction.RECHARGE.ordinal());
		intent.putExtra("sourceWhere", "个人中心");
		// The listener is a static field, so each call replaces the previous one and the callbacks
		// use this presenter's view.
		RechargeListActivity.listener = new Listener() {

			@SuppressWarnings("rawtypes")
			@Override
			public void onSuccess(int msg, Map maps) {
				if (maps != null) {
					saveUserPrice(maps);
					view.referencePriceView();
					PerpareDataService.handleRechargeResult(view.getActivity(), null, maps, 1, "个人中心");
				}
			}

			@SuppressWarnings("rawtypes")
			@Override
			public void onFail(Map maps) {
				if (maps != null) {
					saveUserPrice(maps);
					PerpareDataService.handleRechargeResult(view.getActivity(), null, maps, 1, "个人中心");
				}
			}
		};
		view.getContext().startActivity(intent);
	}

	@Override
	public void openLevelCenter() {
		Intent intent = new Intent(view.getActivity(), CenterDetailActivity.class);
		intent.putExtra("url", ServerUrls.getLevelCenterUrl());
		intent.putExtra("notiTitle", "等级");
		view.getActivity().startActivity(intent);
	}

	@Override
	public void openRechargeRecord() {
		BehaviorLogger.logEvent(view.getActivity(), "c401", "充值记录", 1);
		Intent intent = new Intent(view.getActivity(), RechargeRecordActivity.class);
		view.getActivity().startActivity(intent);
		IssActivity.showActivity(view.getActivity());
	}

}
