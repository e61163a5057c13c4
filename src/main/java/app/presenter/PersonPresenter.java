package app.presenter;

import base.BasePresenter;

/**
 * The person centre header's actions.
 */
public interface PersonPresenter extends BasePresenter {

    void onHeadClick();

    void onLoginClick(String loginText);

    void onRuleClick();
}
