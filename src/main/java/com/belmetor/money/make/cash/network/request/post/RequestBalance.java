/*
 * Posts the user's access and refresh tokens to the balance endpoint and copies the returned
 * account state into the User singleton. ResponseHandler requires a "data" object and treats it as
 * failure when it is absent. It signs the user out if the account is flagged as blocked, then
 * updates only the fields present in the response. On the UI thread it may show the contact-us
 * popup, and then notifies the listener with an empty list, so callers must read results from User
 * rather than from the payload.
 */
package com.belmetor.money.make.cash.network.request.post;

import android.content.Context;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.INetworkRequestBuilder;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.Request;
import com.belmetor.money.make.cash.network.ResponseHandlerBase;
import com.belmetor.money.make.cash.util.DialogUtils;
import com.belmetor.money.make.cash.util.SystemUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RequestBalance implements INetworkRequestBuilder
{
	/**
	 * Token pair sent as POST parameters.
	 */
	public class Data
	{
		private String _accessToken;
		private String _refreshToken;
		
		public Data(String accessToken, String refreshToken)
		{
			_accessToken = accessToken;
			_refreshToken = refreshToken;
		}
		
		public String getRefreshToken()
		{
			return _refreshToken;
		}
		
		public String getAccessToken()
		{
			return _accessToken;
		}
	}
	
	/**
	 * data must be a Data. A null data reaches getParams and throws NullPointerException on the
	 * first getter call.
	 */
	public Request createRequest(Context context, NetworkManager.RequestId request_id, Object data)
	{
		return new Request.Builder()
			.create(createURL(context, data), NetworkManager.RequestId.PostBalance, data)
			.setParams(getParams((Data) data))
			.setHeaders(NetworkManager.getHeaders(context))
			.setRequestType(Request.RequestMethod.String_POST)
			.build();
	}
	
	public String createURL(Context context, Object data)
	{
		String url = context.getString(R.string.api_base_url) + context.getString(R.string.api_balance);
		return url;
	}
	
	/**
	 * Sends exactly two keys, "access_token" and "refresh_token", taken from Data.
	 */
	public HashMap<String, String> getParams(Data data)
	{
		HashMap<String, String> input_params = new HashMap<>();
		input_params.put("access_token", data.getAccessToken());
		input_params.put("refresh_token", data.getRefreshToken());
		
		return input_params;
	}
	
	public class ResponseHandler extends ResponseHandlerBase
	{
		public ResponseHandler(Context context, Request request, IDataResponseEventListener event_listener)
		{
			super(context, request, event_listener);
		}
		
		@Override
		public void onRequestSuccess(String response)
		{
			
			// Without a listener the response is dropped, and User is not updated either.
			if (getEventListener() == null) return;
			
			try
			{
				// Stays empty. The listener receives it only as a signal that User has been
				// refreshed.
				final List<String> messages = new ArrayList<>();
				
				JsonObject jsonResponse = new Gson().fromJson(response, JsonElement.class).getAsJsonObject();
				// A body without "data" fails with a generic Exception. It is not sent to crash
				// reporting, and the listener's onResponse is not called.
				if (! jsonResponse.has("data"))
				{
					onRequestFailed(getRequest().getRequestId(), new Exception("Error Occured!"));
					return;
				}
				
				JsonObject userDataResponse = jsonResponse.getAsJsonObject("data");
				
				// Sign-out does not end processing. The remaining fields are still written to
				// User, and the listener is still notified.
				if (userDataResponse.has("is_blocked") && userDataResponse.get("is_blocked").getAsBoolean())
				{
					User.getInstance().signOut(getWeakContext(), true, null);
				}
				
				// Each field is optional, and an absent key leaves the existing User value as it
				// was. A value of the wrong JSON type throws a RuntimeException, caught below,
				// which can leave User partly updated.
				if (userDataResponse.has("current_unused_offers"))
					User.getInstance().setCurrentCompletedOffers(userDataResponse.get("current_unused_offers").getAsInt());
				
				if (userDataResponse.has("referrals"))
					User.getInstance().setReferrals(userDataResponse.get("referrals").getAsInt());
				
				if (userDataResponse.has("total"))
					User.getInstance().setMoney(userDataResponse.get("total").getAsDouble());
				
				// The value is inverted: "has_pending_withdraw" true stores false for being able
				// to withdraw.
				if (userDataResponse.has("has_pending_withdraw"))
					User.getInstance().setIsAbleToWithdraw(!userDataResponse.get("has_pending_withdraw").getAsBoolean());
				
				if (userDataResponse.has("has_problem_with_withdraw"))
					User.getInstance().setIsShouldContactSupport(userDataResponse.get("has_problem_with_withdraw").getAsBoolean());
				
				SystemUtils.getInstance().runOnUIThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Shows the popup when support is needed, unless the contact-us dialog is
						// already the last active dialog. This reduces to no dialog active, or the
						// last dialog type is something else. So an open contact-us popup is never
						// stacked a second time, while another open dialog does not block it.
						if (User.getInstance().shouldContactSupport() && (!DialogUtils.isAnyDialogActive() || (DialogUtils.isAnyDialogActive() && DialogUtils.getLastDialogType() != DialogUtils.Type.CONTACT_US_DIALOG)))
						{
							DialogUtils.getInstance().showContactUsPopup(getWeakContext());
						}
						
						getEventListener().onResponse(getRequest().getRequestId(), messages);
					}
				});
			}
			catch (RuntimeException ex)
			{
				// Reports the exception, then marks the request failed.
				FirebaseCrash.report(ex);
				onRequestFailed(getRequest().getRequestId(), ex);
			}
		}
	}
}
