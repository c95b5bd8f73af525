/*
 * Room database with five DAO accessors and the schema steps that carry an installed database from
 * version 1 up to version 5. Room generates the concrete subclass, and the DAO methods are meant
 * to be called on it. ALL_MIGRATIONS gathers the steps in version order so they can be registered
 * together when the database is built. Each step runs only on devices whose stored version matches
 * its start version, for example a device at version 3 runs only MIGRATION_3_4 and then
 * MIGRATION_4_5.
 */
package uk.co.garlevel.remote.database;

import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class AppDatabase extends RoomDatabase {
    public abstract SubscriptionDao subscriptionDao();
    public abstract PlaylistDao playlistDao();
    public abstract CollectionDao collectionDao();
    public abstract CollectionSubscriptionDao collectionSubscriptionDao();
    public abstract VideoDao videoDao();

    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // DEFAULT 0 is required, because SQLite cannot add a NOT NULL column to a table that
            // already has rows unless the column has a default.
            database.execSQL("ALTER TABLE my_collections ADD COLUMN selected INTEGER NOT NULL DEFAULT 0");
        }
    };

    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE my_subscriptions ADD COLUMN numCollections INTEGER NOT NULL DEFAULT 0");
        }
    };

    private static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE INDEX IF NOT EXISTS index_channelID ON my_collection_subscription (channelID)");
        }
    };

    /**
     * Creates my_videos only; every column but the key may be null, matching the columns expected
     * for that table at version 5.
     */
    private static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Create the table for video metadata
            database.execSQL("CREATE TABLE IF NOT EXISTS my_videos (" +
                            "videoId TEXT PRIMARY KEY NOT NULL, " +
                            "title TEXT, " +
                            "channelId TEXT, " +
                            "channelTitle TEXT, " +
                            "publishedAt INTEGER, " +
                            "duration TEXT, " +
                            "viewCount INTEGER, " +
                            "thumbnailUrl TEXT, " +
                            "description TEXT, " +
                            "dateAdded INTEGER" +
                            ")");
        }
    };

    /**
     * The order and coverage matter: a gap in the chain would leave Room with no path between two
     * versions.
     */
    public static final Migration[] ALL_MIGRATIONS = { MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5 };
}
