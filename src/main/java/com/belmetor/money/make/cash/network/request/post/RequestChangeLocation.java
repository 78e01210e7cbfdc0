/*
 * Sends the user's tokens, device id and country code to the change-location endpoint as a POST
 * with the shared headers. ResponseHandler does not read the response body. Any response reaching
 * onRequestSuccess is treated as success and reported to the listener on the UI thread with a null
 * payload.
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
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

public class RequestChangeLocation implements INetworkRequestBuilder
{
	/**
	 * Request input. Each field maps to one POST parameter in getParams.
	 */
	public class Data
	{
		private String _accessToken;
		private String _refreshToken;
		private String _deviceId;
		private String _countryCode;
		
		public Data(String accessToken, String refreshToken, String deviceId, String countryCode)
		{
			_accessToken = accessToken;
			_refreshToken = refreshToken;
			_deviceId = deviceId;
			_countryCode = countryCode;
		}
		
		public String getRefreshToken()
		{
			return _refreshToken;
		}
		
		public String getAccessToken()
		{
			return _accessToken;
		}
		
		public String getDeviceId() { return _deviceId; }
		
		public String getCountryCode() { return _countryCode; }
	}
	
	/**
	 * The request is always tagged PostChangeLocation, and data must be a Data for the cast and
	 * for getParams.
	 */
	public Request createRequest(Context context, NetworkManager.RequestId request_id, Object data)
	{
		return new Request.Builder()
			.create(createURL(context, data), NetworkManager.RequestId.PostChangeLocation, data)
			.setParams(getParams((Data) data))
			.setHeaders(NetworkManager.getHeaders(context))
			.setRequestType(Request.RequestMethod.String_POST)
			.build();
	}
	
	public String createURL(Context context, Object data)
	{
		String url = context.getString(R.string.api_base_url) + context.getString(R.string.api_change_location);
		return url;
	}
	
	/**
	 * Builds four keys: "access_token", "refresh_token", "device_id" and "country_code". HashMap
	 * accepts null values, so a missing field is passed on to the request as null.
	 */
	public HashMap<String, String> getParams(Data data)
	{
		HashMap<String, String> input_params = new HashMap<>();
		input_params.put("access_token", data.getAccessToken());
		input_params.put("refresh_token", data.getRefreshToken());
		input_params.put("device_id", data.getDeviceId());
		input_params.put("country_code", data.getCountryCode());
		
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
			
			// Without a listener nothing happens.
			if (getEventListener() == null) return;
			
			try
			{
				// The body is ignored, so success means only that this callback ran. The listener
				// receives null and must not dereference the payload.
				SystemUtils.getInstance().runOnUIThread(new Runnable()
				{
					@Override
					public void run()
					{
						getEventListener().onResponse(getRequest().getRequestId(), null);
					}
				});
			}
			catch (RuntimeException ex)
			{
				// Covers a RuntimeException thrown while posting to the UI thread.
				FirebaseCrash.report(ex);
				onRequestFailed(getRequest().getRequestId(), ex);
			}
		}
	}
}
