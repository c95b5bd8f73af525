/*
 * Room DAO for my_collection_subscription, the link table between collections and channels. insert
 * and delete each run in their own transaction, bind the collection ID and channel ID, and refuse
 * to run on the main thread.
 */
package uk.co.garlevel.remote.database;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings("unchecked")
public final class CollectionSubscriptionDao_Impl implements CollectionSubscriptionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MyCollectionSubscription> __insertionAdapterOfMyCollectionSubscription;

  private final EntityDeletionOrUpdateAdapter<MyCollectionSubscription> __deletionAdapterOfMyCollectionSubscription;

  public CollectionSubscriptionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMyCollectionSubscription = new EntityInsertionAdapter<MyCollectionSubscription>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means inserting a pair that already exists replaces it instead of failing.
        // With foreign keys on, a pair naming a missing collection or channel is rejected by the
        // constraint.
        return "INSERT OR REPLACE INTO `my_collection_subscription` (`collectionID`,`channelID`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MyCollectionSubscription value) {
        stmt.bindLong(1, value.getCollectionId());
        if (value.getChannelId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getChannelId());
        }
      }
    };
    this.__deletionAdapterOfMyCollectionSubscription = new EntityDeletionOrUpdateAdapter<MyCollectionSubscription>(__db) {
      @Override
      public String createQuery() {
        // Both key columns must match, so only that one link is removed and other links of the
        // same collection or channel stay.
        return "DELETE FROM `my_collection_subscription` WHERE `collectionID` = ? AND `channelID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MyCollectionSubscription value) {
        stmt.bindLong(1, value.getCollectionId());
        if (value.getChannelId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getChannelId());
        }
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM my_collection_subscription";
        return _query;
      }
    };
  }

  @Override
  public void insert(MyCollectionSubscription... collectionSubscriptions) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // All rows go in one transaction: if any row fails, the exception skips
      // setTransactionSuccessful and none of the rows are kept.
      __insertionAdapterOfMyCollectionSubscription.insert(collectionSubscriptions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(MyCollectionSubscription collectionSubscription) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMyCollectionSubscription.handle(collectionSubscription);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
