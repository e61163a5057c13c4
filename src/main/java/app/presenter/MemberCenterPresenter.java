/*
 * Contract for loading member price info and opening member-center screens.
 */
package app.presenter;

public interface MemberCenterPresenter {
	void loadPriceInfo();

	void openRecharge();

	void openLevelCenter();

	void openRechargeRecord();
}
