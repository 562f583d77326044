/*
 * Sends HTTP GET or POST requests, either on the calling thread or as AsyncTasks, and hands each
 * result (request id, body bytes, status code) to the native onHttpRequestExecute callback.
 * sendHttpRequest wraps its arguments in RequestParams, runRequestTask executes the request with
 * the client from ACountry, and readEntity fills an HttpRequestResponse. Asynchronous tasks stay
 * in mTasksRunning from launch until onPostExecute delivers their result and removes them.
 * isHostAvailable separately reports whether the active network is Wi-Fi, mobile or absent.
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class NetDownloader
{
	/**
	 * Values returned by isHostAvailable; 0 also covers a connected network of any type other than
	 * Wi-Fi or mobile.
	 */
	public static int NET_INTERFACE_NONE = 0;
	public static int NET_INTERFACE_WIFI = 1;
	public static int NET_INTERFACE_WWAN = 2;

	// reentrant lock
	private final ReentrantLock lock = new ReentrantLock();

	private ACountry mActivity = null;

	/**
	 * sendHttpRequest adds to this list on the caller's thread, and onPostExecute removes from it,
	 * so its size is the number of pending asynchronous requests.
	 */
	public List<AsyncTask<RequestParams, Long, HttpRequestResponse>> mTasksRunning = new ArrayList<AsyncTask<RequestParams, Long, HttpRequestResponse>>();

	/**
	 * Bundles one request's arguments so they pass through AsyncTask.execute as a single
	 * parameter.
	 */
	private class RequestParams
	{
		public RequestParams(long _id, String _url, String _metod, byte[] _requestParamBin, String _contentType, long _timeOutInSec)
		{
			id = _id;
			url = _url;
			metod = _metod;
			requestParamBin = _requestParamBin;
			contentType = _contentType;
			timeOutInSec = _timeOutInSec;
		}
		public long id;
		public String url;
		public String metod;
		public byte[] requestParamBin;
		/**
		 * An empty string makes the body get logged as text and POSTed as
		 * application/x-www-form-urlencoded.
		 */
		public String contentType;
		/**
		 * Zero keeps the client's current timeouts; any other value sets both the connect and the
		 * read timeout.
		 */
		public long timeOutInSec;
	}

	// Runs an http request in the background.
	private class HttpRequestTask extends AsyncTask<RequestParams, Long, HttpRequestResponse> {

		@Override
		protected HttpRequestResponse doInBackground(RequestParams... bmp) {

			// sendHttpRequest always passes exactly one RequestParams.
			return (runRequestTask(bmp[0]));
		}

		// Passes the result to native code and removes this task from the tasks list
		@Override
		protected void onPostExecute(HttpRequestResponse result) {
			// onPostExecute runs on the UI thread, so the native callback for asynchronous
			// requests is made from there.
			Logger.info("[java http] complete request [" + result.id + "]");
			onRequestExecute(result);

			// AsyncTask.execute returns the task itself, so the entry stored by sendHttpRequest is
			// this object and indexOf finds it.
			int n = mTasksRunning.indexOf(this);
			if (n >= 0)
				mTasksRunning.remove(n);
			else
				Logger.info("[java http] unable to remove request [" + result.id + "]");

		}
	}

	/**
	 * The id is the request id as a decimal string. The buffer stays null when no body was read,
	 * and status_code stays 0 when execution failed or reading failed before the status was taken.
	 */
	private static class HttpRequestResponse {
		String id;
		byte[] buffer;
		int status_code;
	}

	public NetDownloader(ACountry context)
	{
		mActivity = context;
	}

	public static String convertByteArrayToString(byte[] byteArray) {
		return new String(byteArray);
	}

	public static byte[] convertStringToByteArray(String stringToConvert) {
		return stringToConvert.getBytes();
	}

	/**
	 * Returns false only when either argument is null; read errors are logged, and true is still
	 * returned with whatever fields were already set.
	 */
	private synchronized boolean readEntity(HttpResponse http_response, HttpRequestResponse response) {
		if (http_response == null ) {
			Logger.info("[java http] http_response is NULL!!! [" + response.id + "]");
			return false;
		}

		if (response == null) {
			Logger.info("[java http] response is NULL");
			return false;
		}

		lock.lock();

		try
		{
			HttpEntity entity = http_response.getEntity();
			Logger.info("[java http] start read socket [" + response.id + "]");
			int len = 0;
			if (entity != null)
			{
				Logger.info("[java http] start read socket 2 [" + response.id + "]");
				// Loads the entire body into memory; the length is used only for the log line.
				response.buffer = EntityUtils.toByteArray(entity);
				Logger.info("[java http] start read socket 3 [" + response.id + "]");
				if (response.buffer != null)
					len = response.buffer.length;
				Logger.info("[java http] start read socket 4 [" + response.id + "]");
				entity.consumeContent();
			}

			// Read even when there is no entity, so a bodiless response such as 204 yields a null
			// buffer and its real status. If toByteArray throws, this line is skipped and
			// status_code stays 0.
			response.status_code = http_response.getStatusLine().getStatusCode();
			Logger.info("[java http] read " + len + " bytes [" + response.id + "]");

		}
		catch (IOException e) {
			Logger.error("[java http] io read exception: " + e.toString() + " [" + response.id + "]");
		}
		catch (Exception e)
		{
			Logger.error("[java http] read exception: " + e.toString() + " [" + response.id + "]");
		}

		lock.unlock();
		return true;
	}

	public HttpRequestResponse runRequestTask(RequestParams req)
	{
		HttpRequestResponse response = new HttpRequestResponse();
		response.id = Long.toString(req.id);
		response.buffer = null;
		response.status_code = 0;

		String url = req.url;
		String metod = req.metod;
		byte[] requestParamBin = req.requestParamBin;

		// A non-empty content type marks the body as binary, so it is not turned into text for the
		// log.
		if (req.contentType.length() != 0)
			Logger.info("[java http] metod: '" + metod + " ' url: '" + url + "' params: binary" + " [" + response.id + "]");
		else
			Logger.info("[java http] metod: '" + metod + " ' url: '" + url + "' params: '" + convertByteArrayToString(req.requestParamBin) + "'" + " [" + response.id + "]");

		HttpClient httpClient = ACountry.getDefaultHttpClient();

		HttpContext localContext = new BasicHttpContext();
		HttpResponse http_response = null;

		// Example: 15 seconds becomes 15000 ms for both the connection and the socket read
		// timeout.
		if(req.timeOutInSec != 0) {
			HttpParams httpParameters = httpClient.getParams();
			// Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(httpParameters, (int)(req.timeOutInSec * 1000));
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, (int)(req.timeOutInSec * 1000));
		}
		try {
			// Any other method string, such as "PUT", reaches the throw below and is reported like
			// a network failure.
			if (metod.equalsIgnoreCase("get")) {
				HttpGet httpGet = new HttpGet(url);
				http_response = httpClient.execute(httpGet, localContext);
			}
			else if (metod.equalsIgnoreCase("post")) {
				HttpPost httpPost = new HttpPost(url);
				ByteArrayEntity entity = new ByteArrayEntity(requestParamBin);
				if (req.contentType.length() != 0)
					entity.setContentType(req.contentType);
				else
					entity.setContentType("application/x-www-form-urlencoded");
				httpPost.setEntity(entity);
				http_response = httpClient.execute(httpPost, localContext);

			}
			else {
				throw new RuntimeException("Unsupported http metod");
			}
		}
		catch (Exception e) {
			// Covers connection errors, timeouts and the unsupported method; the caller gets
			// status 0 and a null buffer.
			Logger.error("[java http] execute fail: " + e.toString()+ " [" + response.id + "]");
			response.status_code = 0;
			return response;
		}
		readEntity(http_response, response);

		Logger.info("[java http] response code: " + response.status_code + " [" + response.id + "]");
		return response;
	}

	/**
	 * With async true, this returns at once and the result arrives later through onPostExecute.
	 * Otherwise it blocks the calling thread and calls the native callback before returning.
	 * Exceptions are logged, not rethrown.
	 */
	public void sendHttpRequest(long id, String uri, String metod, byte[] requestParams, boolean async, String contentType, long timeOutInSec)
	{
		try
		{
			if (async) {
				mTasksRunning.add(new HttpRequestTask().execute(new RequestParams(id, uri, metod, requestParams, contentType, timeOutInSec)));
			}
			else
			{
				HttpRequestResponse response = runRequestTask(new RequestParams(id, uri, metod, requestParams, contentType, timeOutInSec));
				Logger.info("[java http] complete request [" + response.id + "]");
				onHttpRequestExecute(Long.parseLong(response.id), response.buffer, response.status_code);
				// Drops the body reference once the native side has received it.
				response.buffer = null;
			}
		}
		catch (Exception ex) {
			Logger.info("[NetDownloader] sendHttpRequest exception: " + ex.toString());
		}
	}

	public int isHostAvailable(String host)
	{
		int type = NET_INTERFACE_NONE;

		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null)
			{
				Logger.error("[java http] isHostAvailable fail: no manager");
				return NET_INTERFACE_NONE;
			}

	        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
	        if (activeNetwork == null)
			{
	        	Logger.error("[java http] isHostAvailable fail: no active network");
	        	return NET_INTERFACE_NONE;
	        }
	        
	        // An active network that is still connecting counts as no network.
	        if (!activeNetwork.isConnected())
			{
				Logger.info("[java http] network is not connected");
	        	return NET_INTERFACE_NONE;
			}

	        
	        int type1 = activeNetwork.getType();
	        if (type1 == ConnectivityManager.TYPE_WIFI) {
	        	type = NET_INTERFACE_WIFI;
				Logger.info("[java http] detect wifi network");
			}
	        else if (type1 == ConnectivityManager.TYPE_MOBILE) {
	        	type = NET_INTERFACE_WWAN;
				Logger.info("[java http] detect wwan network");
			}
	        else {
	        	type = NET_INTERFACE_NONE;
				Logger.info("[java http] detect no network");
			}
		}
		catch (Exception e)
		{
			// On an exception, the value set so far is returned, which is NET_INTERFACE_NONE
			// unless the type was already mapped.
			Logger.info("[NetDownloader] isHostAvailable excveption: " + e.toString());
		}

		return type;
	}

	/**
	 * Converts the string id back to a long for the native callback, then clears the buffer
	 * reference.
	 */
	public void onRequestExecute(HttpRequestResponse response)
	{
		onHttpRequestExecute(Long.parseLong(response.id), response.buffer, response.status_code);
		response.buffer = null;
	}

	public int getActiveRequestsCount() {
		return mTasksRunning.size();
	}

	public void releaseTasks() {
	}

	/**
	 * Implemented in native code; both callers ignore its return value.
	 */
	public native int onHttpRequestExecute(long id, byte[] responseBytes, int status);
}
