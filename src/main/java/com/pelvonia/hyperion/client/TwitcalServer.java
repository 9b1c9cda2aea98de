/*
 * Client for a remote calendar-sharing service. It downloads events that others shared into
 * per-inbox .ics files under the app's files directory. It queues outgoing shares as
 * timestamp-named outbox folders, each holding ICS files plus an eventinfo.plist, which
 * shareEvents uploads later. CalendarManager change callbacks fill the outbox, and an AutoUpdater
 * periodically runs a download and then a share. Server sessions are reference counted through
 * _loginCount, so network operations pair login() with logout(). The asynchronous wrappers start a
 * new thread that locks on the server instance; initialize creates the shared instance, and
 * savePreferences writes the account and sender-to-calendar map to SharedPreferences.
 */
package com.pelvonia.hyperion.client;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.ParcelFileDescriptor.AutoCloseInputStream;
import android.util.Log;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarManager.CalendarChangeEvent;
import com.pelvonia.hyperion.calendar.CalendarManager.CalendarChangeListener;
import com.pelvonia.hyperion.calendar.CalendarManager.DateChangeEvent;
import com.pelvonia.hyperion.calendar.CalendarManager.EventChangeEvent;
import com.pelvonia.hyperion.calendar.CalendarManager.EventChangeListener;
import com.pelvonia.hyperion.calendar.IcsSerializer;
import com.pelvonia.hyperion.calendar.IcsType;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.util.FileUtil;
import com.pelvonia.hyperion.util.SerializeUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Registered with the default CalendarManager in the constructor, so calendar and event edits
 * reach the callbacks below and become outbox entries.
 */
public class TwitcalServer implements CalendarChangeListener,
		EventChangeListener {

	/**
	 * Server reply. XMLResponse parses it into dict, and the accessors read nested element/field
	 * pairs such as status/content through valueForKeyPath.
	 */
	public class Response extends XMLResponse {
		static final String DictKeyForFilename = "filename";

		/**
		 * Resolution order: a server message string is mapped through _localizedMessageMap to a
		 * string resource, and unknown text is returned as-is. Without a message, the transport
		 * error's text is used, and an UnknownHostException is wrapped in the UnknownHost
		 * template. Returns null when there is neither a message nor an error.
		 */
		public String localizedErrorMessage() {
			Resources rsrc = _context.getResources();
			Object message;
			message = valueForKeyPath("message", "content");
			if (message instanceof String) {
				String key = (String) message;
				Integer res = _localizedMessageMap.get(key);
				if (res != null) {
					return rsrc.getString(res.intValue());
				} else {
					return key;
				}
			} else if (error != null) {
				if (error instanceof UnknownHostException) {
					return String.format(
							rsrc.getString(R.string.UnknownHost),
							error.getLocalizedMessage());
				} else {
					return error.getLocalizedMessage();
				}
			}
			return null;
		}

		/**
		 * Tri-state result: null when the element is missing or holds anything other than exactly
		 * "true" or "false". loginWithInfo treats any non-null value as the server having
		 * recognised the username.
		 */
		public Boolean activated() {
			Object value = valueForKeyPath("username", "activated");
			if (!(value instanceof String)) {
				return null;
			}
			if (value.equals("true")) {
				return Boolean.TRUE;
			} else if (value.equals("false")) {
				return Boolean.FALSE;
			} else {
				return null;
			}
		}

		/**
		 * One email element parses as a String and several as a List, so both shapes are
		 * normalised to a list. Returns null when there is no email element.
		 */
		public List<String> emails() {
			Object value = valueForKeyPath("email", "content");
			if (value instanceof List<?>) {
				@SuppressWarnings("unchecked")
				List<String> emails = (List<String>) value;
				return emails;
			} else if (value instanceof String) {
				List<String> emails = new ArrayList<String>();
				emails.add((String) value);
				return emails;
			}
			return null;
		}

		Response(Exception error) {
			super(error);
		}

		Response(HttpResponse response) throws IOException {
			super(response);
		}

		Response() {
		}

		/**
		 * Unlike emails(), this returns the raw elements and an empty new list when none exist,
		 * not null.
		 */
		public List<Object> emailElements() {
			Object o = dict.get("email");
			if (o instanceof List<?>) {
				return (List<Object>) o;
			} else if (o != null) {
				List<Object> newList = new ArrayList<Object>();
				newList.add(o);
				return newList;
			} else {
				List<Object> newList = new ArrayList<Object>();
				return newList;
			}
		}

		/**
		 * Returns the content of the first element, alone or inside a list, whose status is
		 * present and differs from "200". That content is the value the server rejected; null when
		 * every status is "200" or absent.
		 */
		public String invalidValue() {
			if (dict == null) {
				return null;
			}
			Iterator<String> it = dict.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				Object o = dict.get(key);
				if (o instanceof Map<?, ?>) {
					Map<String, String> map = (Map<String, String>) o;
					String status = map.get("status");
					if (status != null && !"200".equals(status)) {
						return map.get("content");
					}
				} else if (o instanceof List<?>) {
					List<Map<String, String>> list = (List<Map<String, String>>) o;
					for (Map<String, String> map : list) {
						String status = map.get("status");
						if (status != null && !"200".equals(status)) {
							return map.get("content");
						}
					}
				}
			}
			return null;
		}

		/**
		 * Returns 0 when the status is missing or not numeric. shareEvents keeps an outbox file
		 * only when this returns 500, so a 0 result leads to deletion.
		 */
		@Override
		public int statusCode() {
			Object value = valueForKeyPath("status", "content");
			if (!(value instanceof String)) {
				return 0;
			}
			try {
				return Integer.parseInt((String) value);
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/**
		 * A transport error means failure, and a reply with no parsed dictionary counts as
		 * success. Otherwise the status content must equal "200" exactly; for example, "201"
		 * fails.
		 */
		public boolean success() {
			if (error != null) {
				return false;
			}
			if (dict == null) {
				return true;
			}
			return "200".equals(valueForKeyPath("status", "content"));
		}

		/**
		 * Adds the username count to every email count. Example: username count "3" and email
		 * counts ["2","1"] give 6. login() and the login flows store the result as the badge
		 * number.
		 */
		public int eventCount() {
			int count = 0;
			if (dict != null) {
				Object value = valueForKeyPath("username", "count");
				if (value instanceof String) {
					count = Integer.parseInt((String) value);
				}
				value = valueForKeyPath("email", "count");
				if (value instanceof List<?>) {
					for (Object v : (List<Object>) value) {
						if (v instanceof String) {
							count += Integer.parseInt((String) v);
						}
					}
				} else if (value instanceof String) {
					count += Integer.parseInt((String) value);
				}
			}
			return count;
		}

		/**
		 * Same String-or-List normalisation as emails(); returns null when no uid element exists.
		 */
		public List<String> uids() {
			Object value = valueForKeyPath("uid", "content");
			if (value instanceof List<?>) {
				List<String> uids = (List<String>) value;
				return uids;
			} else if (value instanceof String) {
				List<String> uids = new ArrayList<String>();
				uids.add((String) value);
				return uids;
			}
			return null;
		}

		/**
		 * A text/calendar body is not XML, so the raw bytes go under "content". A synthetic status
		 * of "200" is added so that success() passes for the event fetch in downloadEvents, which
		 * reads the bytes through content().
		 */
		protected void parseEntity(HttpEntity entity, String contentType)
				throws IOException {
			if ("text/calendar".equals(contentType)) {
				dict.put("content", EntityUtils.toByteArray(entity));
				Map<String, String> statusMap = new HashMap<String, String>();
				statusMap.put("content", "200");
				dict.put("status", statusMap);
			} else {
				super.parseEntity(entity, contentType);
			}
		}
	}

	/**
	 * setDownloading fires willDownload when the downloading count rises from zero, and
	 * didDownload when it falls back to zero.
	 */
	static public interface DownloadListener extends EventListener {
		void willDownload(DownloadEvent event);

		void didDownload(DownloadEvent event);
	}

	static public interface ResponseListener extends EventListener {
		void requestDidEnd(ResponseEvent event);
	}

	/**
	 * eventCount is -1 when login failed, 0 when nothing was fetched, and otherwise the number of
	 * event files written.
	 */
	static public class DownloadEvent extends EventObject {
		private Response _response;
		private int _eventCount;

		DownloadEvent(TwitcalServer server, Response response, int eventCount) {
			super(server);
			_response = response;
			_eventCount = eventCount;
		}

		public Response response() {
			return _response;
		}

		public int eventCount() {
			return _eventCount;
		}
	}

	/**
	 * The optional context is set only by the five-argument asynchronousRegisterAccount; other
	 * callers get null.
	 */
	static public class ResponseEvent extends EventObject {
		private Response _response;
		private Object _context;

		ResponseEvent(TwitcalServer server, Response response) {
			this(server, response, null);
		}

		ResponseEvent(TwitcalServer server, Response response, Object context) {
			super(server);
			_response = response;
			_context = context;
		}

		public Response response() {
			return _response;
		}

		public Object context() {
			return _context;
		}
	}

	/**
	 * Set by initialize; defaultServer and savePreferences depend on initialize having run first.
	 */
	private static TwitcalServer _server;

	private static final Charset UTF8CHARSET = Charset.forName("utf-8");

	private static final String TAG = "SnapCal.Server";

	/**
	 * Maps the exact English message strings the server returns to string resource ids for
	 * localizedErrorMessage.
	 */
	private Map<String, Integer> _localizedMessageMap;

	private static final String SERVER_BASE = "https://app.eventsync.example/";

	private static final String DefaultKeyForAccount = "twitcalAccountName";

	private static final String DefaultKeyForFromToCalMap = "fromToCalMap";

	private static final String DefaultKeyForAutoUpdate = "twitcalAccountAutoUpdate";

	/**
	 * Form field names of the user record, shared by login, registration, password and inbox
	 * requests.
	 */
	private static final String DictKeyForUsername = "data[User][username]";

	private static final String DictKeyForPassword = "data[User][password]";

	private static final String DictKeyForOldPassword = "data[User][oldPasswd]";

	private static final String PATH_SETPASSWD = "tapi/setpasswd";

	private static final String PATH_LOGIN = "tapi/login";

	private static final String PATH_REGISTER = "tapi/registersnapcaluser";

	private static final String PATH_LOGOUT = "tapi/logout";

	private static final String PATH_SETINBOXES = "tapi/registersnapcalinboxes";

	private static final String PATH_LIST = "tapi/geteventlist";

	private static final String PATH_GET = "tapi/getevent";

	private static final String PATH_REMOVE = "tapi/removeevents";

	private static final String PATH_SHARE = "tapi/shareevents";

	private static final String APP_IDENTIFIER = "YOUR_APP_IDENTIFIER";

	private static final String PATH_REGISTERCELLPHONE = "tapi/registercellphone";

	private static final String PATH_PUSHEVENTNOTIFICATION = "tapi/pusheventnotification";

	private static final String PATH_REQUESTNEWPASSWORD = "tapi/requestnewpassword";

	private static final String PATH_TWITTER = "tapi/tweetevent";

	private static final String PATH_REMOVETWITTEREVENT = "tapi/removetwitterevent";

	private static final String PATH_REGISTERPRODUCT = "tapi/registerproduct";

	/**
	 * Built in the constructor with a factory that creates Response objects, which is why every
	 * reply from it can be cast to Response.
	 */
	private HTTPRequester _requester;

	private Context _context;

	private UserAccount _account;

	/**
	 * True when the stored account-name preference must be rewritten, or removed when there is no
	 * account, on the next save.
	 */
	private boolean _accountModified;

	/**
	 * Accounts replaced by a login or registration under another name, plus a brand-new account.
	 * They are held here until save() writes their pending changes and clears the list.
	 */
	private List<UserAccount> _modifiedAccounts = new ArrayList<UserAccount>();

	private SharedPreferences _preferences;

	private AutoUpdater _autoUpdater;

	private File _filesDir;

	private File _inboxPath;

	private File _outboxPath;

	/**
	 * Sender name to calendar uid. It is restored from and saved to the fromToCalMap preference as
	 * UTF-8 serialized bytes.
	 */
	private Map<String, String> _fromToCalMap;

	private boolean _fromToCalMapModified;

	private List<DownloadListener> _downloadListeners = new ArrayList<TwitcalServer.DownloadListener>();

	/**
	 * Stops asynchronousDownloadEvents from starting another download thread while one is running.
	 */
	private boolean _downloading;

	/**
	 * Nesting depth of setDownloading calls; isDownloading reports whether it is above zero.
	 */
	private int _downloadingCount;

	/**
	 * Number of successful login() calls not yet matched by logout(); the logout request is only
	 * sent when this count reaches zero.
	 */
	private int _loginCount;

	/**
	 * Event count taken from the last login reply; downloadEvents resets it to zero after
	 * fetching.
	 */
	private int _applicationIconBadgeNumber;

	/**
	 * Keys of the eventinfo.plist written into each outbox folder and read back by shareEvents.
	 */
	private static final String EventUIDsKey = "EventUIDsKey";

	private static final String AddedRecipientsKey = "AddedRecipientsKey";

	private static final String RemovedRecipientsKey = "RemovedRecipientsKey";

	private static final String IncludeTwitter = "TwitteredEventKey";

	private static final String TweetKey = "TweetKey";

	private static final String XMLResponseKey = "XMLResponseKey";

	private static final String EventInfoFileName = "eventinfo.plist";

	/**
	 * Derives the inbox and outbox folders and builds the HTTP requester. It then restores the
	 * account and the sender map from preferences, creates the folders, configures auto-update,
	 * and registers for calendar callbacks. Auto-update starts only when an account was stored.
	 */
	private TwitcalServer(Context context, SharedPreferences preferences) {
		try {
			_context = context;
			_filesDir = context.getFilesDir();
			_inboxPath = new File(_filesDir, "inbox");
			_outboxPath = new File(_filesDir, "outbox");
			// The "twitcal.server" setting points the app at another server.
			String base = System.getProperty("twitcal.server", SERVER_BASE);
			// The host passed to the requester is taken from the same base URL used for the
			// request paths.
			_requester = new HTTPRequester(Uri.parse(base).getHost(), base,
					new XMLResponse.Creator() {

						public XMLResponse create(HttpResponse response)
								throws IOException {
							return new Response(response);
						}

						public XMLResponse create(Exception error) {
							return new TwitcalServer.Response(error);
						}
					});

			_preferences = preferences;
			// With no stored username, _account stays null; most public operations then return
			// early or do nothing.
			String username = preferences.getString(DefaultKeyForAccount, null);
			if (username != null) {
				_account = new UserAccount(username, preferences);
			} else {
				_account = null;
			}
			String string = preferences
					.getString(DefaultKeyForFromToCalMap, null);
			// When the preference is absent or does not deserialize, an empty map is used instead.
			if (string != null) {
				_fromToCalMap = SerializeUtil.deserializeStringMap(string
						.getBytes("utf-8"));
			}
			if (_fromToCalMap == null) {
				_fromToCalMap = new HashMap<String, String>(10);
			}

			// Called only to create the inbox and outbox directories if they do not yet exist.
			inboxPath();
			outboxPath();
			_loginCount = 0;
			_downloadingCount = 0;
			// Each periodic update starts a download thread and then a share thread. Both lock on
			// this instance, so they run one after the other.
			_autoUpdater = new AutoUpdater() {
				@Override
				public void doUpdate() {
					TwitcalServer.this.asynchronousDownloadEvents();
					TwitcalServer.this.asynchronousShareEvents();
				}
			};
			// 0 is the default when the key is missing; save() removes the key again when the
			// interval is 0.
			_autoUpdater.setAutoUpdateInterval(preferences.getInt(
					DefaultKeyForAutoUpdate, 0));

			// Keys must match the server's message text exactly; any other message is shown
			// untranslated.
			_localizedMessageMap = new HashMap<String, Integer>();
			_localizedMessageMap.put("Invalid Email address",
					R.string.InvalidEmailaddress);
			_localizedMessageMap.put("Email address already in use",
					R.string.Emailaddressalreadyinuse);
			_localizedMessageMap.put("Invalid twitcal username or password",
					R.string.Invalidtwitcalusernameorpassword);
			_localizedMessageMap.put("Invalid Twitter username or password",
					R.string.InvalidTwitterusernameorpassword);
			_localizedMessageMap.put("Failed to process request",
					R.string.Failedtoprocessrequest);
			_localizedMessageMap.put("Account Not Activated",
					R.string.AccountNotActivated);
			_localizedMessageMap.put("Failed to tweet the event",
					R.string.Failedtotweettheevent);
			_localizedMessageMap.put("Account Not Found",
					R.string.AccountNotFound);

			// From here on, event and calendar edits reach eventChanged, calendarUpdated and
			// calendarRemoved.
			CalendarManager mgr = CalendarManager.defaultCalendarManager();
			mgr.addChangeListener(this);
			mgr.addEventChangeListener(this);

			if (_account != null) {
				_autoUpdater.activate();
			}
		} catch (UnsupportedEncodingException e) {
		}
	}

	/**
	 * Uses the stored password as the old password. The local password changes only when the
	 * server accepts the change, and the closing logout() matches the opening login(). On a failed
	 * login it returns without logout because the count was not raised.
	 */
	private Response changePasswordWithInfo(String password) {
		Response response = login();
		if (!response.success()) {
			return response;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(DictKeyForUsername, _account
				.username()));
		params.add(new BasicNameValuePair(DictKeyForOldPassword, _account
				.password()));
		params.add(new BasicNameValuePair(DictKeyForPassword, password));
		response = (Response) _requester.postUrlEncodedWithPath(PATH_SETPASSWD,
				params);
		if (response.success()) {
			_account.setPassword(password);
		}
		logout();
		return response;
	}

	/**
	 * Copies the event's contents into a list and queues a removal share for each one;
	 * asynchronousShareEvents then starts a single upload.
	 */
	private void eventRemoved(EventChangeEvent event) {
		if (event.getEventCount() > 0) {
			List<TwitcalEvent> events = new ArrayList<TwitcalEvent>(event
					.getEventCount());
			for (int idx = 0; idx < event.getEventCount(); idx++) {
				events.add(event.getEventAt(idx));
			}
			asynchronousShareEvents(events, true);
		}
	}

	/**
	 * The opening logout() ends any open session. With a count of 1 it drops to 0 and sends the
	 * logout request; with 0 it goes to -1, sends nothing and is reset to 0.
	 */
	private Response loginWithInfo(String username, String password) {
		logout();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(DictKeyForUsername, username));
		params.add(new BasicNameValuePair(DictKeyForPassword, password));
		Response response = (Response) _requester.postUrlEncodedWithPath(
				PATH_LOGIN, params);
		Boolean activated = response.activated();
		// A non-null activated flag means the server knows this username, so the account is
		// replaced even when the reply is not a success.
		if (activated != null) {
			boolean newAccount = (this._account == null);
			if (newAccount) {
				_accountModified = true;
			} else if (!_account.username().equals(username)) {
				_modifiedAccounts.add(_account);
				_accountModified = true;
			}
			// A fresh UserAccount is built from preferences under the given name, then filled with
			// the password and with the emails, activation and event count from the reply.
			_account = new UserAccount(username, _preferences);
			if (newAccount) {
				_modifiedAccounts.add(_account);
			}
			_account.setPassword(password);
			_account.setEmails(response.emails());
			_account.setActivated(activated);
			_applicationIconBadgeNumber = response.eventCount();

			if (response.success()) {
				// The count is forced to 1 so the following logout() sends the logout request at
				// once. This call only checks credentials and leaves no session open.
				_loginCount = 1;
				logout();
			}
			_autoUpdater.setUpdated();
			_autoUpdater.activate();
		}
		return response;
	}

	/**
	 * Inbox emails are sent as indexed fields, data[Inbox][0][email], data[Inbox][1][email] and so
	 * on. On success the account is replaced the same way as in loginWithInfo, but no session is
	 * opened.
	 */
	private Response registerAccountWithInfo(String username, String password,
			Collection<String> emails) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(DictKeyForUsername, username));
		params.add(new BasicNameValuePair(DictKeyForPassword, password));
		params.add(new BasicNameValuePair("appId", APP_IDENTIFIER));
		if (emails != null && emails.size() > 0) {
			int emailIndex = 0;
			for (String email : emails) {
				String key = "data[Inbox][" + String.valueOf(emailIndex)
						+ "][email]";
				params.add(new BasicNameValuePair(key, email));
				emailIndex += 1;
			}
		}
		Response response = (Response) _requester.postUrlEncodedWithPath(
				PATH_REGISTER, params);
		if (response.success()) {
			boolean newAccount = (this._account == null);
			if (newAccount) {
				_accountModified = true;
			} else if (!_account.username().equals(username)) {
				_modifiedAccounts.add(_account);
				_accountModified = true;
			}
			_account = new UserAccount(username, _preferences);
			if (newAccount) {
				_modifiedAccounts.add(_account);
			}
			_account.setPassword(password);
			_account.setEmails(response.emails());
			_account.setActivated(response.activated());
			_applicationIconBadgeNumber = response.eventCount();
			_autoUpdater.setUpdated();
			_autoUpdater.activate();
		}
		return response;
	}

	/**
	 * Writes only what has changed since the last save. The current account is removed from
	 * _modifiedAccounts after saving so that the loop below does not write it twice.
	 */
	private void save(Editor editor) {
		try {
			if (_fromToCalMapModified) {
				byte[] plist = SerializeUtil
						.serializeStringMap(_fromToCalMap);
				// A null serialization removes the preference instead of storing an empty value.
				if (plist == null) {
					editor
							.remove(DefaultKeyForFromToCalMap);
				} else {
					editor.putString(DefaultKeyForFromToCalMap, new String(
							plist, "utf-8"));
				}
				_fromToCalMapModified = false;
			}
			if (_autoUpdater.autoUpdateInterval() == 0) {
				editor.remove(DefaultKeyForAutoUpdate);
			} else {
				editor.putInt(DefaultKeyForAutoUpdate, _autoUpdater
						.autoUpdateInterval());
			}
			if (_account != null) {
				if (_account.modified()) {
					_account.save(editor);
					_modifiedAccounts.remove(_account);
				}
			}
			// Writes the active account name, or removes it after signOut, so that the constructor
			// restores the right account.
			if (_accountModified) {
				if (_account == null) {
					editor.remove(DefaultKeyForAccount);
				} else {
					editor.putString(DefaultKeyForAccount, _account.username());
				}
				_accountModified = false;
			}
			// Saves the earlier accounts that were replaced, then clears the list whether or not
			// each one had changes.
			if (_modifiedAccounts.size() != 0) {
				for (UserAccount account : _modifiedAccounts) {
					if (account != _account) {
						if (account.modified()) {
							account.save(editor);
						}
					}
				}
				_modifiedAccounts.clear();
			}
		} catch (UnsupportedEncodingException e) {
		}
	}

	private Response setInboxesWithInfo(List<String> emails) {
		// We may not be logged in
		Response response = login();
		if (!response.success()) {
			return response;
		}

		// Fields are indexed from 0 in list order. On success the local email list is replaced by
		// the one the server returns, not by the list sent.
		List<NameValuePair> params = new ArrayList<NameValuePair>(emails.size());
		for (int i = 0; i < emails.size(); i++) {
			String name = "data[Inbox][" + i + "][email]";
			String value = emails.get(i);
			params.add(new BasicNameValuePair(name, value));
		}
		response = (Response) _requester.postUrlEncodedWithPath(
				PATH_SETINBOXES, params);
		if (response.success()) {
			_account.setEmails(response.emails());
		}
		logout();
		return response;
	}

	/**
	 * Queues a follow request as an outbox folder. It holds an .add file serialised with the
	 * Twitter screen name and an info file whose one added recipient is the event's sender. Upload
	 * starts only when the network is on and the account is activated; otherwise the folder waits
	 * for a later shareEvents.
	 */
	public void asynchronousFollowEvent(TwitcalEvent event) {
		File tmpPath = createOutboxFolder();

		File f = new File(tmpPath, event.uid() + ".add");
		byte[] data = IcsSerializer.icsStringFromEvent(event, TwitterServer
				.defaultServer().screenName());
		try {
			FileUtil.writeContents(data, f);
		} catch (IOException e) {
			Log.e(TAG, "Failed to save the event to local file:" + event.uid(),
					e);
		}

		Map<String, Object> eventInfo = new HashMap<String, Object>(4);
		List<String> recipients = new ArrayList<String>();
		recipients.add(event.from());
		eventInfo.put(AddedRecipientsKey, recipients);

		List<String> uids = new ArrayList<String>();
		uids.add(event.uid());
		eventInfo.put(EventUIDsKey, uids);
		SerializeUtil.serializeStringObjectMap(eventInfo, new File(tmpPath,
				EventInfoFileName));

		if (HTTPRequester.networkEnabled() && _account != null
				&& _account.isActivated()) {
			new Thread() {
				public void run() {
					synchronized (TwitcalServer.this) {
						TwitcalServer.this.shareEvents();
					}
					super.run();
				}
			}.start();
		}
		return;
	}

	/**
	 * The listener is called on the background thread while the server lock is held, and it must
	 * not be null.
	 */
	public void asynchronousLoginWithUsername(final String username,
			final String password, final ResponseListener listener) {
		new Thread() {
			public void run() {
				synchronized (TwitcalServer.this) {
					Response response = TwitcalServer.this.loginWithInfo(
							username, password);
					listener.requestDidEnd(new ResponseEvent(
							TwitcalServer.this, response));
				}
				super.run();
			}
		}.start();
	}

	/**
	 * Diffs the recipient lists. Example: new {a,b} and old {b,c} give added [a] and removed [c].
	 * Returns early when both differences are empty.
	 */
	public void asynchronousShareCalendar(final TwitcalCalendar calendar,
			final Collection<String> recipients,
			final Collection<String> oldRecipients) {
		List<String> addedRecipients = null;
		List<String> removedRecipients = null;

		if (recipients != null && recipients.size() > 0) {
			addedRecipients = new ArrayList<String>(recipients);
			if (oldRecipients != null && oldRecipients.size() > 0) {
				addedRecipients.removeAll(oldRecipients);
			}
		}
		if (oldRecipients != null && oldRecipients.size() > 0) {
			removedRecipients = new ArrayList<String>(oldRecipients);
			if (recipients != null && recipients.size() > 0) {
				removedRecipients.removeAll(recipients);
			}
		}

		boolean needToAdd = (addedRecipients != null && addedRecipients
				.size() > 0);
		boolean needToRemove = (removedRecipients != null && removedRecipients
				.size() > 0);
		if (!needToAdd && !needToRemove) {
			// Nothing to do
			return;
		}

		// Only events the user created are queued; isDownloadedEvent skips events received from
		// other senders.
		CalendarManager mgr = CalendarManager.defaultCalendarManager();
		List<TwitcalEvent> updated = new ArrayList<TwitcalEvent>();
		List<TwitcalEvent> events = mgr.eventsByCalendar(calendar);
		if (events.size() > 0) {
			File tmpPath = createOutboxFolder();
			Map<String, Object> eventInfo = new HashMap<String, Object>(4);
			if (needToAdd) {
				eventInfo.put(AddedRecipientsKey, addedRecipients);
			}
			if (needToRemove) {
				eventInfo.put(RemovedRecipientsKey, removedRecipients);
			}

			// Every queued event gets the same lastShared timestamp.
			long timestamp = System.currentTimeMillis();
			List<String> uids = new ArrayList<String>(events.size());
			for (TwitcalEvent event : events) {
				if (isDownloadedEvent(event))
					continue;
				uids.add(event.uid());
				if (needToAdd) {
					File f = new File(tmpPath, event.uid() + ".add");
					byte[] data = IcsSerializer.icsStringFromEvent(event,
							IcsType.IcsTypeNormal);
					try {
						FileUtil.writeContents(data, f);
					} catch (IOException e) {
						Log.e(TAG,
								"Failed to save the event to local file:"
										+ event.uid(), e);
					}
				}
				if (needToRemove) {
					File f = new File(tmpPath, event.uid() + ".rvd");
					byte[] data = IcsSerializer.icsStringFromEvent(event,
							IcsType.IcsTypeRemove);
					try {
						FileUtil.writeContents(data, f);
					} catch (IOException e) {
						Log.e(TAG,
								"Failed to save the event to local file:"
										+ event.uid(), e);
					}
				}
				event.setLastShared(timestamp);
				updated.add(event);
			}
			// The info file is written only when at least one event was queued. Without it,
			// shareEvents skips the folder and its ICS files stay on disk.
			if (uids.size() > 0) {
				eventInfo.put(EventUIDsKey, uids);

				SerializeUtil.serializeStringObjectMap(eventInfo, new File(
						tmpPath, EventInfoFileName));

				if (HTTPRequester.networkEnabled()) {
					asynchronousShareEvents();
				}
			}
		}
		// Persists the updated lastShared values. This runs even when no events were queued, and
		// then the list is empty.
		mgr.save(null, updated);
	}

	/**
	 * The recipients are the union of the event's and its calendar's recipients. Nothing is queued
	 * when that union is empty and the event was never tweeted. A removal writes an .rvd removal
	 * ICS and leaves lastShared unchanged.
	 */
	public void asynchronousShareEvent(TwitcalEvent event, boolean removed,
			boolean fireImmediately) {
		if (isDownloadedEvent(event)) {
			return;
		}
		Set<String> recipients = new HashSet<String>(10);
		if (event.recipientCount() > 0) {
			recipients.addAll(event.recipients());
		}
		if (event.calendar() != null && event.calendar().recipientCount() > 0) {
			recipients.addAll(event.calendar().recipients());
		}
		if (recipients.size() == 0 && (event.lastTwittered() == 0)) {
			return;
		}
		List<String> list = new ArrayList<String>(recipients);

		File tmpPath = createOutboxFolder();
		Map<String, Object> eventInfo = new HashMap<String, Object>(4);
		eventInfo.put((removed) ? RemovedRecipientsKey : AddedRecipientsKey,
				list);
		File f = new File(tmpPath, event.uid() + ((removed) ? ".rvd" : ".add"));
		byte[] data = IcsSerializer.icsStringFromEvent(event,
				(removed) ? IcsType.IcsTypeRemove : IcsType.IcsTypeNormal);
		try {
			FileUtil.writeContents(data, f);
		} catch (IOException e) {
			Log.e(TAG, "Failed to save the event to local file:" + event.uid(),
					e);
		}
		if (!removed) {
			event.setLastShared(System.currentTimeMillis());
		}

		List<String> uids = new ArrayList<String>();
		uids.add(event.uid());
		eventInfo.put(EventUIDsKey, uids);
		// For a previously tweeted event the folder is flagged for a Twitter request. A
		// non-removal also gets a .twt copy of the same ICS and a new lastTwittered. A removal has
		// no .twt, so shareEvents asks the server to remove the tweeted event instead.
		if (event.lastTwittered() != 0) {
			eventInfo.put(IncludeTwitter, true);
			if (!removed) {
				File twt = new File(tmpPath, event.uid() + ".twt");
				try {
					FileUtil.writeContents(data, twt);
				} catch (IOException e) {
					Log.e(TAG, "Failed to save the event to local file:"
							+ event.uid(), e);
				}
				event.setLastTwittered(System.currentTimeMillis());
			}
		}
		if (event.tweet() != null) {
			eventInfo.put(TweetKey, event.tweet());
		}

		SerializeUtil.serializeStringObjectMap(eventInfo, new File(tmpPath,
				EventInfoFileName));

		// When the caller passes fireImmediately as false (as the collection overload does), the
		// folder waits until asynchronousShareEvents runs once for the whole batch.
		if (fireImmediately && HTTPRequester.networkEnabled()) {
			// Upload it
			asynchronousShareEvents();
		}
	}

	/**
	 * Unlike the other overloads, this one checks network and activation before writing anything
	 * and returns false if either is missing. It returns true only when the upload thread was
	 * started.
	 */
	public boolean asynchronousShareEvent(TwitcalEvent event,
			Collection<String> newRecipients) {
		if (!HTTPRequester.networkEnabled() || (_account == null)
				|| !_account.isActivated()) {
			return false;
		}

		List<String> recipients = event.recipients();
		List<String> removedRecipients = null;
		// A removed recipient is an old recipient missing from newRecipients. When newRecipients
		// is null or empty, every old recipient counts as removed.
		if (recipients != null && recipients.size() > 0) {
			if (newRecipients == null || newRecipients.size() == 0) {
				removedRecipients = recipients;
			} else {
				removedRecipients = new ArrayList<String>(recipients.size());
				for (String recipient : recipients) {
					if (!newRecipients.contains(recipient)) {
						removedRecipients.add(recipient);
					}
				}
			}
		}

		File tmpPath = createOutboxFolder();
		Map<String, Object> eventInfo = new HashMap<String, Object>(4);
		if (newRecipients != null && newRecipients.size() > 0) {
			eventInfo.put(AddedRecipientsKey, newRecipients);
			File f = new File(tmpPath, event.uid() + ".add");
			byte[] data = IcsSerializer.icsStringFromEvent(event,
					IcsType.IcsTypeNormal);
			try {
				FileUtil.writeContents(data, f);
			} catch (IOException e) {
				Log.e(TAG, "Failed to save the event to local file:"
						+ event.uid(), e);
				// A write failure returns false at once, before the info file is written, so
				// shareEvents will not pick up the folder.
				return false;
			}
		}

		// Save the removed recipients
		if (removedRecipients != null && removedRecipients.size() > 0) {
			eventInfo.put(RemovedRecipientsKey, removedRecipients);
			File f = new File(tmpPath, event.uid() + ".rvd");
			byte[] data = IcsSerializer.icsStringFromEvent(event,
					IcsType.IcsTypeRemove);
			try {
				FileUtil.writeContents(data, f);
			} catch (IOException e) {
				Log.e(TAG, "Failed to save the event to local file:"
						+ event.uid(), e);
				return false;
			}
		}

		List<String> uids = new ArrayList<String>();
		uids.add(event.uid());
		eventInfo.put(EventUIDsKey, uids);

		SerializeUtil.serializeStringObjectMap(eventInfo, new File(tmpPath,
				EventInfoFileName));

		if (HTTPRequester.networkEnabled() && _account != null
				&& _account.isActivated()) {
			new Thread() {
				public void run() {
					synchronized (TwitcalServer.this) {
						TwitcalServer.this.shareEvents();
					}
					super.run();
				}
			}.start();
			return true;
		}
		return false;
	}

	/**
	 * Queues removal shares for every event of the deleted calendar, as reported by the event.
	 */
	public void calendarRemoved(CalendarChangeEvent event) {
		if (_account == null) {
			return;
		}
		List<TwitcalEvent> events = event.getRemovedEvents();
		if (events != null && events.size() > 0) {
			asynchronousShareEvents(events, true);
		}
	}

	/**
	 * Following is possible only with an activated account and an event that has a non-empty
	 * sender other than the user, and a non-empty Twitter name.
	 */
	public boolean canFollowEvent(TwitcalEvent event) {
		if (_account == null || !_account.isActivated()) {
			return false;
		}
		String sender = event.from();
		if (sender == null || sender.length() <= 0) {
			return false;
		}
		if (sender.equals(_account.username())) {
			return false;
		}
		if (event.twitterName() == null || event.twitterName().length() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * A calendar titled with the user's own name or one of the user's inbox emails holds the
	 * user's own mail, so it is not shareable.
	 */
	public boolean canShareCalendar(TwitcalCalendar calendar) {
		if (_account == null || !_account.isActivated()) {
			return false;
		}
		String username = calendar.title();
		if (username.equals(_account.username())) {
			return false;
		}
		if (_account.emails().contains(username)) {
			return false;
		}
		return true;
	}

	/**
	 * Runs synchronously. It returns null when offline or without an activated account, an event
	 * count of -1 when login fails, and 0 when the login reply reports no pending events.
	 * Otherwise each inbox is listed and every uid is fetched into inbox/<email>/<uid>.ics. The
	 * saved uids are then asked to be removed on the server.
	 */
	public DownloadEvent downloadEvents() {
		if (HTTPRequester.networkEnabled()) {
			if ((_account == null) || !_account.isActivated()) {
				return null;
			}
			Response response = login();
			if (!response.success()) {
				return new DownloadEvent(this, response, -1);
			}
			if (response.eventCount() == 0) {
				logout();
				return new DownloadEvent(this, response, 0);
			}

			File parentPath = inboxPath();

			List<String> inboxes = this._account.inboxes();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			List<String> uidsToRemove = new ArrayList<String>(10);
			int eventCount = 0;
			for (String inbox : inboxes) {
				// params holds only the inbox email at the start of each inbox; the per-uid field
				// is appended and removed around each fetch.
				params.clear();
				params.add(new BasicNameValuePair("data[Event][email]", inbox));

				response = (Response) _requester.postUrlEncodedWithPath(PATH_LIST, params);
				if (!response.success()) {
					Log.e(TAG, "Failed to receive event list:" + inbox + ": "
							+ response.localizedErrorMessage());
					continue;
				}
				File dir = new File(parentPath, inbox);
				// Canonical-path check: an inbox name such as "../x", which would resolve outside
				// the inbox root, is skipped.
				if (!isInsideDirectory(parentPath, dir)) {
					Log.e(TAG, "Invalid inbox name:" + inbox);
					continue;
				}
				if (!dir.exists()) {
					dir.mkdir();
				}
				List<String> uids = response.uids();
				if (uids == null) {
					continue;
				}
				// Total used for progress reporting; the running eventCount covers all inboxes,
				// not just this one.
				int totalDownloadingForEmail = uids.size();
				ExecutionQueue queue = ExecutionQueue.defaultQueue();
				uidsToRemove.clear();
				for (String uid : uids) {
					params.add(new BasicNameValuePair("data[Event][uid]", uid));
					response = (Response) _requester.postUrlEncodedWithPath(PATH_GET, params);
					if (response.success()) {
						byte[] data = response.content();
						File f = new File(dir, uid + ".ics");
						if (!isInsideDirectory(dir, f)) {
							Log.e(TAG, "Invalid event uid:" + uid);
						} else try {
							FileUtil.writeContents(data, f);
							uidsToRemove.add(uid);
							eventCount += 1;
							if (queue != null && queue.hasProgressListener()) {
								queue.updateSyncProgress("SnapCal", inbox,
										eventCount, totalDownloadingForEmail);
							}
						} catch (IOException e) {
							Log.e(TAG, "Failed to save the event to local file:"
									+ uid, e);
						}
					} else {
						Log.e(TAG, "Failed to get the event:" + uid + ": "
								+ response.localizedErrorMessage());
					}
					// Drops the uid just appended, so the next fetch again sends only the email
					// plus its own uid.
					params.remove(params.size() - 1);
				}
				// The removal request sends the email field plus uid fields indexed from 0, and
				// lists only the uids whose files were written. A failed fetch therefore stays on
				// the server for the next download.
				if (uidsToRemove.size() > 0) {
					for (int i = 0; i < uidsToRemove.size(); i++) {
						String name = "data[Event][uid][" + Integer.toString(i)
								+ "]";
						String value = uidsToRemove.get(i);
						params.add(new BasicNameValuePair(name, value));
					}
					response = (Response) _requester.postUrlEncodedWithPath(
							PATH_REMOVE, params);
				}
			}
			// The response stored in the returned event is the last request made, which may be a
			// list, fetch or removal reply.
			_applicationIconBadgeNumber = 0;
			logout();
			return new DownloadEvent(this, response, eventCount);
		} else {
			return null;
		}
	}

	/**
	 * Only URIs of an .ics file are accepted. The copy is written to the inbox root as UID.ics,
	 * where the inbox listing finds it like a downloaded event and the import removes it.
	 */
	public boolean importEventFromIntent(Intent intent, ContentResolver resolver) {
		// Both a bare "ics" segment and a name ending in ".ics" are accepted.
		String ext = intent.getData().getLastPathSegment();
		if (ext == null || !(ext.equals("ics") || ext.endsWith(".ics"))) {
			return false;
		}
		byte[] data = null;
		// Raises the downloading count. Every later return path lowers it again through
		// setDownloading with a non-null event, so listeners see a matched pair.
		setDownloading(null);
		String scheme = intent.getData().getScheme();
		if ("file".equals(scheme)) {
			String path = null;
			try {
				path = intent.getData().getPath();
				data = FileUtil.readContents(new File(path));
			} catch (IOException e) {
				Log.e(TAG, "Failed to read ics file:" + path + ", " + e);
				setDownloading(new DownloadEvent(this, new Response(), 0));
				return false;
			}
		} else if ("content".equals(scheme)) {
			try {
				ParcelFileDescriptor pfd = resolver.openFileDescriptor(intent
						.getData(), "r");
				// The buffer is sized from the descriptor's stat size and filled by one read
				// before the stream is closed.
				data = new byte[(int) pfd.getStatSize()];
				AutoCloseInputStream is = new AutoCloseInputStream(pfd);
				is.read(data);
				is.close();
			} catch (IOException e) {
				Log.e(TAG, "Failed to read ics file:"
						+ intent.getDataString() + ", " + e);
				setDownloading(new DownloadEvent(this, new Response(), 0));
				return false;
			}
		}

		File inboxPath = inboxPath();
		File file;
		try {
			// The UID parsed from the data names the file. Data that does not parse as an event is
			// still saved, under a temporary snapcal*.ics name in the inbox root.
			Map<String, Object> dict = IcsSerializer.createEventDictionaryFromData(data, inboxPath.getPath());
			file = dict == null ? File.createTempFile("snapcal", ".ics", inboxPath) : new File(inboxPath,
					dict.get(IcsSerializer.PROP_UID) + ".ics");
			FileUtil.writeContents(data, file);
		} catch (IOException e) {
			Log.e(TAG, "Failed to save ics file:" + e);
			setDownloading(new DownloadEvent(this, new Response(), 0));
			return false;
		}
		setDownloading(new DownloadEvent(this, new Response(), 1));
		return true;
	}

	/**
	 * Returns null for a null or non-.ics file. A file that cannot be read or parsed is deleted so
	 * it is not offered again.
	 */
	public Map<String, Object> inboxEventDictFromPath(File file) {
		Map<String, Object> dict = null;

		if (file != null && file.getName().endsWith(".ics")) {
			try {
				byte[] data = FileUtil.readContents(file);
				if (data != null) {
					dict = IcsSerializer.createEventDictionaryFromData(data,
							file.getParent());
				}
			} catch (IOException e) {
				Log.e(TAG, "Failed to read local file:"
						+ file.getAbsolutePath(), e);
			}
			if (dict == null) {
				file.delete();
			}
		}
		return dict;
	}

	/**
	 * Reference counted. For example, a count of 2 drops to 1 and returns; 1 drops to 0 and sends
	 * the logout request; 0 drops to -1, sends nothing and is reset to 0.
	 */
	public void logout() {
		_loginCount -= 1;
		if (_loginCount > 0) {
			return;
		}
		if (_loginCount == 0) {
			Response response = (Response) _requester.getWithPath(PATH_LOGOUT);
			if (!response.success()) {
				Log.e(TAG, "Logout Error: " + response.localizedErrorMessage());
			}
		}
		_loginCount = 0;
	}

	/**
	 * Walks the inbox tree in File.listFiles order, which the platform does not guarantee. The
	 * first file that parses wins, and unparseable files met before it are deleted.
	 */
	public Map<String, Object> nextInboxEventDict() {
		Map<String, Object> dict = null;
		List<File> files = new ArrayList<File>();
		File path = inboxPath();
		files = listFilesRecursively(files, path, ".ics", null);
		for (File file : files) {
			try {
				byte[] data = FileUtil.readContents(file);
				if (data != null) {
					dict = IcsSerializer.createEventDictionaryFromData(data,
							file.getParent());
				}
			} catch (IOException e) {
				Log.e(TAG, "Failed to read local file:"
						+ file.getAbsolutePath(), e);
			}
			if (dict != null) {
				break;
			}
			file.delete();
		}
		return dict;
	}

	/**
	 * Does not log in itself; shareEvents calls it inside its own session. Recipients are sent as
	 * data[To][0], data[To][1] and so on.
	 */
	public Response pushNotification(final Collection<String> recipients) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		int index = 0;
		for (String recipient : recipients) {
			String key = "data[To][" + index + "]";
			params.add(new BasicNameValuePair(key, recipient));
			index += 1;
		}
		Response response = (Response) _requester.postUrlEncodedWithPath(
				PATH_PUSHEVENTNOTIFICATION, params);
		return response;
	}

	/**
	 * The token is sent as lowercase hex, two digits per byte. Example: bytes 0x0a and 0xff give
	 * "0aff", since %02x formats a Byte as its unsigned value.
	 */
	public Response registerDeviceToken(byte[] deviceToken) {
		if (!HTTPRequester.networkEnabled()) {
			return new Response();
		}
		final int len = deviceToken.length;
		StringBuilder buffer = new StringBuilder(len * 2);
		for (int i = 0; i < len; ++i) {
			buffer.append(String.format("%02x", deviceToken[i]));
		}

		// We may not be logged in
		Response response = login();
		if (!response.success()) {
			return response;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("data[Cellphone][type]", "android"));
		params.add(new BasicNameValuePair("data[Cellphone][identifier]",
				buffer.toString()));
		response = (Response) _requester.postUrlEncodedWithPath(
				PATH_REGISTERCELLPHONE, params);
		logout();
		return response;
	}

	/**
	 * Uploads every queued outbox folder whose name starts with a digit, which matches the
	 * timestamp names from createOutboxFolder, and whose eventinfo.plist deserializes. For each
	 * uid it posts the .add file to the added recipients, then the .rvd file to the removed ones,
	 * then the Twitter request. It logs in lazily before the first request and sends one push
	 * notification to all recipients at the end.
	 */
	public void shareEvents() {
		File outboxPath = this.outboxPath();
		File[] files = outboxPath.listFiles();
		Set<String> recipients = null;
		boolean didLogin = false;
		List<String> uids;
		for (File file : files) {
			if (file.isDirectory()
					&& Character.isDigit(file.getName().charAt(0))) {
				File infoFile = new File(file, EventInfoFileName);
				if (infoFile.exists()) {
					Map<String, Object> infoDict = null;
					infoDict = SerializeUtil
							.deserializeStringObjectMap(infoFile);
					if (infoDict != null) {
						boolean needsToDelete = true;
						uids = (List<String>) infoDict.get(EventUIDsKey);
						if (uids != null && uids.size() > 0) {
							List<String> addedRecipients;
							addedRecipients = (List<String>) infoDict
									.get(AddedRecipientsKey);
							if (addedRecipients != null
									&& addedRecipients.size() > 0) {
								if (recipients == null) {
									recipients = new HashSet<String>(10);
								}
								recipients.addAll(addedRecipients);
								for (String uid : uids) {
									// A login failure returns at once and leaves the remaining
									// folders in place for a later run. Nothing has been posted
									// yet at that point, because the first request is what
									// triggers the login.
									if (!didLogin) {
										Response response = login();
										if (!response.success()) {
											return;
										}
										didLogin = true;
									}
									MultipartEntity entity = new MultipartEntity(
											HttpMultipartMode.BROWSER_COMPATIBLE,
											_requester
													.generateMultipartBoundary(),
											UTF8CHARSET);
									for (int i = 0; i < addedRecipients.size(); i++) {
										String name = "data[Event][to][" + i + "]";
										String value = addedRecipients.get(i);
										try {
											StringBody body = new StringBody(value, UTF8CHARSET);
											entity.addPart(name, body);
										} catch (UnsupportedEncodingException e) {
											// won't happen
										}
									}

									File f = new File(file, uid + ".add");
									String name = "data[Event][ics][0]";
									entity.addPart(name, new FileBody(f,
											"text/calendar"));
									Response response = (Response) _requester
											.postFormDataWithPath(PATH_SHARE,
													entity);
									// Only status 500 is treated as retryable: the file stays and
									// the whole folder is kept. Any other status, including 0 for
									// an unparsed reply, deletes the file. Example: a 404 drops
									// the share for good.
									if (response.statusCode() != 500) {
										f.delete();
									} else {
										needsToDelete = false;
									}
								}
							}

							List<String> removedRecipients;
							removedRecipients = (List<String>) infoDict
									.get(RemovedRecipientsKey);
							if (removedRecipients != null
									&& removedRecipients.size() > 0) {
								if (recipients == null) {
									recipients = new HashSet<String>(10);
								}
								recipients.addAll(removedRecipients);
								for (String uid : uids) {
									if (!didLogin) {
										Response response = login();
										if (!response.success()) {
											return;
										}
										didLogin = true;
									}
									MultipartEntity entity = new MultipartEntity(
											HttpMultipartMode.BROWSER_COMPATIBLE,
											_requester
													.generateMultipartBoundary(),
											UTF8CHARSET);
									for (int i = 0; i < removedRecipients.size(); i++) {
										String name = "data[Event][to][" + i + "]";
										String value = removedRecipients.get(i);
										try {
											StringBody body = new StringBody(value, UTF8CHARSET);
											entity.addPart(name, body);
										} catch (UnsupportedEncodingException e) {
											// won't happen
										}
									}
									String name = "data[Event][ics][0]";
									File f = new File(file, uid + ".rvd");
									entity.addPart(name, new FileBody(f,
											"text/calendar"));
									Response response = (Response) _requester
											.postFormDataWithPath(PATH_SHARE,
													entity);

									if (response.statusCode() != 500) {
										f.delete();
									} else {
										needsToDelete = false;
									}
								}
							}

							Boolean includeTwitter = (Boolean) infoDict
									.get(IncludeTwitter);
							if (includeTwitter != null && includeTwitter) {
								// include twitter data
								if (!didLogin) {
									Response response = login();
									if (!response.success()) {
										return;
									}
									didLogin = true;
								}
								MultipartEntity entity = new MultipartEntity(
										HttpMultipartMode.BROWSER_COMPATIBLE,
										_requester.generateMultipartBoundary(),
										UTF8CHARSET);
								// The writers that set the Twitter flag store a single uid, so the
								// last uid is that event.
								String uid = uids.get(uids.size() - 1);
								File f = new File(file, uid + ".twt");
								// Without a non-empty .twt file, as for a removal of a tweeted
								// event, the server is asked to remove the tweeted event instead
								// of tweeting it.
								if (f.exists() && f.length() != 0) {
									try {
										TwitterServer server = TwitterServer
												.defaultServer();
										String name = "data[Twitter][username]";
										entity.addPart(name, new StringBody(server
												.screenName(), UTF8CHARSET));
										name = "data[Twitter][token]";
										entity.addPart(name, new StringBody(server
												.token(), UTF8CHARSET));
										name = "data[Twitter][secret]";
										entity.addPart(name, new StringBody(server
												.tokenSecret(), UTF8CHARSET));
										name = "data[Twitter][tweet]";
										String tweet = (String) infoDict
												.get(TweetKey);
										if (tweet == null) {
											tweet = "";
										}
										entity.addPart(name, new StringBody(tweet, UTF8CHARSET));
									} catch (UnsupportedEncodingException e) {
										// won't happen
									}
									String name = "data[Event][ics]";
									entity.addPart(name, new FileBody(f,
											"text/calendar"));
									Response response = (Response) _requester
											.postFormDataWithPath(PATH_TWITTER,
													entity);
									if (response.statusCode() != 500) {
										f.delete();
									} else {
										needsToDelete = false;
									}
								} else {
									List<NameValuePair> params = new ArrayList<NameValuePair>();
									params.add(new BasicNameValuePair(
											"data[Event][uid]", uid));
									Response response = (Response) _requester
											.postUrlEncodedWithPath(
													PATH_REMOVETWITTEREVENT, params);
								}
							}
						}
						// Folders whose requests all got a non-500 reply are deleted whole, info
						// file included.
						if (needsToDelete) {
							FileUtil.removeFolderTree(file);
						}
					}
				}
			}
		}
		// One notification goes to the union of every recipient seen in any processed folder,
		// whether or not its upload succeeded.
		if (recipients != null && recipients.size() > 0) {
			pushNotification(recipients);
		}
		if (didLogin) {
			logout();
		}
	}

	/**
	 * Names the folder after the current time in milliseconds and loops until that name is unused.
	 * Folders created within the same millisecond therefore wait for the clock to advance.
	 */
	private File createOutboxFolder() {
		File path = outboxPath();
		File tmpPath;
		while (true) {
			String name = String.valueOf(System.currentTimeMillis());
			tmpPath = new File(path, name);
			if (!tmpPath.exists()) {
				break;
			}
		}
		tmpPath.mkdirs();
		return tmpPath;
	}

	private void fireDidDownload(DownloadEvent event) {
		Iterator<DownloadListener> it = _downloadListeners.iterator();
		while (it.hasNext()) {
			DownloadListener listener = it.next();
			listener.didDownload(event);
		}
	}

	private void fireWillDownload(DownloadEvent event) {
		Iterator<DownloadListener> it = _downloadListeners.iterator();
		while (it.hasNext()) {
			DownloadListener listener = it.next();
			listener.willDownload(event);
		}
	}

	/**
	 * Posts the event's ICS from memory together with the Twitter credentials and tweet text,
	 * using an empty tweet when none is set. lastTwittered is updated only on success, and the
	 * closing logout() matches the opening login().
	 */
	private Response twitterEventWithInfo(final TwitcalEvent event) {
		Response response = login();
		if (!response.success()) {
			return response;
		}

		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE, _requester
						.generateMultipartBoundary(), UTF8CHARSET);

		byte[] ics = IcsSerializer.icsStringFromEvent(event);
		final ByteArrayInputStream stream = new ByteArrayInputStream(ics);

		String name = "data[Event][ics]";
		entity.addPart(name, new InputStreamBody(stream, "text/calendar",
				event.uid() + ".ics"));

		TwitterServer server = TwitterServer.defaultServer();
		try {
			name = "data[Twitter][username]";
			entity.addPart(name, new StringBody(server.screenName(), UTF8CHARSET));
			name = "data[Twitter][token]";
			entity.addPart(name, new StringBody(server.token(), UTF8CHARSET));
			name = "data[Twitter][secret]";
			entity.addPart(name, new StringBody(server.tokenSecret(), UTF8CHARSET));
			name = "data[Twitter][tweet]";
			String tweet = event.tweet();
			if (tweet == null) {
				tweet = "";
			}
			entity.addPart(name, new StringBody(tweet, UTF8CHARSET));
		} catch (UnsupportedEncodingException e) {
			// won't happen
		}
		response = (Response) _requester
				.postFormDataWithPath(PATH_TWITTER, entity);
		if (response.success()) {
			long timestamp = System.currentTimeMillis();
			event.setLastTwittered(timestamp);
		}
		logout();
		return response;
	}

	/**
	 * Runs only when the network is on and the account is activated; the result is discarded.
	 */
	public void asynchronousRegisterDeviceToken(final byte[] deviceToken) {
		if (HTTPRequester.networkEnabled() && (_account != null)
				&& _account.isActivated()) {
			new Thread() {
				public void run() {
					synchronized (TwitcalServer.this) {
						TwitcalServer.this.registerDeviceToken(deviceToken);
					}
				}
			}.start();
		}
	}

	/**
	 * An event that already exists locally keeps its calendar. Otherwise the sender in X-INFT-FROM
	 * picks the calendar, and a missing sender means the user's own account, which therefore must
	 * not be null.
	 */
	public TwitcalCalendar calendarForEventDict(Map<String, Object> eventDict) {
		String UID = (String) eventDict.get("UID");
		TwitcalEvent event = CalendarManager.defaultCalendarManager()
				.eventByUid(UID);
		if (event != null) {
			return event.calendar();
		}
		String sender = (String) eventDict.get("X-INFT-FROM");
		if (sender == null) {
			sender = _account.username();
		}
		return calendarForFrom(sender);
	}

	public void eventChanged(EventChangeEvent event) {
		int operation = event.getOperation();
		// Operation 0, or operation 1 when an upload is requested, shares the changed events;
		// operation 2 queues removals. Changes coming from the ICS data source and changes without
		// an account are ignored.
		if (operation == 0 || (operation == 1 && event.needUpload())) {
			String dataSource = event.getDataSource();
			if (_account == null || "DATASOURCE_ICS".equals(dataSource)) {
				return;
			}
			for (int idx = 0; idx < event.getEventCount(); idx++) {
				TwitcalEvent e = event.getEventAt(idx);
				long timestamp = e.lastTwittered();
				// When a data source is set, lastTwittered is zeroed for the share so that no
				// Twitter data is queued. It is put back afterwards, shared or not.
				if (timestamp != 0 && (dataSource != null)) {
					e.setLastTwittered(0);
				} else {
					timestamp = 0;
				}
				// Shared only when the calendar has recipients or the event still counts as
				// tweeted. Example: an event tweeted at T and changed through a data source is
				// zeroed first, so with no calendar recipients nothing is queued, and T is then
				// restored.
				if ((e.calendar().recipients() != null
						&& e.calendar().recipients().size() > 0)
						|| (e.lastTwittered() != 0)) {
					asynchronousShareEvent(e, false);
				}
				if (timestamp != 0) {
					e.setLastTwittered(timestamp);
				}
			}
		} else if (operation == 2) {
			if (_account == null
					|| "DATASOURCE_ICS".equals(event.getDataSource())) {
				return;
			}
			eventRemoved(event);
		}
	}

	/**
	 * Reverse lookup over the sender map: every sender mapped to this calendar's uid. Returns an
	 * empty list for a null calendar.
	 */
	public List<String> fromsForCalendar(TwitcalCalendar calendar) {
		List<String> names = new ArrayList<String>();
		if (calendar != null) {
			String uid = calendar.uid();
			Set<Map.Entry<String, String>> set = _fromToCalMap.entrySet();
			for (Map.Entry<String, String> entry : set) {
				String value = entry.getValue();
				if (value.equals(uid)) {
					names.add(entry.getKey());
				}
			}
		}
		return names;
	}

	/**
	 * First looks for inbox/<inbox>/<UID>.ics. Failing that, it treats the inbox value as a
	 * directory path of its own. Either way it deletes only files that resolve inside the inbox
	 * root.
	 */
	public void removeInboxEventFile(Map<String, Object> eventDict) {
		File base = inboxPath();
		File parent = new File(base, (String) eventDict.get("inbox"));
		File f = new File(parent, (String) eventDict.get("UID")
				+ ".ics");
		if (f.exists()) {
			if (isInsideDirectory(base, f)) {
				f.delete();
			}
		} else {
			parent = new File((String) eventDict.get("inbox"));
			f = new File(parent, (String) eventDict.get("UID")
					+ ".ics");
			if (f.exists() && isInsideDirectory(base, f)) {
				f.delete();
			}
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
	 * keeps a sibling such as /files/inbox2 from matching the base /files/inbox, and the base
	 * itself is not counted as inside. A canonicalisation error counts as outside, and a null base
	 * means the current directory.
	 */
	private static boolean isInsideDirectory(File base, File f) {
		try {
			File root = (base != null) ? base : new File("");
			String basePath = root.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return f.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A null sender is ignored. A calendar with a null uid removes the sender's mapping instead of
	 * storing null.
	 */
	public void setCalendar(TwitcalCalendar calendar, String from) {
		if (from != null) {
			if (calendar.uid() == null) {
				_fromToCalMap.remove(from);
			} else {
				_fromToCalMap.put(from, calendar.uid());
			}
			_fromToCalMapModified = true;
		}
	}

	/**
	 * A null event marks a start and any other value an end; the count never goes below zero.
	 * Listeners hear only the transitions. Example: two nested starts and two ends produce one
	 * willDownload, with an empty event, and one didDownload carrying the final event.
	 */
	public void setDownloading(DownloadEvent event) {
		boolean oldDownloading = (_downloadingCount > 0);
		if (event == null) {
			_downloadingCount += 1;
			event = new DownloadEvent(this, null, 0);
		} else {
			_downloadingCount -= 1;
			if (_downloadingCount < 0) {
				_downloadingCount = 0;
			}
		}
		boolean newDownloading = (_downloadingCount > 0);
		if (oldDownloading != newDownloading) {
			if (newDownloading) {
				fireWillDownload(event);
			} else {
				fireDidDownload(event);
			}
		}
	}

	/**
	 * Replaces the calendar's whole sender set. Example: with {a,b} mapped and froms {b,c}, a is
	 * removed and b and c now point to this calendar.
	 */
	public void setFroms(Collection<String> froms, TwitcalCalendar calendar) {
		List<String> list = fromsForCalendar(calendar);
		for (String key : list) {
			_fromToCalMap.remove(key);
		}
		String calUid = calendar.uid();
		if (froms != null) {
			for (final String from : froms) {
				_fromToCalMap.put(from, calUid);
			}
		}
		_fromToCalMapModified = true;
	}

	/**
	 * Unlike the other wrappers, this one accepts a null listener.
	 */
	public void asynchronousSetInboxes(final List<String> emails, final ResponseListener listener) {
		new Thread() {
			@Override
			public void run() {
				synchronized (TwitcalServer.this) {
					Response response = setInboxesWithInfo(emails);
					if (listener != null) {
						listener.requestDidEnd(new ResponseEvent(TwitcalServer.this,
								response));
					}
				}
				super.run();
			}
		}.start();
	}

	/**
	 * Counts every .ics file under the inbox, including unparseable ones not yet deleted by
	 * nextInboxEventDict.
	 */
	public int inboxEventCount() {
		File path = inboxPath();
		List<File> files = new ArrayList<File>();
		files = listFilesRecursively(files, path, ".ics", null);
		return files.size();
	}

	/**
	 * Requires a non-null _account, since the stored credentials are sent. The activation flag is
	 * updated whenever the reply carries one. Only a success raises _loginCount and the badge, so
	 * a failed login needs no logout, and the auto-updater is marked updated either way.
	 */
	public Response login() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(DictKeyForUsername, _account
				.username()));
		params.add(new BasicNameValuePair(DictKeyForPassword, _account
				.password()));
		Response response = (Response) _requester.postUrlEncodedWithPath(
				PATH_LOGIN, params);
		Boolean activated = response.activated();
		if (activated != null) {
			_account.setActivated(activated);
		}
		if (response.success()) {
			_applicationIconBadgeNumber = response.eventCount();
			_loginCount += 1;
		} else {
			Log.e(TAG, "Login failed: " + response.localizedErrorMessage());
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(XMLResponseKey, response);
		}
		_autoUpdater.setUpdated();
		return response;
	}

	/**
	 * Opens a session to register a purchase and closes it with the matching logout(); the fields
	 * are passed through as given.
	 */
	public Response registerProductWithId(String product_id, String transaction_id,
			String transaction_date, String locale) {
		Response response = login();
		if (!response.success()) {
			return response;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appId", APP_IDENTIFIER));
		params.add(new BasicNameValuePair("data[Payment][product_id]", product_id));
		params.add(new BasicNameValuePair("data[Payment][transaction_id]", transaction_id));
		params.add(new BasicNameValuePair("data[Payment][transaction_date]", transaction_date));
		params.add(new BasicNameValuePair("data[Payment][locale]", locale));
		response = (Response) _requester
				.postUrlEncodedWithPath(PATH_REGISTERPRODUCT, params);
		logout();
		return response;
	}

	public void setAutoUpdateInterval(int value) {
		_autoUpdater.setAutoUpdateInterval(value);
	}

	/**
	 * Creates the folder on first use with a non-recursive mkdir and returns null if that fails.
	 */
	private File inboxPath() {
		if (!_inboxPath.exists()) {
			if (!_inboxPath.mkdir()) {
				return null;
			}
		}
		return _inboxPath;
	}

	/**
	 * Adds the matching files to the given list and returns it. The exception suffix excludes a
	 * file before the suffix filter applies, and a null suffix accepts every other file. A path
	 * that cannot be listed adds nothing.
	 */
	private List<File> listFilesRecursively(List<File> files, File path,
			String suffix, String exception) {
		File[] listFiles = path.listFiles();
		if (listFiles != null) {
			for (File f : listFiles) {
				if (f.isDirectory()) {
					listFilesRecursively(files, f, suffix, exception);
				} else {
					String path2 = f.getAbsolutePath();
					boolean ok = true;
					if (exception != null && path2.endsWith(exception)) {
						ok = false;
					}
					if (ok && suffix != null) {
						ok = path2.endsWith(suffix);
					}
					if (ok) {
						files.add(f);
					}
				}
			}
		}
		return files;
	}

	/**
	 * Sent without logging in, since the user may not know the password.
	 */
	private Response requestNewPasswordWithInfo(String username) {
		List<NameValuePair> params;
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appId", APP_IDENTIFIER));
		params.add(new BasicNameValuePair(DictKeyForUsername, username));
		Response response = (Response) _requester.postUrlEncodedWithPath(
				PATH_REQUESTNEWPASSWORD, params);
		return response;
	}

	public void asynchronousShareEvents() {
		if (HTTPRequester.networkEnabled() && (_account != null)
				&& _account.isActivated()) {
			new Thread() {
				public void run() {
					synchronized (TwitcalServer.this) {
						TwitcalServer.this.shareEvents();
					}
				}
			}.start();
		}
	}

	public void todayChanged(DateChangeEvent event) {
	}

	/**
	 * The download is bracketed by setDownloading(null) and setDownloading(event), so listeners
	 * get willDownload and didDownload. The finally block clears _downloading even when
	 * downloadEvents throws.
	 */
	public void asynchronousDownloadEvents() {
		if (HTTPRequester.networkEnabled() && (_account != null)
				&& _account.isActivated()) {
			if (_downloading) {
				return;
			}
			new Thread() {
				public void run() {
					synchronized (TwitcalServer.this) {
						_downloading = true;
						try {
							setDownloading(null);
							DownloadEvent event = downloadEvents();
							setDownloading(event);
						} finally {
							_downloading = false;
						}
					}
				}
			}.start();
		}
	}

	public void asynchronousTwitterEvent(final TwitcalEvent event,
			final ResponseListener listener) {
		new Thread() {
			public void run() {
				synchronized (TwitcalServer.this) {
					Response response = twitterEventWithInfo(event);
					listener.requestDidEnd(new ResponseEvent(TwitcalServer.this,
							response));
				}
				super.run();
			}
		}.start();
	}

	/**
	 * Events with no sender are local. Any other sender that is not the current username, or any
	 * sender when no account is set, marks the event as downloaded. Example: from "bob" while
	 * signed in as "amy" gives true.
	 */
	public boolean isDownloadedEvent(TwitcalEvent event) {
		if (event == null) {
			return false;
		}
		String from = event.from();
		if (from == null || from.length() == 0) {
			return false; // event is a local event
		}
		if (_account == null || !from.equals(_account.username())) {
			return true;
		}
		return false;
	}

	public int autoUpdateInterval() {
		return _autoUpdater.autoUpdateInterval();
	}

	/**
	 * Queues every event without uploading, then starts one share thread for the whole batch.
	 */
	public void asynchronousShareEvents(Collection<TwitcalEvent> events,
			boolean removed) {
		for (TwitcalEvent event : events) {
			asynchronousShareEvent(event, removed, false);
		}
		if (HTTPRequester.networkEnabled()) {
			asynchronousShareEvents();
		}
	}

	public boolean isDownloading() {
		return _downloadingCount > 0;
	}

	private File outboxPath() {
		if (!_outboxPath.exists()) {
			if (!_outboxPath.mkdir()) {
				return null;
			}
		}
		return _outboxPath;
	}

	/**
	 * Ignores a listener that is already registered, so fire methods call each listener once.
	 */
	public void addDownloadListener(DownloadListener listener) {
		if (!_downloadListeners.contains(listener)) {
			_downloadListeners.add(listener);
		}
	}

	public void asynchronousRegisterAccount(String username, String password,
			Collection<String> emails, ResponseListener listener) {
		asynchronousRegisterAccount(username, password, emails, listener, null);
	}

	/**
	 * Only updates that carry old values are diffed. The recipient lists before and after go to
	 * asynchronousShareCalendar, which decides whether to add or remove.
	 */
	public void calendarUpdated(CalendarChangeEvent event) {
		if (_account == null) {
			return;
		}
		TwitcalCalendar calendar = event.getTarget();
		Map<String, Object> newValues = event.getNewValues();
		Map<String, Object> oldValues = event.getOldValues();
		if (calendar != null && oldValues != null) {
			Collection<String> newRecipients = (Collection<String>) newValues
					.get("recipients");
			Collection<String> oldRecipients = (Collection<String>) oldValues
					.get("recipients");
			asynchronousShareCalendar(calendar, newRecipients, oldRecipients);
		}
	}

	public List<File> inboxEventPaths() {
		File path = inboxPath();
		List<File> files = new ArrayList<File>();
		files = listFilesRecursively(files, path, ".ics", null);
		return files;
	}

	public void asynchronousRegisterAccount(final String username,
			final String password, final Collection<String> emails,
			final ResponseListener listener, final Object context) {
		new Thread() {
			public void run() {
				synchronized (TwitcalServer.this) {
					Response response = TwitcalServer.this.registerAccountWithInfo(
							username, password, emails);
					listener.requestDidEnd(new ResponseEvent(
							TwitcalServer.this, response, context));
				}
				super.run();
			}
		}.start();
	}

	public TwitcalCalendar calendarForFrom(String sender) {
		String uid = _fromToCalMap.get(sender);
		TwitcalCalendar calendar = CalendarManager.defaultCalendarManager()
				.calendarByUid(uid);
		return calendar;
	}

	/**
	 * Returns true when the outbox holds no file other than an eventinfo.plist.
	 */
	public boolean outboxEmpty() {
		File path = outboxPath();
		List<File> files = new ArrayList<File>();
		// Plist info files are excluded, so a folder left with only its eventinfo.plist counts as
		// empty.
		files = listFilesRecursively(files, path, null, EventInfoFileName);
		return files.size() == 0;
	}

	public void removeDownloadListener(DownloadListener listener) {
		_downloadListeners.remove(listener);
	}

	/**
	 * Uses the instance that initialize set.
	 */
	public static void savePreferences(Editor editor) {
		_server.save(editor);
	}

	/**
	 * Only clears local state: the account-name preference is removed on the next save, and
	 * periodic updates stop. No logout request is sent.
	 */
	public void signOut() {
		_account = null;
		_accountModified = true;
		_autoUpdater.deactivate();
	}

	public void asynchronousRequestNewPasswordWithUsername(final String username,
			final ResponseListener listener) {
		new Thread() {
			public void run() {
				synchronized (TwitcalServer.this) {
					Response response = requestNewPasswordWithInfo(username);
					listener.requestDidEnd(new ResponseEvent(
							TwitcalServer.this, response));
				}
				super.run();
			}
		}.start();
	}

	/**
	 * Replaces any earlier instance; the replaced one stays registered as a CalendarManager
	 * listener.
	 */
	public static void initialize(Context context, SharedPreferences preferences) {
		_server = new TwitcalServer(context, preferences);
	}

	public void asynchronousShareEvent(TwitcalEvent event, boolean removed) {
		asynchronousShareEvent(event, removed, true);
	}

	public void allEventsInCalendarRemoved(EventChangeEvent event) {
		if (_account == null) {
			return;
		}
		eventRemoved(event);
	}

	public void asynchronousChangePasswordWithNewPassword(
			final String newPasswd, final ResponseListener listener) {
		new Thread() {
			public void run() {
				synchronized (TwitcalServer.this) {
					Response response = TwitcalServer.this.changePasswordWithInfo(newPasswd);
					listener.requestDidEnd(new ResponseEvent(
							TwitcalServer.this, response));
				}
				super.run();
			}
		}.start();
	}

	public void calendarChanged(CalendarChangeEvent event) {
	}

	public static TwitcalServer defaultServer() {
		return _server;
	}

	public void initialized(CalendarChangeEvent event) {
	}

	public UserAccount account() {
		return _account;
	}

	public void dateChanged(DateChangeEvent event) {
	}
}
