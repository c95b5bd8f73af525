/*
 * Stores channel subscriptions in my_subscriptions and reads them joined with
 * my_collection_subscription, which links channel IDs to collection IDs. Reads count how many
 * collections each channel belongs to, and can mark whether it is in one given collection. Each
 * row becomes a Subscription whose count and selected flag are set after construction. Writes run
 * in transactions off the main thread. The clear statement is compiled once and shared, while
 * deleteNotIn compiles fresh SQL sized to its argument list.
 */
package uk.co.garlevel.remote.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class SubscriptionDaoImpl implements SubscriptionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Subscription> __insertionAdapterOfSubscription;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public SubscriptionDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSubscription = new EntityInsertionAdapter<Subscription>(__db) {
      @Override
      public String createQuery() {
        // All six columns are written, so numCollections and selected are persisted along with the
        // channel fields. OR IGNORE skips a row that would break a uniqueness constraint rather
        // than failing the batch.
        return "INSERT OR IGNORE INTO `my_subscriptions` (`ID`,`title`,`uploadsID`,`thumbnailUrl`,`numCollections`,`selected`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Subscription value) {
        // Nullable strings are stored as SQL NULL.
        if (value.getChannelId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getChannelId());
        }
        if (value.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getTitle());
        }
        if (value.getUploadsId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getUploadsId());
        }
        if (value.getThumbnailUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getThumbnailUrl());
        }
        statement.bindLong(5, value.getNumCollections());
        final int _tmp;
        // SQLite has no boolean type, so selected is stored as 1 or 0. The read methods turn it
        // back into a boolean with != 0.
        _tmp = value.isSelected() ? 1 : 0;
        statement.bindLong(6, _tmp);
      }
    };
    new androidx.room.EntityDeletionOrUpdateAdapter<Subscription>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `my_subscriptions` WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Subscription value) {
        if (value.getChannelId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getChannelId());
        }
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM my_subscriptions";
        return _query;
      }
    };
  }

  @Override
  public void insert(Subscription... subscriptions) {
    this.__db.assertNotMainThread();
    this.__db.beginTransaction();
    try {
      this.__insertionAdapterOfSubscription.insert(subscriptions);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public List<Subscription> getAll() {
    // The LEFT OUTER JOIN keeps channels that are in no collection. COUNT(collectionID) counts
    // only non-null matches, so such channels get 0. A channel linked to collections 2 and 5 joins
    // to two rows and gets 2. NOCASE sorts titles without regard to ASCII case.
    final String _sql = "SELECT ID, title, uploadsID, thumbnailUrl, COUNT(collectionID) AS numCollections, selected FROM my_subscriptions LEFT OUTER JOIN my_collection_subscription ON channelID = ID GROUP BY ID, title ORDER BY title COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotMainThread();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfUploadsId = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadsID");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfNumCollections = CursorUtil.getColumnIndexOrThrow(_cursor, "numCollections");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final List<Subscription> _result = new ArrayList<Subscription>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Subscription _item;
        final String _tmpChannelId;
        _tmpChannelId = _cursor.getString(_cursorIndexOfChannelId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpUploadsId;
        _tmpUploadsId = _cursor.getString(_cursorIndexOfUploadsId);
        final String _tmpThumbnailUrl;
        _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        _item = new Subscription(_tmpChannelId,_tmpTitle,_tmpUploadsId,_tmpThumbnailUrl);
        final int _tmpNumCollections;
        _tmpNumCollections = _cursor.getInt(_cursorIndexOfNumCollections);
        // numCollections and selected are not constructor arguments, so they are set on the item
        // after it is built.
        _item.setNumCollections(_tmpNumCollections);
        final boolean _tmpSelected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        _tmpSelected = _tmp != 0;
        _item.setSelected(_tmpSelected);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void clear() {
    this.__db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfClear.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public List<Subscription> getAllForCollection(int collectionId) {
    // The collection filter sits in the join's ON clause, not in a WHERE, so every channel is
    // returned and only members of the given collection get selected = 1. The CollectionCount
    // subquery counts links across all collections. Example for collection 3: a channel in
    // collections 3 and 7 gives selected 1 and numCollections 2; a channel only in 7 gives 0 and
    // 1. Selected rows sort first.
    final String _sql = "SELECT my_subscriptions.ID, my_subscriptions.title, my_subscriptions.uploadsID, my_subscriptions.thumbnailUrl, CollectionCount.numCollections, CASE WHEN my_collection_subscription.collectionID IS NOT NULL THEN 1 ELSE 0 END AS selected FROM my_subscriptions LEFT OUTER JOIN my_collection_subscription ON my_collection_subscription.channelID = my_subscriptions.ID AND my_collection_subscription.collectionID = ? INNER JOIN (SELECT ID, COUNT(collectionID) AS numCollections FROM my_subscriptions LEFT OUTER JOIN my_collection_subscription ON channelID = ID GROUP BY ID, title) AS CollectionCount ON CollectionCount.ID = my_subscriptions.ID ORDER BY selected DESC, title COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds the collection ID to the query's only placeholder; placeholder indexes start at 1.
    _statement.bindLong(_argIndex, collectionId);
    this.__db.assertNotMainThread();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfUploadsId = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadsID");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfNumCollections = CursorUtil.getColumnIndexOrThrow(_cursor, "numCollections");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final List<Subscription> _result = new ArrayList<Subscription>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Subscription _item;
        final String _tmpChannelId;
        _tmpChannelId = _cursor.getString(_cursorIndexOfChannelId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpUploadsId;
        _tmpUploadsId = _cursor.getString(_cursorIndexOfUploadsId);
        final String _tmpThumbnailUrl;
        _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        _item = new Subscription(_tmpChannelId,_tmpTitle,_tmpUploadsId,_tmpThumbnailUrl);
        final int _tmpNumCollections;
        _tmpNumCollections = _cursor.getInt(_cursorIndexOfNumCollections);
        _item.setNumCollections(_tmpNumCollections);
        final boolean _tmpSelected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        _tmpSelected = _tmp != 0;
        _item.setSelected(_tmpSelected);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Subscription> getSubscriptionsForCollection(int collectionId) {
    // The INNER JOIN returns only channels linked to the collection. numCollections is the
    // constant 0 and selected the constant 1; neither is computed from the links.
    final String _sql = "SELECT my_subscriptions.ID, my_subscriptions.title, my_subscriptions.uploadsID, my_subscriptions.thumbnailUrl, 0 AS numCollections, 1 As selected FROM my_subscriptions INNER JOIN my_collection_subscription ON my_collection_subscription.channelID = my_subscriptions.ID AND my_collection_subscription.collectionID = ? ORDER BY title COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, collectionId);
    this.__db.assertNotMainThread();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfUploadsId = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadsID");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfNumCollections = CursorUtil.getColumnIndexOrThrow(_cursor, "numCollections");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final List<Subscription> _result = new ArrayList<Subscription>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Subscription _item;
        final String _tmpChannelId;
        _tmpChannelId = _cursor.getString(_cursorIndexOfChannelId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpUploadsId;
        _tmpUploadsId = _cursor.getString(_cursorIndexOfUploadsId);
        final String _tmpThumbnailUrl;
        _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        _item = new Subscription(_tmpChannelId,_tmpTitle,_tmpUploadsId,_tmpThumbnailUrl);
        final int _tmpNumCollections;
        _tmpNumCollections = _cursor.getInt(_cursorIndexOfNumCollections);
        _item.setNumCollections(_tmpNumCollections);
        final boolean _tmpSelected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        _tmpSelected = _tmp != 0;
        _item.setSelected(_tmpSelected);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteNotIn(List<String> ids) {
    this.__db.assertNotMainThread();
    // The list gets one placeholder per id, so three ids give NOT IN (?,?,?). Because the size
    // changes, the statement is compiled on each call instead of being shared.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM my_subscriptions WHERE ID NOT IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = this.__db.compileStatement(_sql);
    int _argIndex = 1;
    // Ids are bound in list order to positions 1 to n. A null entry makes NOT IN evaluate to NULL
    // for every row, so nothing is deleted. An empty list yields NOT IN (), which SQLite treats as
    // true, so every row is deleted.
    for (String _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Only the execution is wrapped in the transaction, because the statement was compiled and
    // bound above.
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }
}
