/*
 * Loads every withdraw method from a static JSON file and keeps only those offered in the current
 * user's country before handing them to a listener on the UI thread. createRequest builds a GET
 * with no headers or parameters. ResponseHandler decodes the "withdraw" array one element at a
 * time so it can filter each WithdrawMethod against its included and excluded country lists. The
 * country is read from the User singleton during parsing, so it must already be set when the
 * response arrives.
 */
package com.belmetor.money.make.cash.network.request.get;

import android.content.Context;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.domain.WithdrawMethod;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.INetworkRequestBuilder;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.Request;
import com.belmetor.money.make.cash.network.ResponseHandlerBase;
import com.belmetor.money.make.cash.util.SystemUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class RequestWithdrawMethods implements INetworkRequestBuilder
{
	public class Data
	{
	}
	
	/**
	 * Tagged GetWithdrawMethods, and sent without the shared headers or any parameters.
	 */
	public Request createRequest(Context context, NetworkManager.RequestId request_id, Object data)
	{
		return new Request.Builder()
			.create(createURL(context, data), NetworkManager.RequestId.GetWithdrawMethods, data)
			.setRequestType(Request.RequestMethod.String_GET)
			.build();
	}
	
	public String createURL(Context context, Object data)
	{
		String url = context.getString(R.string.api_base_url) + context.getString(R.string.storage_url) + "/json/withdraw/methods.json";
		
		return url;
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
			if (getEventListener() == null) return;
			
			try
			{
				// Collects the methods that pass the country filter, in the order they appear in
				// the JSON.
				List<WithdrawMethod> withdrawMethods = new ArrayList();
				
				JsonElement data = new Gson().fromJson(response, JsonElement.class);
				JsonArray withdrawMethodsResponse = data.getAsJsonObject().getAsJsonArray("withdraw");
				
				// Each element must be a JSON object. A single non-object element throws, and the
				// whole response fails instead of being skipped.
				for (JsonElement element : withdrawMethodsResponse)
				{
					// Reset for each element, so a skip decision never carries over to the next
					// method.
					boolean is_skipped_method = false;
					WithdrawMethod withdraw_method = new Gson().fromJson(element.getAsJsonObject(), WithdrawMethod.class);
					
					// A null or empty include list allows every country. A non-empty one skips the
					// method unless it contains the user's code.
					if (withdraw_method.getIncludedCountries() != null && !withdraw_method.getIncludedCountries().isEmpty())
						if (!withdraw_method.getIncludedCountries().contains(User.getInstance().getCountryCode()))
							is_skipped_method = true;
					
					// The exclude check runs even after an include skip, and a country on both
					// lists is skipped. For example, with included [US, CA], excluded [CA] and
					// user CA, the include check passes, the exclude check matches, and the method
					// is dropped. A user in DE is dropped by the include check.
					if (withdraw_method.getExcludedCountries() != null && !withdraw_method.getExcludedCountries().isEmpty())
						if (withdraw_method.getExcludedCountries().contains(User.getInstance().getCountryCode()))
							is_skipped_method = true;
					
					if (!is_skipped_method)
						withdrawMethods.add(withdraw_method);
				}
				
				// The filtered list is delivered on the UI thread. An empty list is still
				// delivered if every method was skipped.
				SystemUtils.getInstance().runOnUIThread(new Runnable()
				{
					@Override
					public void run()
					{
						getEventListener().onResponse(getRequest().getRequestId(), withdrawMethods);
					}
				});
			}
			catch (RuntimeException ex)
			{
				// Runtime failures, such as a missing "withdraw" key or a bad element, are
				// reported and then routed to onRequestFailed.
				FirebaseCrash.report(ex);
				
				onRequestFailed(getRequest().getRequestId(), ex);
			}
		}
	}
}
