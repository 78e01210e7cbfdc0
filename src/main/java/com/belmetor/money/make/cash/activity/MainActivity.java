/*
 * Builds the main screen and, in onCreate, starts the app-wide startup work: the FCM token send
 * (only for a synced user), the fraud blacklist fetch, the update check and the flexible popup. It
 * then acts on any notification extras. Replies to requests that pass this activity as listener
 * arrive in onResponse and onError. onResponse handles the action, update and popup replies itself
 * and passes every other id to the superclass. Other classes call back in through the public
 * methods, and setup results return through onActivityResult.
 */
package com.belmetor.money.make.cash.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.domain.Offer;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.fcm.RegistrationIntentService;
import com.belmetor.money.make.cash.fragment.ActionsFragment;
import com.belmetor.money.make.cash.fragment.CheckAppUsageDialogFragment;
import com.belmetor.money.make.cash.fragment.OffersFragment;
import com.belmetor.money.make.cash.fragment.ShareFragment;
import com.belmetor.money.make.cash.fragment.WithdrawsFragment;
import com.belmetor.money.make.cash.fragment.WithdrawsMethodsFragment;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.request.get.RequestBlacklistFraudApps;
import com.belmetor.money.make.cash.network.request.post.RequestCreateAction;
import com.belmetor.money.make.cash.util.AppUtils;
import com.belmetor.money.make.cash.util.DeviceUtils;
import com.belmetor.money.make.cash.util.NumberUtils;

import java.util.List;

/**
 * Main screen: toolbar with the balance, the five tabs and the FAB that opens the ranking. It also
 * starts the work that nothing else starts (FCM token, fraud list, update check, flexible popup)
 * and reads the extras of an intent that came from a notification.
 */
public class MainActivity extends LocationBaseActivity {

    /**
     * Request code for SetupActivity; onActivityResult matches on it to tell setup results apart
     * from any other result that reaches this activity.
     */
    private static final int SETUP_REQUEST_CODE = 20;

    /**
     * Set in onCreate and handed out by getFloatingButton, so it is null before onCreate has run.
     */
    private FloatingActionButton mFAB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before any findViewById below, which would otherwise return
        // null.
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Shows the stored balance at once; the method is public so it can be called again to
        // refresh the toolbar.
        updateToolbarBalance();

        // The order of these titles must match the switch in getItem. getCount takes the array
        // length, so a title added without a matching case would fall to the default branch and
        // show WithdrawsFragment again.
        final int[] titles = {R.string.tab_offers, R.string.tab_actions, R.string.tab_share,
                R.string.tab_withdraw_methods, R.string.tab_withdraw_history};
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // FragmentPagerAdapter keeps the fragments it creates in the fragment manager and calls
        // getItem only for a page that has none yet. That is why onPostLocationFetched scans
        // getFragments instead of holding a reference to the offers tab.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return OffersFragment.newInstance();
                    case 1: return ActionsFragment.newInstance();
                    case 2: return ShareFragment.newInstance();
                    case 3: return WithdrawsMethodsFragment.newInstance();
                    // Position 4 lands here; getCount keeps positions between 0 and 4.
                    default: return WithdrawsFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The pager only asks for positions below getCount, so titles[position] stays in
                // range.
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        mFAB = (FloatingActionButton) findViewById(R.id.fab);
        mFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ranking is shown by ExternalActivity, which gets its title and subtitle
                // through the "title" and "subtitle" extras.
                startActivity(new Intent(MainActivity.this, ExternalActivity.class)
                        .putExtra("title", getString(R.string.ranking_title))
                        .putExtra("subtitle", getString(R.string.ranking_subtitle)));
            }
        });

        if (User.getInstance().isSynced()) {
            // The service learns what to do from the "key" extra.
            startService(new Intent(this, RegistrationIntentService.class).putExtra("key", "send_token"));
        }
        // This reply has no case of its own in onResponse, so it falls through to the default
        // branch and the superclass.
        NetworkManager.executeRequestAsync(this, this, NetworkManager.RequestId.GetBlacklistedFraudApps,
                new RequestBlacklistFraudApps().new Data());
        // onResponse builds the dialogs for the PostCheckUpdate and PostFlexiblePopup replies.
        User.getInstance().checkUpdate(this, this);
        User.getInstance().runFlexiblePopup(this, this);

        // An intent that carries neither "offer_url" nor "app_id" does nothing here.
        processNotificationIntent(getIntent());
    }

    /**
     * A notification brings "offer_url" (with campaign_id and target_id), which runs the offer as
     * OffersFragment does, or "app_id" (with offer_name), which asks the user to use the app.
     */
    private void processNotificationIntent(Intent intent) {
        // When both extras are present, offer_url wins. A campaign action passes the offer URL and
        // a null app id; an app-usage action does the reverse.
        if (intent.hasExtra("offer_url")) {
            User.getInstance().performAction(this, this, RequestCreateAction.ActionType.Campaign.toString(),
                    intent.getStringExtra("campaign_id"), intent.getStringExtra("target_id"),
                    intent.getStringExtra("offer_url"), null);
        } else if (intent.hasExtra("app_id")) {
            // The dialog goes up before the action request is sent and stays until
            // dismissAppUsageDialog closes it on the PostPerformAction reply or error.
            CheckAppUsageDialogFragment.newInstance(intent.getStringExtra("offer_name"))
                    .show(getSupportFragmentManager(), CheckAppUsageDialogFragment.TAG);
            User.getInstance().performAction(this, this, RequestCreateAction.ActionType.App_Usage.toString(),
                    intent.getStringExtra("campaign_id"), intent.getStringExtra("target_id"),
                    null, intent.getStringExtra("app_id"));
        }
    }

    public FloatingActionButton getFloatingButton() {
        return mFAB;
    }

    /**
     * NumberUtils.createNumberWithFormat gets the money value, the pattern "####.##" and 2, and
     * String.format puts its text into the toolbar_balance_format string.
     */
    public void updateToolbarBalance() {
        ((TextView) findViewById(R.id.toolbar_balance)).setText(String.format(getString(R.string.toolbar_balance_format),
                NumberUtils.createNumberWithFormat(User.getInstance().getMoney(), "####.##", 2)));
    }

    public void showSnackbarMessage(String message) {
        // Snackbar walks up from main_content to find a parent to attach to, so the message
        // appears within the main layout.
        Snackbar.make(findViewById(R.id.main_content), message, Snackbar.LENGTH_LONG).show();
    }

    public void openSetupActivity() {
        // The result comes back to onActivityResult under SETUP_REQUEST_CODE.
        startActivityForResult(new Intent(this, SetupActivity.class), SETUP_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call lets fragments that started activities from here still get their own
        // results.
        super.onActivityResult(requestCode, resultCode, data);

        // SetupActivity finishes with 22 to 25 in "result_code" once the user is signed in, has
        // redeemed or skipped a referral code, or has reset the password.
        if (requestCode == SETUP_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // A missing extra reads as 0, which lies outside 22 to 25 and leaves the screen as it
            // is.
            int setupResult = data.getIntExtra("result_code", 0);
            if (setupResult >= 22 && setupResult <= 25) {
                // recreate builds the activity and every tab again from the changed user. For
                // example, a result of 23 reloads the screen and 26 does nothing.
                recreate();
            }
        }
    }

    /**
     * ShareFragment asks for the storage permission with 5 (referral share) and 51 (WhatsApp
     * share); once granted, the share the user asked for goes on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 5:
            case 51:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Code 5 maps to App.None, which leaves the share open to any app, and 51 maps
                    // to WhatsApp.
                    AppUtils.shareAsReferral(this, requestCode == 5 ? DeviceUtils.App.None : DeviceUtils.App.WhatsApp, false);
                }
                // For these codes the super call is skipped, and a denied permission simply does
                // nothing.
                return;
            default:
                // Any other code goes to super, so fragments that ask through the activity still
                // get their callback.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The app-usage dialog cannot be cancelled by the user, so it is dismissed once the action's
     * reply or error is in.
     */
    private void dismissAppUsageDialog(NetworkManager.RequestId requestId) {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(CheckAppUsageDialogFragment.TAG);
        // The request id check keeps other replies from closing the dialog, and a missing dialog
        // (for instance after an offer_url notification) is skipped. dismissAllowingStateLoss
        // avoids the exception a plain dismiss throws when the reply arrives after the activity
        // has saved its state.
        if (requestId == NetworkManager.RequestId.PostPerformAction && dialog != null) {
            ((DialogFragment) dialog).dismissAllowingStateLoss();
        }
    }

    /**
     * A new country changes the offers, so the offers tab reloads.
     */
    public void onPostLocationFetched(String countryCode) {
        // A null entry in the list fails the instanceof test, and isAdded skips fragments that are
        // no longer attached.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OffersFragment && fragment.isAdded()) {
                ((OffersFragment) fragment).onRefresh();
            }
        }
    }

    @Override
    public void onResponse(NetworkManager.RequestId requestId, final List<?> values) {
        // A reply that arrives while the activity is finishing is dropped, so no dialog opens on a
        // closing window.
        if (isFinishing()) return;
        // This runs before the switch, so the dialog closes even when the reply carries no offer.
        dismissAppUsageDialog(requestId);

        switch (requestId) {
            case PostPerformAction:
                // OfferActivity opens only when the first element is an Offer; an empty, null or
                // other reply does nothing more.
                if (values != null && !values.isEmpty() && values.get(0) instanceof Offer) {
                    startActivity(new Intent(this, OfferActivity.class)
                            .putExtra("offer_url", ((Offer) values.get(0)).getLink()));
                }
                break;
            case PostCheckUpdate:
                // [title, message, action_link]: the update cannot be put off.
                new AlertDialog.Builder(this)
                        .setTitle((String) values.get(0))
                        .setMessage((String) values.get(1))
                        .setCancelable(false)
                        .setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // values is final so that this listener can still read the link
                                // when the button is tapped later.
                                AppUtils.openExternalLink(MainActivity.this, Uri.parse((String) values.get(2)));
                            }
                        }).show();
                break;
            // Both buttons only dismiss, since their listeners are null. values.get(5) must be a
            // non-null Boolean for the unboxing in setCancelable to work.
            case PostFlexiblePopup:
                // [action_id, title, message, btn_pos_text, btn_neg_text, cancelable]
                new AlertDialog.Builder(this)
                        .setTitle((String) values.get(1))
                        .setMessage((String) values.get(2))
                        .setPositiveButton((String) values.get(3), null)
                        .setNegativeButton((String) values.get(4), null)
                        .setCancelable((Boolean) values.get(5))
                        .show();
                break;
            default:
                // Every other id, including GetBlacklistedFraudApps, goes to the base class.
                super.onResponse(requestId, values);
                break;
        }
    }

    @Override
    public void onError(NetworkManager.RequestId requestId, String errorMsg) {
        // Unlike onResponse, errors are not passed to the superclass; here an error's only effect
        // is closing the app-usage dialog.
        dismissAppUsageDialog(requestId);
    }
}
