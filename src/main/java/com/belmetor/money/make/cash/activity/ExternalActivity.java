/*
 * Shows a RankingFragment in a container below a toolbar whose title and subtitle come from the
 * launching intent's extras.
 */
package com.belmetor.money.make.cash.activity;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.fragment.RankingFragment;
import com.google.firebase.crash.FirebaseCrash;

public class ExternalActivity extends AppCompatActivity {

    private static final String TAG = "ExternalActivity";

    @Bind(R.id.toolbar)
    Toolbar _toolbar;

    @Bind(R.id.fragment_container)
    FrameLayout _fragmentContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_external);

        // Binding must follow setContentView so the views exist, and setupToolbar needs the bound
        // _toolbar.
        ButterKnife.bind(this);

        // Requires an extras bundle on the intent; without one, getExtras returns null and this
        // line throws.
        setupToolbar(getIntent().getExtras().getString("title"), getIntent().getExtras().getString("subtitle"));

        // On recreation the fragment manager restores the fragment, so adding it only on a fresh
        // start avoids a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

            tx.add(R.id.fragment_container, RankingFragment.newInstance()).commitAllowingStateLoss();
        }
    }

    private void setupToolbar(String title, String subTitle) {
        this._toolbar.setTitle(title);
        this._toolbar.setSubtitle(subTitle);

        try {
            setSupportActionBar(this._toolbar);
        } catch(NullPointerException e) {
            FirebaseCrash.report(e);

            e.printStackTrace();
        }

        try {
            // Elevation is in pixels; a NullPointerException here is printed instead of thrown.
            getSupportActionBar().setElevation(4);
        } catch(NullPointerException e) {
            e.printStackTrace();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    public void showSnackbarMessage(String message)
    {
        // Anchored to the fragment container; the action button has no click listener.
        Snackbar.make(_fragmentContainer, message, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }
}
