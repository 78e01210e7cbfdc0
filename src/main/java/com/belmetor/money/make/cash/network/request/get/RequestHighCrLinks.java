/*
 * Downloads a list of link URLs from a static JSON file chosen by platform and the current user's
 * country, and hands the URLs to a listener on the UI thread. Data carries a platform and a
 * country. createURL reads only the platform from it and takes the country from the User
 * singleton. ResponseHandler expects a top-level JSON array of CrLink objects and keeps only each
 * object's URL string. Parse and runtime failures go to crash reporting and then to the base
 * failure handler.
 */
package com.belmetor.money.make.cash.network.request.get;

import android.content.Context;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.domain.CrLink;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.INetworkRequestBuilder;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.Request;
import com.belmetor.money.make.cash.network.ResponseHandlerBase;
import com.belmetor.money.make.cash.util.DeviceUtils;
import com.belmetor.money.make.cash.util.SystemUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class RequestHighCrLinks implements INetworkRequestBuilder
{
	/**
	 * Request input. The platform becomes part of the file name, and the country is read only by
	 * getParams.
	 */
	public class Data
	{
		private String _platform;
		private String _country;
		
		public Data(String platform, String country)
		{
			_platform = platform;
			_country = country;
		}
		
		public String getPlatform() { return _platform; }
		
		public String getCountry() { return _country; }
	}
	
	/**
	 * Sends a plain GET tagged GetHighCrLinks, with no headers or parameters attached.
	 */
	public Request createRequest(Context context, NetworkManager.RequestId request_id, Object data)
	{
		return new Request.Builder()
			.create(createURL(context, data), NetworkManager.RequestId.GetHighCrLinks, data)
			.setRequestType(Request.RequestMethod.String_GET)
			.build();
	}
	
	/**
	 * Builds a one-entry map keyed "country_code" from Data's country. A non-Data argument throws
	 * ClassCastException at the cast.
	 */
	private HashMap<String, String> getParams(Object data)
	{
		HashMap input_params = new HashMap<String, String>();
		input_params.put("country_code", ((Data)data).getCountry());
		return input_params;
	}
	
	public String createURL(Context context, Object data)
	{
		if (DeviceUtils.isTablet())
		{
		}
		
		// For example, a platform "android" and a user country code "US" give the file name
		// "android_US.json", appended after the base, storage and api_cr strings.
		String link = context.getString(R.string.backend_base_url) + context.getString(R.string.storage_url) + context.getString(R.string.api_cr) + ((Data)data).getPlatform() + "_" + User.getInstance().getCountryCode() + ".json";
		return link;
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
			// Without a listener nothing is parsed or reported.
			if (getEventListener() == null) return;
			
			try
			{
				JsonElement data = new Gson().fromJson(response, JsonElement.class);
				// The body must be a top-level JSON array. An object makes getAsJsonArray throw
				// IllegalStateException, which the generic Exception catch handles.
				JsonArray linksResponse = data.getAsJsonArray();
				
				Type listType = new TypeToken<Collection<CrLink>>()
				{}.getType();
				
				List<CrLink> link_entities = new Gson().fromJson(linksResponse, listType);
				// Only the URLs reach the listener, in the same order as the JSON array.
				List<String> links = new ArrayList<String>();
				
				for (CrLink link_entity : link_entities)
					links.add(link_entity.getUrl());
				
				SystemUtils.getInstance().runOnUIThread(new Runnable()
				{
					@Override
					public void run()
					{
						// links is captured by the Runnable, so it is not reassigned after the
						// loop.
						getEventListener().onResponse(getRequest().getRequestId(), links);
					}
				});
			}
			catch (JsonSyntaxException ex)
			{
				// Malformed JSON is reported, then forwarded as a failure with this request's id.
				FirebaseCrash.report(ex);
				onRequestFailed(getRequest().getRequestId(), ex);
			}
			catch (Exception ex)
			{
				// Any other exception, such as a wrong top-level JSON type, takes the same
				// report-and-fail path.
				FirebaseCrash.report(ex);
				onRequestFailed(getRequest().getRequestId(), ex);
			}
		}
	}
	
	/**
	 * A single-value enum naming the one kind of links request.
	 */
	public enum LinksRequestType
	{
		GetLinks
	}
}
