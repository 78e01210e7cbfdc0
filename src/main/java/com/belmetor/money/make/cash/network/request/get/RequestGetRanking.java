/*
 * Fetches the ranked top-player list as a static JSON file from backend storage with a GET request
 * and hands the parsed list to a listener on the UI thread. createRequest builds the request from
 * createURL and the shared NetworkManager headers, and ResponseHandler turns the response body
 * into TopPlayer objects. The empty Data class is a placeholder, since nothing about the request
 * varies.
 */
package com.belmetor.money.make.cash.network.request.get;

import android.content.Context;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.domain.TopPlayer;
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
import java.util.List;

public class RequestGetRanking implements INetworkRequestBuilder
{
	public class Data
	{
	}
	
	/**
	 * The request id attached is always GetRanking, whatever request_id holds, so the handler's
	 * getRequest().getRequestId() reports GetRanking.
	 */
	public Request createRequest(Context context, NetworkManager.RequestId request_id, Object data)
	{
		return new Request.Builder()
			.create(createURL(context, data), NetworkManager.RequestId.GetRanking, data)
			.setHeaders(NetworkManager.getHeaders(context))
			.setRequestType(Request.RequestMethod.String_GET)
			.build();
	}
	
	public String createURL(Context context, Object data)
	{
		// Joins the base URL, the storage path and a fixed file path. The data argument is not
		// read.
		String url = context.getString(R.string.backend_base_url) + context.getString(R.string.storage_url) + "/json/ranking/top_players.json";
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
			// Without a listener the body is not parsed at all and nothing is reported.
			if (getEventListener() == null) return;
			
			try
			{
				JsonElement data = new Gson().fromJson(response, JsonElement.class);
				// The body must be a JSON object. Any other top-level value makes getAsJsonObject
				// throw IllegalStateException, which the RuntimeException catch below handles.
				JsonArray rankingResponse = data.getAsJsonObject().getAsJsonArray("ranking");
				
				// An anonymous TypeToken subclass keeps the generic type Collection<TopPlayer> at
				// runtime. Gson builds an ArrayList for it, which is why the result can be held as
				// a List.
				Type listType = new TypeToken<Collection<TopPlayer>>()
				{}.getType();
				
				final List<TopPlayer> topPlayers = new Gson().fromJson(rankingResponse, listType);
				// Parsing runs on the caller's thread; only delivery to the listener is posted to
				// the UI thread.
				SystemUtils.getInstance().runOnUIThread(new Runnable()
				{
					@Override
					public void run()
					{
						getEventListener().onResponse(getRequest().getRequestId(), topPlayers);
					}
				});
			}
			catch (RuntimeException ex)
			{
				// Runtime failures, JsonSyntaxException included, are sent to crash reporting and
				// then to the base class's failure path with the same request id.
				FirebaseCrash.report(ex);
				onRequestFailed(getRequest().getRequestId(), ex);
			}
		}
	}
}
