/*
 * Sends the app version to the check-update endpoint as a POST with the shared headers, and
 * reports a forced update to a listener. ResponseHandler requires a "data" object and fails the
 * request when it is absent. The listener is called only when "force_update" is true, with a list
 * of the title, message and action link that are present. When no update is forced, neither the
 * listener nor the failure path is invoked.
 */
package com.belmetor.money.make.cash.network.request.post;

import android.content.Context;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.network.INetworkRequestBuilder;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.Request;
import com.belmetor.money.make.cash.network.ResponseHandlerBase;
import com.belmetor.money.make.cash.util.SystemUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RequestCheckUpdate implements INetworkRequestBuilder
{
	/**
	 * data must be a Data, since getParams dereferences it. Null throws NullPointerException.
	 */
	public Request createRequest(Context context, NetworkManager.RequestId request_id, Object data)
	{
		return new Request.Builder()
			.create(createURL(context, data), NetworkManager.RequestId.PostCheckUpdate, data)
			.setParams(getParams((Data) data))
			.setHeaders(NetworkManager.getHeaders(context))
			.setRequestType(Request.RequestMethod.String_POST)
			.build();
	}
	
	public String createURL(Context context, Object data)
	{
		String url = context.getString(R.string.api_base_url) + context.getString(R.string.api_check_update);
		return url;
	}
	
	/**
	 * Sends a single "app_version" parameter.
	 */
	private HashMap<String, String> getParams(Data data)
	{
		HashMap<String, String> input_params = new HashMap<>();
		input_params.put("app_version", data.getAppVersion());
		
		return input_params;
	}
	
	/**
	 * Holds the version string sent as "app_version".
	 */
	public class Data
	{
		private String _appVersion;
		
		public Data(String appVersion)
		{
			_appVersion = appVersion;
		}
		
		public String getAppVersion()
		{
			return _appVersion;
		}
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
			// Without a listener the response is not examined.
			if (getEventListener() == null) return;
			
			try
			{
				// Filled only when an update is forced, in the fixed order title, message,
				// action_link.
				final List<String> messages = new ArrayList<>();
				
				JsonObject jsonResponse = new Gson().fromJson(response, JsonElement.class).getAsJsonObject();
				// A missing "data" key fails with a generic Exception without crash reporting.
				if (! jsonResponse.has("data"))
				{
					onRequestFailed(getRequest().getRequestId(), new Exception("Error Occured!"));
					return;
				}
				
				JsonObject updateDataResponse = jsonResponse.getAsJsonObject("data");
				// A missing or false "force_update" ends processing silently, and the listener
				// hears nothing.
				if (updateDataResponse.has("force_update") && updateDataResponse.get("force_update").getAsBoolean())
				{
					// Each entry is optional, so positions shift when one is absent. With only
					// "title" and "action_link" present, index 1 holds the link, and readers must
					// not assume fixed indexes.
					if (updateDataResponse.has("title"))
						messages.add(updateDataResponse.get("title").getAsString());
					
					if (updateDataResponse.has("message"))
						messages.add(updateDataResponse.get("message").getAsString());
					
					if (updateDataResponse.has("action_link"))
						messages.add(updateDataResponse.get("action_link").getAsString());
					
					// The listener is called on the UI thread with the collected strings, possibly
					// an empty list when none of the three keys is present.
					SystemUtils.getInstance().runOnUIThread(new Runnable()
					{
						@Override
						public void run()
						{
							getEventListener().onResponse(getRequest().getRequestId(), messages);
						}
					});
				}
			}
			catch (RuntimeException ex)
			{
				// A non-object body or values of the wrong type are reported and then routed to
				// onRequestFailed.
				FirebaseCrash.report(ex);
				onRequestFailed(getRequest().getRequestId(), ex);
			}
		}
	}
}
