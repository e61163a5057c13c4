/*
 * Shelf presenter contract for resetting update marks and loading sorted books.
 */
package app.presenter;

import base.BasePresenter;

/**
 * 介绍: 书架Presenter
 */
public interface ShelfPresenter extends BasePresenter {


    void resetUpdateMarks();


    void loadShelfBooks(String sortFromConfig, boolean updateAfterDemanded);

}
