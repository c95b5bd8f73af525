package app.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import androidx.room.Room;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequestInitializer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.garlevel.remote.database.AppDatabase;
import uk.co.garlevel.remote.database.MyCollection;
import uk.co.garlevel.remote.database.MyCollectionSubscription;
import uk.co.garlevel.remote.database.Playlist;
import uk.co.garlevel.remote.database.Subscription;

/**
 * The app's stored data: the Room database (collections, links, subscriptions, playlists, videos),
 * the Kodi connection settings and the YouTube account, the last two in the "RemoteData"
 * preferences that the settings screen edits.
 */
public class AppData {
    private static final String TAG = "YouTubeRemote";

    private static final String PREFERENCES = "RemoteData";
    private static final String DATABASE_NAME = "remote-database";

    private static final String KEY_IP_ADDRESS = "IP_ADDRESS";
    private static final String KEY_PORT = "PORT";
    private static final String KEY_USERNAME = "USERNAME";
    private static final String KEY_PASSWORD = "PASSWORD";
    private static final String KEY_AUTO_START = "AUTO_START";
    private static final String KEY_SETUP_IGNORED = "SETUP_IGNORED";
    private static final String KEY_ACCOUNT_NAME = "ACCOUNT_NAME";
    private static final String KEY_SUBSCRIPTIONS_TIME = "SUBSCRIPTIONS_REFRESH_TIME";
    private static final String KEY_SUBSCRIPTION_NAMES = "SUBSCRIPTION_NAMES";
    private static final String KEY_PLAYLISTS_TIME = "PLAYLISTS_REFRESH_TIME";

    private static final String DEFAULT_PORT = "8080";
    private static final String WEB_SOCKET_PORT = "9090";

    private static AppDatabase database;

    /** The application the open database belongs to. */
    private static Context databaseContext;

    // ---------------------------------------------------------------------------------------------
    // Data part
    // ---------------------------------------------------------------------------------------------

    /**
     * Opens the database once per application, upgrading older files through ALL_MIGRATIONS. The
     * screens read and write from the main thread, so main-thread queries are allowed.
     */
    public static synchronized void initDatabase(Context context) {
        Context appContext = context.getApplicationContext();
        if (database != null && databaseContext == appContext) {
            return;
        }
        if (database != null) {
            database.close();
        }
        database = Room.databaseBuilder(appContext, AppDatabase.class, DATABASE_NAME)
                .addMigrations(AppDatabase.ALL_MIGRATIONS)
                .allowMainThreadQueries()
                .build();
        databaseContext = appContext;
    }

    /** The open database; initDatabase must have run. */
    static AppDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("AppData.initDatabase has not been called");
        }
        return database;
    }

    private static AppDatabase getDatabase(Context context) {
        initDatabase(context);
        return database;
    }

    /**
     * Creates a collection with the given title.
     *
     * @return the new collection's row ids
     */
    public static long[] addCollection(String title) {
        return getDatabase().collectionDao().insert(new MyCollection(title));
    }

    /** Every collection with its channel count. */
    public static List<MyCollection> getAllCollections() {
        return getDatabase().collectionDao().getAllCollections();
    }

    /** Renames a collection. */
    public static void renameCollection(int collectionId, String title) {
        getDatabase().collectionDao().updateTitle(collectionId, title);
    }

    /** Deletes a collection; its channel links go with it. */
    public static void deleteCollection(MyCollection collection) {
        getDatabase().collectionDao().delete(collection);
    }

    /** Every collection, with those the channel is in selected. */
    public static List<MyCollection> getCollectionsForChannel(String channelId) {
        return getDatabase().collectionDao().getCollectionsForChannel(channelId);
    }

    /** Puts a channel into a collection; linking it again changes nothing. */
    public static void addToCollection(int collectionId, String channelId) {
        getDatabase().collectionSubscriptionDao().insert(new MyCollectionSubscription(collectionId, channelId));
    }

    /** Takes a channel out of a collection. */
    public static void removeFromCollection(int collectionId, String channelId) {
        getDatabase().collectionSubscriptionDao().delete(new MyCollectionSubscription(collectionId, channelId));
    }

    /** Deletes every collection and so every link. */
    public static void deleteAllCollections() {
        getDatabase().collectionDao().deleteAll();
    }

    /** Empties the video cache. */
    public static void deleteCachedVideos() {
        getDatabase().videoDao().clear();
    }

    /** The stored subscriptions, by title, each with the number of collections it is in. */
    public static List<Subscription> getSubscriptions(Context context) {
        return getDatabase(context).subscriptionDao().getAll();
    }

    /**
     * Stores the account's subscriptions, drops stored ones that are no longer among them and
     * records the time. Null clears them all (and with them every collection link).
     */
    public static void cacheSubscriptions(Context context, List<Subscription> subscriptions) {
        AppDatabase db = getDatabase(context);
        if (subscriptions == null) {
            db.subscriptionDao().clear();
            getPreferences(context).edit().remove(KEY_SUBSCRIPTIONS_TIME).apply();
            return;
        }
        List<String> ids = new ArrayList<>();
        for (Subscription subscription : subscriptions) {
            ids.add(subscription.getChannelId());
        }
        db.subscriptionDao().insert(subscriptions.toArray(new Subscription[0]));
        db.subscriptionDao().deleteNotIn(ids);
        getPreferences(context).edit().putString(KEY_SUBSCRIPTIONS_TIME, now()).apply();
    }

    /** Keeps the subscribed channels' titles; null clears them. */
    public static void storeSubscriptionNames(Context context, List<Subscription> subscriptions) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (subscriptions == null) {
            editor.remove(KEY_SUBSCRIPTION_NAMES).apply();
            return;
        }
        Set<String> names = new HashSet<>();
        for (Subscription subscription : subscriptions) {
            if (subscription.getTitle() != null) {
                names.add(subscription.getTitle());
            }
        }
        editor.putStringSet(KEY_SUBSCRIPTION_NAMES, names).apply();
    }

    /** When the subscriptions were last stored, or "Never". */
    public static String getSubscriptionsRefreshTime(Context context) {
        return getPreferences(context).getString(KEY_SUBSCRIPTIONS_TIME, "Never");
    }

    /** The channels in a collection. */
    public static List<Subscription> loadSubscriptions(Context context, int collectionId) {
        return getDatabase(context).subscriptionDao().getSubscriptionsForCollection(collectionId);
    }

    /** Every channel, those in the collection selected and listed first. */
    public static List<Subscription> getAllSubscriptionsForCollection(int collectionId) {
        return getDatabase().subscriptionDao().getAllForCollection(collectionId);
    }

    /** The stored playlists plus Liked Videos. */
    public static List<Playlist> getPlaylists() {
        return getDatabase().playlistDao().getAll();
    }

    /**
     * Replaces the stored playlists and records the time. Null clears them.
     */
    public static void cachePlaylists(Context context, List<Playlist> playlists) {
        AppDatabase db = getDatabase(context);
        db.playlistDao().clear();
        if (playlists == null) {
            getPreferences(context).edit().remove(KEY_PLAYLISTS_TIME).apply();
            return;
        }
        db.playlistDao().insert(playlists.toArray(new Playlist[0]));
        getPreferences(context).edit().putString(KEY_PLAYLISTS_TIME, now()).apply();
    }

    /** When the playlists were last stored, or "Never". */
    public static String getPlaylistsRefreshTime(Context context) {
        return getPreferences(context).getString(KEY_PLAYLISTS_TIME, "Never");
    }

    // ---------------------------------------------------------------------------------------------
    // Kodi part
    // ---------------------------------------------------------------------------------------------

    public static String getIpAddress(Context context) {
        return getPreferences(context).getString(KEY_IP_ADDRESS, "");
    }

    private static String getPort(Context context) {
        String port = getPreferences(context).getString(KEY_PORT, DEFAULT_PORT);
        return TextUtils.isEmpty(port) ? DEFAULT_PORT : port;
    }

    /** Kodi's JSON-RPC address, "" while no Kodi address is set. */
    public static String getHttpUrl(Context context) {
        String address = getIpAddress(context);
        if (TextUtils.isEmpty(address)) {
            return "";
        }
        return "http://" + address + ":" + getPort(context) + "/jsonrpc";
    }

    /** Kodi's notification socket, "" while no Kodi address is set. */
    public static String getWebSocketUrl(Context context) {
        String address = getIpAddress(context);
        if (TextUtils.isEmpty(address)) {
            return "";
        }
        return "ws://" + address + ":" + WEB_SOCKET_PORT + "/jsonrpc";
    }

    public static String getUsername(Context context) {
        return getPreferences(context).getString(KEY_USERNAME, "");
    }

    public static String getPassword(Context context) {
        return getPreferences(context).getString(KEY_PASSWORD, "");
    }

    /** Whether queued videos start playing when Kodi is idle; on by default. */
    public static boolean isAutoStartEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_AUTO_START, true);
    }

    /** Whether the user chose never to be asked for the Kodi setup. */
    public static boolean isSetupIgnored(Context context) {
        return getPreferences(context).getBoolean(KEY_SETUP_IGNORED, false);
    }

    public static void setSetupIgnored(Context context, boolean ignored) {
        getPreferences(context).edit().putBoolean(KEY_SETUP_IGNORED, ignored).apply();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Writes a message to the log; a null message is logged as "null". */
    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    // ---------------------------------------------------------------------------------------------
    // Account part
    // ---------------------------------------------------------------------------------------------

    public static void setAccountName(Context context, String accountName) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (accountName == null) {
            editor.remove(KEY_ACCOUNT_NAME);
        } else {
            editor.putString(KEY_ACCOUNT_NAME, accountName);
        }
        editor.apply();
    }

    public static void setCredential(Context context, Credential credential) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (credential == null) {
            editor.remove("ACCESS_TOKEN").remove("REFRESH_TOKEN").remove("TOKEN_EXPIRES");
        } else {
            editor.putString("ACCESS_TOKEN", credential.getAccessToken());
            editor.putString("REFRESH_TOKEN", credential.getRefreshToken());
            Long expires = credential.getExpirationTimeMilliseconds();
            editor.putLong("TOKEN_EXPIRES", expires == null ? 0L : expires);
        }
        editor.apply();
    }

    public static Credential getCredential(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String accessToken = preferences.getString("ACCESS_TOKEN", null);
        String refreshToken = preferences.getString("REFRESH_TOKEN", null);
        if (accessToken == null && refreshToken == null) {
            return null;
        }
        long expires = preferences.getLong("TOKEN_EXPIRES", 0L);
        return YouTubeAuth.newCredential(context.getApplicationContext())
                .setAccessToken(accessToken)
                .setRefreshToken(refreshToken)
                .setExpirationTimeMilliseconds(expires == 0L ? null : expires);
    }

    public static GoogleAccountCredential createYouTubeCredential(Context context) {
        return GoogleAccountCredential.usingOAuth2(context.getApplicationContext(),
                java.util.Collections.singleton(com.google.api.services.youtube.YouTubeScopes.YOUTUBE_READONLY))
                .setBackOff(new com.google.api.client.util.ExponentialBackOff())
                .setSelectedAccountName(getPreferences(context).getString(KEY_ACCOUNT_NAME, null));
    }

    /**
     * The stored Credential, else the chosen account's GoogleAccountCredential, else null.
     */
    public static HttpRequestInitializer getCredentialOrFallback(Context context) {
        Credential credential = getCredential(context);
        if (credential != null) {
            return credential;
        }
        if (getPreferences(context).getString(KEY_ACCOUNT_NAME, null) != null) {
            return createYouTubeCredential(context);
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String now() {
        return DateFormat.getDateTimeInstance().format(new Date());
    }
}
