/*
 * Tests the app's database against real SQLite files under Robolectric, mostly through AppData's
 * static methods in the order the screens call them. Each test first initialises the database
 * through AppData, then checks the rows, counts, selected flags and refresh times that come back.
 * One test writes files in older schema layouts with raw SQL and opens them through Room with the
 * app's migrations. It then reads the stored version straight from each file. The describe helper
 * turns a subscription list into a string such as "A2- B1-", so one assertion checks order, counts
 * and selection together.
 */
package uk.co.garlevel.remote.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.log.AppData;

/**
 * The database (J15) and the data the subscription, playlist and collection screens keep in it,
 * driven through AppData as the screens call it.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Runs before every test, so each AppData call below has a database to work on.
        AppData.initDatabase(context);
    }

    /** J15: a new file is created at version 5; files of versions 1-4 upgrade, pass the schema check and keep their rows. */
    @Test
    public void createsVersion5AndMigratesVersions1To4() {
        // A query is made first so that the database file has been created before versionOf opens
        // it read-only.
        AppData.getAllCollections();
        assertEquals(5, versionOf(context.getDatabasePath("remote-database")));

        // Each old version gets its own file name, "old-1" to "old-4", so one version's upgrade
        // never sees another version's file.
        for (int version = 1; version <= 4; version++) {
            File file = context.getDatabasePath("old-" + version);
            writeOldDatabase(file, version);
            // allowMainThreadQueries is needed because the DAO calls below run on the test thread,
            // and Room rejects those queries otherwise.
            AppDatabase db = Room.databaseBuilder(context, AppDatabase.class, file.getName())
                    .addMigrations(AppDatabase.ALL_MIGRATIONS).allowMainThreadQueries().build();
            // The first DAO call opens the file, which runs the migrations from the stored version
            // up to 5 and then Room's schema check.
            List<Subscription> subscriptions = db.subscriptionDao().getAll();
            assertEquals("v" + version, "Old Channel", subscriptions.get(0).getTitle());
            // The old row never stored a count, and versions 1 and 2 had no count column at all.
            // An expected count of 1 therefore means the migration works it out from the one link
            // row.
            assertEquals("v" + version, 1, subscriptions.get(0).getNumCollections());
            List<MyCollection> collections = db.collectionDao().getCollectionsForChannel("UC1");
            // The collection is expected to be selected because UC1 is linked to it, not because
            // of any stored flag.
            assertTrue("v" + version, collections.get(0).isSelected());
            Video video = new Video();
            video.setVideoId("vid");
            // The old files have no video table, so this insert and read only pass if the
            // migration created it.
            db.videoDao().insert(video);
            assertEquals(1, db.videoDao().getByIds(Arrays.asList("vid")).size());
            // The file is closed before versionOf opens it again to check that the upgrade left it
            // at version 5.
            db.close();
            assertEquals(5, versionOf(file));
        }
    }

    /** Channel counts and selected flags of the joined queries, re-linking, unlinking, renaming and cascades. */
    @Test
    public void collectionsCountAndSelectTheirChannels() {
        AppData.cacheSubscriptions(context, Arrays.asList(sub("A", "alpha"), sub("B", "Beta"), sub("C", "gamma")));
        // The first element of addCollection's result is used as the new collection's ID.
        int news = (int) AppData.addCollection("News")[0];
        int music = (int) AppData.addCollection("music")[0];
        AppData.addToCollection(news, "A");
        AppData.addToCollection(news, "A"); // OR REPLACE: linking again changes nothing
        AppData.addToCollection(music, "A");
        AppData.addToCollection(news, "B");

        List<Subscription> all = AppData.getSubscriptions(context);
        // In the full list each channel carries its count of collections and none is selected: A
        // is in 2, B in 1 and C in none.
        assertEquals("A2- B1- C0-", describe(all));
        // For one collection, the count is still the channel's total over all collections (A2),
        // while the + marks membership of this collection.
        assertEquals("A2+ B1- C0-", describe(AppData.getAllSubscriptionsForCollection(music)));
        // loadSubscriptions returns only the collection's own channels, all marked selected, with
        // their counts left at 0.
        assertEquals("A0+ B0+", describe(AppData.loadSubscriptions(context, news)));

        List<MyCollection> collections = AppData.getAllCollections();
        // In byte order "News" would come first, because 'N' sorts before 'm'. So "music" coming
        // first shows that collections are not sorted case-sensitively by title.
        assertEquals("music", collections.get(0).getTitle());
        assertEquals(1, collections.get(0).getNumChannels());
        assertEquals(2, collections.get(1).getNumChannels());

        List<MyCollection> forB = AppData.getCollectionsForChannel("B");
        // For a channel, every collection is listed and only those holding the channel are
        // selected. Here "News" comes before "music", unlike the order from getAllCollections.
        assertEquals("News", forB.get(0).getTitle());
        assertTrue(forB.get(0).isSelected());
        assertFalse(forB.get(1).isSelected());

        AppData.removeFromCollection(news, "B");
        AppData.renameCollection(music, "Jazz");
        // Unlinking drops B's count to 0, and renaming leaves the links and counts as they were.
        assertEquals("A2- B0- C0-", describe(AppData.getSubscriptions(context)));
        assertEquals("Jazz", AppData.getCollectionsForChannel("A").get(0).getTitle());

        AppData.deleteCollection(AppData.getCollectionsForChannel("A").get(1)); // News: its links go with it
        // With News deleted, A keeps only its Jazz link, so its count falls from 2 to 1.
        assertEquals("A1- B0- C0-", describe(AppData.getSubscriptions(context)));
        AppData.deleteAllCollections();
        assertEquals(0, AppData.getAllCollections().size());
        // Deleting every collection also resets every channel's count to 0.
        assertEquals("A0- B0- C0-", describe(AppData.getSubscriptions(context)));
    }

    /** A refresh keeps stored rows (OR IGNORE), drops channels no longer subscribed with their links, and null clears. */
    @Test
    public void subscriptionRefreshKeepsIgnoresAndDrops() {
        // Before any refresh has been stored, the refresh time reads "Never".
        assertEquals("Never", AppData.getSubscriptionsRefreshTime(context));
        AppData.cacheSubscriptions(context, Arrays.asList(sub("A", "alpha"), sub("B", "beta")));
        int collection = (int) AppData.addCollection("Mix")[0];
        AppData.addToCollection(collection, "B");
        assertNotEquals("Never", AppData.getSubscriptionsRefreshTime(context));

        // A is already stored, so its new title "renamed" is ignored, while B is dropped because
        // it is missing from this refresh. C is added.
        AppData.cacheSubscriptions(context, Arrays.asList(sub("A", "renamed"), sub("C", "gamma")));
        List<Subscription> all = AppData.getSubscriptions(context);
        assertEquals("A0- C0-", describe(all));
        assertEquals("alpha", all.get(0).getTitle());
        // B's link to Mix went with B, so Mix now counts no channels.
        assertEquals(0, AppData.getAllCollections().get(0).getNumChannels());

        // Passing null clears the stored subscriptions and resets the refresh time to "Never".
        AppData.cacheSubscriptions(context, null);
        assertEquals(0, AppData.getSubscriptions(context).size());
        assertEquals("Never", AppData.getSubscriptionsRefreshTime(context));
    }

    /** Stored playlists come back with Liked Videos; a repeated ID keeps the first title (OR IGNORE); null clears. */
    @Test
    public void playlistsAreReplacedWithLikedVideosAdded() {
        // P1 comes twice, and only the first title, "One", is expected to be kept.
        AppData.cachePlaylists(context, Arrays.asList(new Playlist("P1", "One"), new Playlist("P1", "Again"),
                new Playlist("P2", "Two")));
        List<String> stored = new ArrayList<>();
        for (Playlist playlist : AppData.getPlaylists()) {
            stored.add(playlist.getId() + "=" + playlist.getTitle());
        }
        // Three rows: P1, P2 and the Liked Videos entry with ID "like", which AppData adds itself.
        assertEquals(3, stored.size());
        assertTrue(stored.containsAll(Arrays.asList("P1=One", "P2=Two", "like=Liked Videos")));
        assertNotEquals("Never", AppData.getPlaylistsRefreshTime(context));

        AppData.cachePlaylists(context, null);
        // Clearing with null still leaves the one Liked Videos row.
        assertEquals(1, AppData.getPlaylists().size());
        assertEquals("Never", AppData.getPlaylistsRefreshTime(context));
    }

    /** The Kodi addresses: empty without an address, port 8080 when the port is empty, 9090 for notifications. */
    @Test
    public void kodiUrlsFollowTheSettings() {
        // No IP address is saved yet, so both URLs come back empty.
        assertEquals("", AppData.getHttpUrl(context));
        assertEquals("", AppData.getWebSocketUrl(context));
        context.getSharedPreferences("RemoteData", Context.MODE_PRIVATE).edit()
                .putString("IP_ADDRESS", "127.0.0.1").putString("PORT", "").commit();
        // An empty port falls back to 8080 for HTTP, while the WebSocket URL uses 9090.
        assertEquals("http://127.0.0.1:8080/jsonrpc", AppData.getHttpUrl(context));
        assertEquals("ws://127.0.0.1:9090/jsonrpc", AppData.getWebSocketUrl(context));
        context.getSharedPreferences("RemoteData", Context.MODE_PRIVATE).edit().putString("PORT", "8081").commit();
        // A saved port replaces 8080 in the HTTP URL.
        assertEquals("http://127.0.0.1:8081/jsonrpc", AppData.getHttpUrl(context));
    }

    private static Subscription sub(String id, String title) {
        // The uploads ID is "UU" plus the channel ID, and there is no thumbnail.
        return new Subscription(id, title, "UU" + id, null);
    }

    /** Channel ID, count and + for selected, in list order. */
    private static String describe(List<Subscription> subscriptions) {
        StringBuilder text = new StringBuilder();
        for (Subscription subscription : subscriptions) {
            // For example, channel A in two collections and not selected appends "A2-", with a
            // single space before every entry after the first.
            text.append(text.length() > 0 ? " " : "").append(subscription.getChannelId())
                    .append(subscription.getNumCollections()).append(subscription.isSelected() ? "+" : "-");
        }
        return text.toString();
    }

    private static int versionOf(File file) {
        // The file is opened read-only, so reading its version leaves it unchanged. getVersion
        // returns SQLite's user_version, where the schema version is kept.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return db.getVersion();
        } finally {
            db.close();
        }
    }

    /** A file as the app left it at the given version, with one channel in one collection. */
    private static void writeOldDatabase(File file, int version) {
        // The databases directory may not exist yet in a new test environment, and
        // openOrCreateDatabase needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The numCollections column exists only from version 3 on.
        db.execSQL("CREATE TABLE `my_subscriptions` (`ID` TEXT NOT NULL, `title` TEXT, `uploadsID` TEXT, `thumbnailUrl` TEXT, `selected` INTEGER NOT NULL DEFAULT 0"
                + (version >= 3 ? ", `numCollections` INTEGER NOT NULL DEFAULT 0" : "") + ", PRIMARY KEY(`ID`))");
        db.execSQL("CREATE TABLE `my_playlists` (`ID` TEXT NOT NULL, `title` TEXT, PRIMARY KEY(`ID`))");
        // The collections' selected column exists only from version 2 on.
        db.execSQL("CREATE TABLE `my_collections` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `numChannels` INTEGER NOT NULL"
                + (version >= 2 ? ", `selected` INTEGER NOT NULL DEFAULT 0" : "") + ")");
        db.execSQL("CREATE TABLE `my_collection_subscription` (`collectionID` INTEGER NOT NULL, `channelID` TEXT NOT NULL, "
                + "PRIMARY KEY(`collectionID`, `channelID`), "
                + "FOREIGN KEY(`channelID`) REFERENCES `my_subscriptions`(`ID`) ON UPDATE NO ACTION ON DELETE CASCADE , "
                + "FOREIGN KEY(`collectionID`) REFERENCES `my_collections`(`ID`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The channelID index on the link table exists only from version 4 on.
        if (version >= 4) {
            db.execSQL("CREATE INDEX `index_my_collection_subscription_channelID` ON `my_collection_subscription` (`channelID`)");
        }
        db.execSQL("INSERT INTO my_subscriptions (ID, title) VALUES (?, ?)", new Object[] {"UC1", "Old Channel"});
        // numChannels is stored as 0 even though a link follows, so any count read after the
        // upgrade must be worked out again from the links.
        db.execSQL("INSERT INTO my_collections (title, numChannels) VALUES (?, ?)", new Object[] {"Old", 0});
        // Collection ID 1 is the first ID that AUTOINCREMENT gives in a new table, so this links
        // UC1 to "Old".
        db.execSQL("INSERT INTO my_collection_subscription (collectionID, channelID) VALUES (?, ?)", new Object[] {1, "UC1"});
        // Setting user_version makes Room see the file as this version and run the migrations from
        // it.
        db.setVersion(version);
        db.close();
    }
}
