/*
 * Builds the person tab: a top view driven by its own presenter, a balance line, and three entries
 * for recharge, level centre and recharge records handled by the member-centre presenter. The
 * balance is drawn from stored config when the view is created. It is drawn again whenever the
 * presenter reports new price info, which is requested on every resume. Activity results are
 * passed on to the top view's presenter.
 */
package com.tormedex.fragment;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.presenter.MemberCenterPresenter;
import app.presenter.MemberCenterPresenterImpl;
import app.presenter.PersonPresenterImpl;
import app.view.PriceView;

import com.kkyd.R;
import com.tormedex.activity.person.PersonTopView;
import com.tormedex.utils.BookStoreConfig;

/**
 * Tab 3: the person centre.
 */
public class PersonFragment extends BaseFragment implements PriceView, View.OnClickListener {

    private final MemberCenterPresenter presenter = new MemberCenterPresenterImpl(this);
    private PersonPresenterImpl personPresenter;
    private TextView balanceView;
    private PersonTopView topView;

    @Override
    protected View initView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_person, null);
        topView = view.findViewById(R.id.person_top);
        // The person presenter needs the top view, so it is made here, after the view is found,
        // and not as a field initialiser.
        personPresenter = new PersonPresenterImpl(this, topView);
        topView.setPresenter(personPresenter);
        balanceView = view.findViewById(R.id.person_balance);
        return view;
    }

    @Override
    protected void initData() {
        referencePriceView();
    }

    @Override
    protected void setListener() {
        // The three entries are looked up under the balance view's parent, so they must sit inside
        // that same container in the layout.
        View root = (View) balanceView.getParent();
        for (int id : new int[]{R.id.person_recharge, R.id.person_level, R.id.person_records}) {
            root.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.person_recharge) {
            presenter.openRecharge();
        } else if (v.getId() == R.id.person_level) {
            presenter.openLevelCenter();
        } else {
            presenter.openRechargeRecord();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.loadPriceInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        personPresenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setUserPriceInfo() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                topView.referenceView(true);
            }
        });
        referencePriceView();
    }

    @Override
    public void referencePriceView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BookStoreConfig config = BookStoreConfig.getInstance(activity);
                // Falls back to a balance of "0" and a default unit when nothing is stored yet.
                balanceView.setText(getString(R.string.person_balance, config.getString("remain_sum", "0"), config.getString("price_unit", "看点")));
            }
        });
    }
}
