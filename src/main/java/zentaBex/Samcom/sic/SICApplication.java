/*
 * Holds the app's shared state in statics: the server url list and its pointer, the login token
 * and the push id, with helpers over the default shared preferences. Every call to the central
 * goes through callWebService or callWebServiceAsync, which stamp the packet with the token and
 * car id in fillIn, then post its JSON to the current url. post turns every failure into null, so
 * callers test the answer instead of catching. onCreate must run before any static helper, because
 * the helpers reach the preferences through the stored instance.
 */
package zentaBex.Samcom.sic;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.GetMessages;
import zentaBex.Samcom.SICJsonProtocol.ProtocolContainer;
import zentaBex.Samcom.sic.MessageHandler.IMessageHandler;

/**
 * The app's Application: the preferences, the login state and the calls to the central's server.
 */
public class SICApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * The server urls, comma separated, each "http://host:port/path"; startup tries them in order.
	 */
	public static final String PREF_SERVER_URLS = "pref_serverUrls";
	/**
	 * A single url, used while the preference is unset, so the list then has one entry.
	 */
	public static final String DEFAULT_SERVER_URLS = "http://127.0.0.1:8321/sic";
	static final int DEFAULT_TIMEOUT = 10000;
	/**
	 * The preference holding the routing service's url, "http://host:port/path": the map asks it
	 * for a route at "<url>?start=<lat,lon>&end=<lat,lon>", and for its token at "<url>/token".
	 */
	public static final String PREF_ROUTING_URL = "pref_routingUrl";
	public static final String DEFAULT_ROUTING_URL = "http://127.0.0.1:8321/route";

	public static List<String> serverUrls;
	/**
	 * Index into serverUrls of the server that post uses; loadServerUrls sets it back to 0.
	 */
	public static int serverUrlPointer = 0;
	public static boolean isForeground = false;
	public static boolean IsLoggedIn = false;
	public static String authToken;
	public static String gcmRegId;

	private static SICApplication instance;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before loadServerUrls, which reads the preferences through this instance.
		instance = this;
		loadServerUrls();
		// With this listener, an edit of the server list in the settings takes effect without a
		// restart.
		getPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		if (PREF_SERVER_URLS.equals(key))
			loadServerUrls();
	}

	/**
	 * Reads the server list from the preference and starts over at its first server.
	 */
	private static void loadServerUrls()
	{
		serverUrls = Arrays.asList(GetStringPreference(PREF_SERVER_URLS, DEFAULT_SERVER_URLS).split(","));
		serverUrlPointer = 0;
	}

	private static SharedPreferences getPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(instance);
	}

	private static String GetStringPreference(String key, String defaultValue)
	{
		return getPreferences().getString(key, defaultValue);
	}

	public static String GetRoutingUrl()
	{
		return GetStringPreference(PREF_ROUTING_URL, DEFAULT_ROUTING_URL);
	}

	public static String GetStringPreference(String key)
	{
		// Unset keys read as the empty string.
		return GetStringPreference(key, "");
	}

	public static boolean GetBoolPreference(String key)
	{
		return getPreferences().getBoolean(key, false);
	}

	public static void SetPreference(String key, String value)
	{
		// commit writes synchronously, so the value is stored by the time this returns.
		getPreferences().edit().putString(key, value).commit();
	}

	/**
	 * Ends the login: later calls go out without an auth token.
	 */
	public static void Logout()
	{
		IsLoggedIn = false;
		authToken = null;
	}

	public static ProtocolContainer getMessages(int timeoutMs)
	{
		return getMessages(true, timeoutMs);
	}

	/**
	 * Asks the central for the packets waiting for this device.
	 */
	public static ProtocolContainer getMessages(boolean updateContact, int timeoutMs)
	{
		GetMessages gm = new GetMessages();
		gm.HardwareId = SRef.ANDROID_ID;
		// HardwareId tells the central which device is asking.
		return callWebService(new ProtocolContainer(gm), updateContact, timeoutMs);
	}

	public static ProtocolContainer callWebService(ProtocolContainer pc)
	{
		return callWebService(pc, true, DEFAULT_TIMEOUT);
	}

	/**
	 * Posts the packet to the current server and returns its answer, or null when there is none.
	 * With updateContact, an answer counts as contact with the server for the status icon.
	 */
	public static ProtocolContainer callWebService(ProtocolContainer pc, boolean updateContact, int timeoutMs)
	{
		fillIn(pc);
		return post(pc, updateContact, timeoutMs);
	}

	public static void callWebServiceAsync(ProtocolContainer pc, Handler replyHandler)
	{
		callWebServiceAsync(pc, replyHandler, null);
	}

	/**
	 * Posts the packet on a worker thread; the answer, or null, goes to messageHandler on the main
	 * thread. The callers pass no replyHandler.
	 */
	public static void callWebServiceAsync(final ProtocolContainer pc, Handler replyHandler, final IMessageHandler messageHandler)
	{
		// Filled in now, so a Logout right after this call does not change what is sent.
		fillIn(pc);
		// This handler is bound to the main looper, so the reply lands on the main thread
		// whichever thread calls this.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final ProtocolContainer reply = post(pc, true, DEFAULT_TIMEOUT);
				// Without a messageHandler the reply is dropped.
				if (messageHandler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							messageHandler.processMessage(reply);
						}
					});
				}
			}
		}).start();
	}

	private static void fillIn(ProtocolContainer pc)
	{
		// The token is null before login and after Logout, and the car id goes in as Username in
		// decimal text.
		pc.AuthToken = authToken;
		pc.Username = String.valueOf(SRef.carId);
	}

	private static ProtocolContainer post(ProtocolContainer pc, boolean updateContact, int timeoutMs)
	{
		HttpURLConnection conn = null;
		try
		{
			String url = serverUrls.get(serverUrlPointer);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			// The body is the packet's JSON encoded as UTF-8, matching the charset in the header.
			out.write(pc.toJSON().getBytes("UTF-8"));
			out.close();

			// getInputStream throws on an HTTP error status, which also ends in null; Create
			// parses the answer text into a packet.
			ProtocolContainer reply = ProtocolContainer.Create(RestClient.readAll(conn.getInputStream()));
			// Contact is recorded only for a parsed answer, and only while SRef.sicService is
			// bound.
			if (reply != null && updateContact && SRef.sicService != null)
				SRef.sicService.updateLastContact();
			return reply;
		}
		catch (Exception e)
		{
			// Any exception, including a null server list or a malformed url, is logged and
			// reported as null.
			Log.w("Samcom", "callWebService failed: " + e);
			return null;
		}
		finally
		{
			// conn stays null when the url could not be opened.
			if (conn != null)
				conn.disconnect();
		}
	}
}
