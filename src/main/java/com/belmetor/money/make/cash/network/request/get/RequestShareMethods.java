/*
 * Requests the list of share methods as a static JSON file and delivers the parsed Share objects
 * to a listener on the UI thread. createRequest combines createURL, an empty parameter map from
 * getParams and the shared NetworkManager headers into a GET request. ResponseHandler reads the
 * "share" array from the top-level object. Runtime failures are reported to crash reporting and
 * then to the base failure handler.
 */
package com.belmetor.money.make.cash.network.request.get;

import android.content.Context;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.domain.Share;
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
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class RequestShareMethods implements INetworkRequestBuilder
{
	public class Data
	{
	}
	
	/**
	 * A null data passes the Data cast unchanged, and getParams never reads its argument, so null
	 * is accepted. A non-null object of another type throws ClassCastException.
	 */
	public Request createRequest(Context context, NetworkManager.RequestId request_id, Object data)
	{
		return new Request.Builder()
			.create(createURL(context, data), NetworkManager.RequestId.GetShareMethods, data)
			.setParams(getParams(((Data) data)))
			.setHeaders(NetworkManager.getHeaders(context))
			.setRequestType(Request.RequestMethod.String_GET)
			.build();
	}
	
	public String createURL(Context context, Object data)
	{
		// Uses the api base URL, unlike the ranking file, which uses the backend base URL, with
		// the storage path and a fixed file path.
		String url = context.getString(R.string.api_base_url) + context.getString(R.string.storage_url) + "/json/share/methods.json";
		return url;
	}
	
	/**
	 * Always returns a new, empty map.
	 */
	public HashMap<String, String> getParams(Data data)
	{
		HashMap<String, String> input_params = new HashMap<>();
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
			// Without a listener the response is ignored.
			if (getEventListener() == null) return;
			
			try
			{
				JsonElement data = new Gson().fromJson(response, JsonElement.class);
				// Expects an object whose "share" key holds an array. Any other top-level value
				// throws IllegalStateException, which the catch below handles.
				JsonArray userShareResponse = data.getAsJsonObject().getAsJsonArray("share");
				
				// The TypeToken keeps the element type Share at runtime. Gson builds an ArrayList
				// for the Collection type, so it fits the List variable.
				Type listType = new TypeToken<Collection<Share>>()
				{}.getType();
				
				final List<Share> shares = new Gson().fromJson(userShareResponse, listType);
				// Listener delivery is posted to the UI thread. The listener is fetched again
				// inside run.
				SystemUtils.getInstance().runOnUIThread(new Runnable()
				{
					@Override
					public void run()
					{
						getEventListener().onResponse(getRequest().getRequestId(), shares);
					}
				});
			}
			catch (RuntimeException ex)
			{
				// Parse and type errors are reported before the request is marked failed.
				FirebaseCrash.report(ex);
				
				onRequestFailed(getRequest().getRequestId(), ex);
			}
		}
	}
}
