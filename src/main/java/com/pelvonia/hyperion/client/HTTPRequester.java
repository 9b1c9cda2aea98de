/*
 * Sends HTTP requests through Apache HttpClient to one server base URL per instance and turns
 * results and errors into XMLResponse objects through the supplied creator. Network reachability
 * is tracked statically: initialize stores the context, connectivity manager and User-Agent, and
 * start registers a connectivity broadcast receiver and reads the current state. On each broadcast
 * the flag is refreshed first and then StateChangeListeners are notified. Every request in the
 * process, across all instances, runs under one static mutex.
 */
package com.pelvonia.hyperion.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.pelvonia.hyperion.activity.TwitcalMain;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HTTPRequester {
	public static class ReachabilityChangeEvent extends EventObject {
		public ReachabilityChangeEvent(Context context) {
			super(context);
		}
	}

	public static interface StateChangeListener extends EventListener {
		public void reachabilityChanged(ReachabilityChangeEvent event);
	}

	private static final String TAG = "SnapCal.HTTPRequester";

	private static Context _context;
	private static ConnectivityManager _connectivity;
	private static boolean _networkEnabled;
	/**
	 * Notified in registration order; addStateChangeListener ignores duplicates.
	 */
	private static List<StateChangeListener> _changeListeners = new ArrayList<StateChangeListener>();
	private static String _userAgent;
	/**
	 * Refreshes the flag before firing, so listeners that call networkEnabled see the new value.
	 */
	private static BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reachabilityChanged();
			fireReachabilityChanged(new ReachabilityChangeEvent(_context));
		}
	};

	/**
	 * Package-visible lock shared by all instances, so only one request executes at a time.
	 */
	static final Object httpMutex = new Object();
	private static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
			.toCharArray();

	private HttpClient _httpClient;
	private String _serverHost;
	private String _serverBase;
	private int _connectionCount;
	private XMLResponse.Creator _responseCreator;

	/**
	 * The connection is counted before waiting for the lock and uncounted in finally once execute
	 * returns or throws. Protocol and IO errors become responses through the creator instead of
	 * being thrown; other runtime exceptions propagate.
	 */
	private XMLResponse sendSynchronousRequest(HttpUriRequest httpRequest) {
		incrementConnectionCount();
		try {
			HttpResponse httpResponse;
			synchronized (httpMutex) {
				try {
					httpResponse = getClient().execute(httpRequest);
				} finally {
					decrementConnectionCount();
				}
			}
			return _responseCreator.create(httpResponse);
		} catch (ClientProtocolException e) {
			return _responseCreator.create(e);
		} catch (IOException e) {
			return _responseCreator.create(e);
		}
	}

	/**
	 * Logs rather than throws if the receiver was never registered.
	 */
	public static void stop() {
		try {
			_context.unregisterReceiver(_connectivityReceiver);
		} catch (Exception e) {
			Log.w(TAG, "fail to unregister ConnectivityReceiver", e);
		}
	}

	/**
	 * nextInt(11) yields 0 to 10, so the boundary has 30 to 40 random characters wrapped in double
	 * quotes, giving 32 to 42 characters in all.
	 */
	String generateMultipartBoundary() {
		StringBuilder random = new StringBuilder();
		random.append('"');
		Random generator = new Random();
		int length = generator.nextInt(11) + 30;
		for (int i = 0; i < length; i++) {
			int index = generator.nextInt(MULTIPART_CHARS.length);
			random.append(MULTIPART_CHARS[index]);
		}
		random.append('"');
		return random.toString();
	}

	public static void addStateChangeListener(StateChangeListener listener) {
		if (_changeListeners.contains(listener) == false) {
			_changeListeners.add(listener);
		}
	}

	/**
	 * Sends a UTF-8 form body; the Host header is set explicitly to _serverHost, which may differ
	 * from the host in _serverBase.
	 */
	XMLResponse postUrlEncodedWithPath(String path, List<NameValuePair> params) {
		HttpPost httpRequest = new HttpPost(_serverBase + path);
		httpRequest.addHeader("Host", _serverHost);
		httpRequest.addHeader("Cache-Control", "no-cache");
		httpRequest.addHeader("User-Agent", _userAgent);
		httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		httpRequest.addHeader("Accept-Language", Locale.getDefault().getLanguage());
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return sendSynchronousRequest(httpRequest);
	}

	private int decrementConnectionCount() {
		synchronized (this) {
			_connectionCount--;
			// Clamps at zero, so an extra decrement turns -1 back into 0.
			if (_connectionCount <= 0) {
				_connectionCount = 0;
			}
			return _connectionCount;
		}
	}

	XMLResponse getWithPath(String path) {
		HttpGet httpRequest = new HttpGet(_serverBase + path);
		httpRequest.addHeader("Cache-Control", "no-cache");
		httpRequest.addHeader("User-Agent", _userAgent);
		return sendSynchronousRequest(httpRequest);
	}

	private static void fireReachabilityChanged(ReachabilityChangeEvent event) {
		for (StateChangeListener listener : _changeListeners) {
			listener.reachabilityChanged(event);
		}
	}

	/**
	 * Created lazily once per instance and reused, with 10-second connect and read timeouts and
	 * browser-compatible cookies kept across requests; it is only called inside httpMutex, so
	 * creation is not raced.
	 */
	private HttpClient getClient() {
		if (_httpClient == null) {
			_httpClient = new DefaultHttpClient();
			_httpClient.getParams().setParameter("http.connection.timeout", 10 * 1000);
			_httpClient.getParams().setParameter("http.socket.timeout", 10 * 1000);
			HttpClientParams.setCookiePolicy(_httpClient.getParams(), CookiePolicy.BROWSER_COMPATIBILITY);
		}
		return (_httpClient);
	}

	public static void initialize(Context context) {
		_context = context;
		_connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		_userAgent = "Pelvonia SnapCal " + TwitcalMain.getVersion() + "/Android " + Build.VERSION.RELEASE + "/"
				+ Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * True only when an active network exists and is both available and connected; a null info
	 * means no network.
	 */
	public static void reachabilityChanged() {
		NetworkInfo info = _connectivity.getActiveNetworkInfo();
		_networkEnabled = info != null && info.isAvailable() && info.isConnected();
	}

	HTTPRequester(String serverHost, String serverBase, XMLResponse.Creator creator) {
		super();
		_serverHost = serverHost;
		_serverBase = serverBase;
		_responseCreator = creator;
	}

	/**
	 * Reads the state immediately instead of waiting for the first broadcast; initialize must have
	 * run first.
	 */
	public static void start() {
		_context.registerReceiver(_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		reachabilityChanged();
	}

	/**
	 * The Content-Type comes from the multipart entity, and unlike the form post no Host header is
	 * added.
	 */
	XMLResponse postFormDataWithPath(String path, MultipartEntity entity) {
		HttpPost request = new HttpPost(_serverBase + path);
		request.addHeader("Cache-Control", "no-cache");
		request.addHeader("User-Agent", _userAgent);
		request.setEntity(entity);
		return sendSynchronousRequest(request);
	}

	private int incrementConnectionCount() {
		synchronized (this) {
			_connectionCount++;
			return _connectionCount;
		}
	}

	public static void removeStateChangeListener(StateChangeListener listener) {
		_changeListeners.remove(listener);
	}

	public static boolean networkEnabled() {
		return _networkEnabled;
	}
}
