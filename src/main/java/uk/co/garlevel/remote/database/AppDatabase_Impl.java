/*
 * Concrete Room database that creates, opens, checks and clears the SQLite schema, and hands out
 * one shared instance of each DAO. createOpenHelper wires a RoomOpenHelper delegate into the
 * platform open helper. On first install, createAllTables builds the version 5 tables directly. On
 * later opens, Room runs the registered migrations, then onValidateSchema compares each table with
 * the expected layout. onOpen turns on foreign keys, which the cascade rules of
 * my_collection_subscription rely on. Each DAO accessor builds its implementation lazily on first
 * use, passing this database in, and later calls return the same object.
 */
package uk.co.garlevel.remote.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // volatile lets the unlocked first read in the accessor below see a DAO fully built by another
  // thread; the same holds for the four fields that follow.
  private volatile SubscriptionDao subscriptionDao;

  private volatile PlaylistDao playlistDao;

  private volatile CollectionDao collectionDao;

  private volatile CollectionSubscriptionDao collectionSubscriptionDao;

  private volatile VideoDao videoDao;

  @Override
  public CollectionDao collectionDao() {
    // Double-checked lazy creation: the fast path skips the lock once the DAO exists, and the
    // second null check inside the lock stops two racing threads from each building one.
    if (collectionDao != null) {
      return collectionDao;
    } else {
      synchronized(this) {
        if(collectionDao == null) {
          collectionDao = new CollectionDao_Impl(this);
        }
        return collectionDao;
      }
    }
  }

  @Override
  public CollectionSubscriptionDao collectionSubscriptionDao() {
    if (collectionSubscriptionDao != null) {
      return collectionSubscriptionDao;
    } else {
      synchronized(this) {
        if(collectionSubscriptionDao == null) {
          collectionSubscriptionDao = new CollectionSubscriptionDao_Impl(this);
        }
        return collectionSubscriptionDao;
      }
    }
  }

  @Override
  public PlaylistDao playlistDao() {
    if (playlistDao != null) {
      return playlistDao;
    } else {
      synchronized(this) {
        if(playlistDao == null) {
          playlistDao = new PlaylistDaoImpl(this);
        }
        return playlistDao;
      }
    }
  }

  @Override
  public SubscriptionDao subscriptionDao() {
    if (subscriptionDao != null) {
      return subscriptionDao;
    } else {
      synchronized(this) {
        if(subscriptionDao == null) {
          subscriptionDao = new SubscriptionDaoImpl(this);
        }
        return subscriptionDao;
      }
    }
  }

  @Override
  public VideoDao videoDao() {
    if (videoDao != null) {
      return videoDao;
    } else {
      synchronized(this) {
        if(videoDao == null) {
          videoDao = new VideoDaoImpl(this);
        }
        return videoDao;
      }
    }
  }

  // Empties every table in one transaction; foreign keys are checked only at its end.
  @Override
  public void clearAllTables() {
    // Room throws if this runs on the main thread, since bulk deletes can block for a long time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // The link table is emptied before my_subscriptions and my_collections, the two tables its
      // foreign keys point to.
      _db.execSQL("DELETE FROM `my_collection_subscription`");
      _db.execSQL("DELETE FROM `my_subscriptions`");
      _db.execSQL("DELETE FROM `my_playlists`");
      _db.execSQL("DELETE FROM `my_collections`");
      _db.execSQL("DELETE FROM `my_videos`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even if a DELETE throws; without setTransactionSuccessful having been reached, the
      // whole clear is rolled back and no table is left half emptied.
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These five table names are the ones whose changes Room reports to observers; a new table
    // must be added here to be tracked.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "my_subscriptions","my_playlists","my_collections","my_collection_subscription","my_videos");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // 5 is the schema version this helper expects; it must match the end version of the last
    // migration in AppDatabase.ALL_MIGRATIONS.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs only when the database file is new, so a fresh install gets the version 5 layout at
        // once and no migrations run.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `my_subscriptions` (`ID` TEXT NOT NULL, `title` TEXT, `uploadsID` TEXT, `thumbnailUrl` TEXT, `numCollections` INTEGER NOT NULL, `selected` INTEGER NOT NULL, PRIMARY KEY(`ID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `my_playlists` (`ID` TEXT NOT NULL, `title` TEXT, PRIMARY KEY(`ID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `my_collections` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `numChannels` INTEGER NOT NULL, `selected` INTEGER NOT NULL)");
        // Composite primary key (collectionID, channelID) keeps each pair unique, and ON DELETE
        // CASCADE removes link rows when their subscription or collection is deleted, provided
        // foreign keys are on (see onOpen).
        _db.execSQL("CREATE TABLE IF NOT EXISTS `my_collection_subscription` (`collectionID` INTEGER NOT NULL, `channelID` TEXT NOT NULL, PRIMARY KEY(`collectionID`, `channelID`), FOREIGN KEY(`channelID`) REFERENCES `my_subscriptions`(`ID`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`collectionID`) REFERENCES `my_collections`(`ID`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_my_collection_subscription_channelID` ON `my_collection_subscription` (`channelID`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `my_videos` (`videoId` TEXT NOT NULL, `title` TEXT, `channelId` TEXT, `channelTitle` TEXT, `publishedAt` INTEGER, `duration` TEXT, `viewCount` INTEGER, `thumbnailUrl` TEXT, `description` TEXT, `dateAdded` INTEGER, PRIMARY KEY(`videoId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash stored here must equal the first hash passed to RoomOpenHelper below; Room
        // compares the two on open to detect a schema that does not match this code.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f9b250f272e62b6705af300d17d97bd2')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `my_subscriptions`");
        _db.execSQL("DROP TABLE IF EXISTS `my_playlists`");
        _db.execSQL("DROP TABLE IF EXISTS `my_collections`");
        _db.execSQL("DROP TABLE IF EXISTS `my_collection_subscription`");
        _db.execSQL("DROP TABLE IF EXISTS `my_videos`");
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored before anything else so that later Room calls in this open see the live database.
        mDatabase = _db;
        // SQLite leaves foreign key enforcement off for each new connection, so without this the
        // cascade deletes and reference checks on my_collection_subscription would not happen.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the change tracking for the tables listed in createInvalidationTracker; it needs
        // the open database, so it follows the two steps above.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS sync triggers before migrations alter tables; the schema here has no FTS
        // tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsMySubscriptions = new HashMap<String, TableInfo.Column>(6);
        // Column arguments are name, SQL type, not-null flag, position in the primary key (0 for
        // none), default value and origin; here ID is the first and only key column.
        _columnsMySubscriptions.put("ID", new TableInfo.Column("ID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMySubscriptions.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMySubscriptions.put("uploadsID", new TableInfo.Column("uploadsID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMySubscriptions.put("thumbnailUrl", new TableInfo.Column("thumbnailUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMySubscriptions.put("numCollections", new TableInfo.Column("numCollections", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMySubscriptions.put("selected", new TableInfo.Column("selected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMySubscriptions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMySubscriptions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMySubscriptions = new TableInfo("my_subscriptions", _columnsMySubscriptions, _foreignKeysMySubscriptions, _indicesMySubscriptions);
        final TableInfo _existingMySubscriptions = TableInfo.read(_db, "my_subscriptions");
        if (! _infoMySubscriptions.equals(_existingMySubscriptions)) {
          return new RoomOpenHelper.ValidationResult(false, "my_subscriptions(uk.co.garlevel.remote.database.MySubscription).\n"
                  + " Expected:\n" + _infoMySubscriptions + "\n"
                  + " Found:\n" + _existingMySubscriptions);
        }
        final HashMap<String, TableInfo.Column> _columnsMyPlaylists = new HashMap<String, TableInfo.Column>(2);
        _columnsMyPlaylists.put("ID", new TableInfo.Column("ID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyPlaylists.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMyPlaylists = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMyPlaylists = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMyPlaylists = new TableInfo("my_playlists", _columnsMyPlaylists, _foreignKeysMyPlaylists, _indicesMyPlaylists);
        final TableInfo _existingMyPlaylists = TableInfo.read(_db, "my_playlists");
        if (! _infoMyPlaylists.equals(_existingMyPlaylists)) {
          return new RoomOpenHelper.ValidationResult(false, "my_playlists(uk.co.garlevel.remote.database.MyPlaylist).\n"
                  + " Expected:\n" + _infoMyPlaylists + "\n"
                  + " Found:\n" + _existingMyPlaylists);
        }
        final HashMap<String, TableInfo.Column> _columnsMyCollections = new HashMap<String, TableInfo.Column>(4);
        _columnsMyCollections.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyCollections.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyCollections.put("numChannels", new TableInfo.Column("numChannels", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyCollections.put("selected", new TableInfo.Column("selected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMyCollections = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMyCollections = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMyCollections = new TableInfo("my_collections", _columnsMyCollections, _foreignKeysMyCollections, _indicesMyCollections);
        final TableInfo _existingMyCollections = TableInfo.read(_db, "my_collections");
        if (! _infoMyCollections.equals(_existingMyCollections)) {
          return new RoomOpenHelper.ValidationResult(false, "my_collections(uk.co.garlevel.remote.database.MyCollection).\n"
                  + " Expected:\n" + _infoMyCollections + "\n"
                  + " Found:\n" + _existingMyCollections);
        }
        final HashMap<String, TableInfo.Column> _columnsMyCollectionSubscription = new HashMap<String, TableInfo.Column>(2);
        // The two key columns carry positions 1 and 2, so the check also covers the order of the
        // composite key.
        _columnsMyCollectionSubscription.put("collectionID", new TableInfo.Column("collectionID", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyCollectionSubscription.put("channelID", new TableInfo.Column("channelID", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMyCollectionSubscription = new HashSet<TableInfo.ForeignKey>(2);
        // Arguments are the referenced table, the ON DELETE action, the ON UPDATE action, the
        // local columns and the referenced columns.
        _foreignKeysMyCollectionSubscription.add(new TableInfo.ForeignKey("my_subscriptions", "CASCADE", "NO ACTION",Arrays.asList("channelID"),Arrays.asList("ID")));
        _foreignKeysMyCollectionSubscription.add(new TableInfo.ForeignKey("my_collections", "CASCADE", "NO ACTION",Arrays.asList("collectionID"),Arrays.asList("ID")));
        final HashSet<TableInfo.Index> _indicesMyCollectionSubscription = new HashSet<TableInfo.Index>(1);
        // false marks the index as not unique; the name must be the one the table actually
        // carries, or the comparison fails.
        _indicesMyCollectionSubscription.add(new TableInfo.Index("index_my_collection_subscription_channelID", false, Arrays.asList("channelID")));
        final TableInfo _infoMyCollectionSubscription = new TableInfo("my_collection_subscription", _columnsMyCollectionSubscription, _foreignKeysMyCollectionSubscription, _indicesMyCollectionSubscription);
        final TableInfo _existingMyCollectionSubscription = TableInfo.read(_db, "my_collection_subscription");
        if (! _infoMyCollectionSubscription.equals(_existingMyCollectionSubscription)) {
          return new RoomOpenHelper.ValidationResult(false, "my_collection_subscription(uk.co.garlevel.remote.database.MyCollectionSubscription).\n"
                  + " Expected:\n" + _infoMyCollectionSubscription + "\n"
                  + " Found:\n" + _existingMyCollectionSubscription);
        }
        final HashMap<String, TableInfo.Column> _columnsMyVideos = new HashMap<String, TableInfo.Column>(10);
        _columnsMyVideos.put("videoId", new TableInfo.Column("videoId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyVideos.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyVideos.put("channelId", new TableInfo.Column("channelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyVideos.put("channelTitle", new TableInfo.Column("channelTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyVideos.put("publishedAt", new TableInfo.Column("publishedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyVideos.put("duration", new TableInfo.Column("duration", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyVideos.put("viewCount", new TableInfo.Column("viewCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyVideos.put("thumbnailUrl", new TableInfo.Column("thumbnailUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyVideos.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMyVideos.put("dateAdded", new TableInfo.Column("dateAdded", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMyVideos = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMyVideos = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMyVideos = new TableInfo("my_videos", _columnsMyVideos, _foreignKeysMyVideos, _indicesMyVideos);
        final TableInfo _existingMyVideos = TableInfo.read(_db, "my_videos");
        if (! _infoMyVideos.equals(_existingMyVideos)) {
          return new RoomOpenHelper.ValidationResult(false, "my_videos(uk.co.garlevel.remote.database.YouTubeVideo).\n"
                  + " Expected:\n" + _infoMyVideos + "\n"
                  + " Found:\n" + _existingMyVideos);
        }
        // Reached only when every table matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f9b250f272e62b6705af300d17d97bd2", "0eecc0ecadf2dad70ba270ad42160f63");
    // The platform helper gets the context, the file name from the configuration and the Room
    // callback above, then the factory in the configuration builds it; Room drives creation,
    // upgrade and open through that callback.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }
}
