/*
 * Supplies shared behaviour for fragments. Pull-to-refresh sends an unsynced user to setup.
 * Analytics events go through the application's default tracker. Network errors and String
 * responses appear as a snackbar on whichever known host activity holds the fragment. Subclasses
 * implement sendPage, and ActionsFragment calls the other methods through super before its own
 * handling.
 */
package com.belmetor.money.make.cash.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.activity.ExternalActivity;
import com.belmetor.money.make.cash.activity.MainActivity;
import com.belmetor.money.make.cash.analytic.IAnalyticsTracker;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.google.android.gms.analytics.HitBuilders;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IDataResponseEventListener, IAnalyticsTracker {

    @Override
    public abstract void sendPage();

    @Override
    public void onRefresh() {
        // The redirect happens only when the host is MainActivity; a synced user or another host
        // leaves refresh handling to the subclass.
        if( !User.getInstance().isSynced() && getActivity() instanceof MainActivity ) {
            ((MainActivity) getActivity()).openSetupActivity();
        }
    }

    @Override
    public void sendEvent(String category, String action, String label) {
        // Get tracker.
        ((ApplicationState)getActivity().getApplication()).getDefaultTracker()
                .send(new HitBuilders.EventBuilder()
                        .setCategory(category == null ? "Action" : category)
                        .setAction(action)
                        .build());
    }

    @Override
    public void onError(NetworkManager.RequestId requestId, String errorMsg) {
        // Only the fragment the user can see shows messages, so hidden pages stay silent; a null
        // or empty message shows nothing.
        if( getUserVisibleHint() && errorMsg != null && !StringUtils.isEmpty(errorMsg) ) {
            if( getActivity() instanceof MainActivity )
                ((MainActivity)getActivity()).showSnackbarMessage(errorMsg);
            else if( getActivity() instanceof ExternalActivity )
                ((ExternalActivity)getActivity()).showSnackbarMessage(errorMsg);
        }
    }

    /**
     * onResponse is to show that activity happen.
     * Will show snackbar message.
     * @param requestId
     * @param values
     */
    @Override
    public void onResponse(NetworkManager.RequestId requestId, List<?> values) {
        // Only a first value that is a String is shown, so a list of Action items produces no
        // snackbar; hosts other than MainActivity or ExternalActivity show nothing.
        if( getUserVisibleHint() && values != null && !values.isEmpty() && values.get(0) instanceof String ) {
            if( getActivity() instanceof MainActivity )
                ((MainActivity) getActivity()).showSnackbarMessage(values.get(0).toString());
            else if( getActivity() instanceof ExternalActivity )
                ((ExternalActivity) getActivity()).showSnackbarMessage(values.get(0).toString());
        }
    }
}
