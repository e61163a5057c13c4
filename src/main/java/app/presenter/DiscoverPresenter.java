/*
 * Presenter contract for loading and refreshing the discover screen's data.
 */
package app.presenter;

import base.BasePresenter;

public interface DiscoverPresenter extends BasePresenter {
    void loadDiscover();

    void refreshDiscover();
}
