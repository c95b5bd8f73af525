/*
 * Room DAO for the my_collections table and its links to channels. Writes go through prepared
 * statements or adapters inside a transaction, so each call is applied in full or not at all. The
 * two list queries build MyCollection objects from a cursor. getAllCollections fills numChannels
 * by counting links, and getCollectionsForChannel fills selected from whether a link exists for
 * one channel. Every method refuses to run on the main thread. Deleting a collection removes its
 * link rows through the cascade, once foreign keys are on.
 */
package uk.co.garlevel.remote.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class CollectionDao_Impl implements CollectionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MyCollection> __insertionAdapterOfMyCollection;

  private final EntityDeletionOrUpdateAdapter<MyCollection> __deletionAdapterOfMyCollection;

  /**
   * Shared statements are compiled once and reused; each use must acquire and then release them,
   * as updateTitle and deleteAll do.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateTitle;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CollectionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMyCollection = new EntityInsertionAdapter<MyCollection>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an ID of 0 into NULL, so SQLite assigns the next AUTOINCREMENT value.
        // For example, new MyCollection("Music") with the default id 0 gets a fresh ID, while an
        // object with id 7 replaces row 7.
        return "INSERT OR REPLACE INTO `my_collections` (`ID`,`title`,`numChannels`,`selected`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MyCollection value) {
        stmt.bindLong(1, value.getId());
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        stmt.bindLong(3, value.getNumChannels());
        final int _tmp;
        // SQLite has no boolean type, so selected is stored as 1 or 0.
        _tmp = value.isSelected() ? 1 : 0;
        stmt.bindLong(4, _tmp);
      }
    };
    this.__deletionAdapterOfMyCollection = new EntityDeletionOrUpdateAdapter<MyCollection>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on ID alone; the other fields of the passed object are ignored.
        return "DELETE FROM `my_collections` WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MyCollection value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfUpdateTitle = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE my_collections SET title = ? WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM my_collections";
        return _query;
      }
    };
  }

  @Override
  public long[] insert(MyCollection... collections) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // The returned row IDs line up with the input order, which is how callers learn the ID given
      // to a new collection.
      long[] _result = __insertionAdapterOfMyCollection.insertAndReturnIdsArray(collections);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<MyCollection> getAllCollections() {
    // LEFT OUTER JOIN keeps collections with no linked channels. COUNT(channelID) skips the NULLs
    // such rows produce, so an empty collection gets 0 and one with three links gets 3. selected
    // is always 0 here. Sorting ignores case, so "abc" and "Abc" sort together.
    final String _sql = "SELECT ID, title, COUNT(channelID) AS numChannels, 0 AS selected FROM my_collections "
            + "LEFT OUTER JOIN my_collection_subscription ON collectionID = ID "
            + "GROUP BY ID, title ORDER BY title COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    // false and null mean the cursor is not copied first and the query cannot be cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfNumChannels = CursorUtil.getColumnIndexOrThrow(_cursor, "numChannels");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      // The row count only sizes the list; the loop adds one item for each row.
      final List<MyCollection> _result = new ArrayList<MyCollection>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final MyCollection _item = new MyCollection(_tmpTitle);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfID);
        _item.setId(_tmpId);
        final int _tmpNumChannels;
        _tmpNumChannels = _cursor.getInt(_cursorIndexOfNumChannels);
        _item.setNumChannels(_tmpNumChannels);
        final boolean _tmpSelected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSelected);
        _tmpSelected = _tmp != 0;
        _item.setSelected(_tmpSelected);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object returned to Room's pool even if reading a column
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(MyCollection collection) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMyCollection.handle(collection);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateTitle(int collectionId, String title) {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTitle.acquire();
    // A null title is stored as NULL; an ID with no matching row updates nothing and raises no
    // error.
    if (title == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, title);
    }
    _stmt.bindLong(2, collectionId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends so the compiled statement can be reused by the next
      // call.
      __preparedStmtOfUpdateTitle.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // With foreign keys on, removing every collection also removes every row of
      // my_collection_subscription through the cascade.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<MyCollection> getCollectionsForChannel(String channelId) {
    // The channel test sits in the ON clause, not in WHERE, so every collection still appears
    // once: selected is 1 where a link to this channel exists, else 0. A WHERE test would drop the
    // collections that lack the link. numChannels is fixed at 0 here, and linked collections sort
    // first.
    final String _sql = "SELECT my_collections.ID, my_collections.title, 0 AS numChannels, CASE WHEN my_collection_subscription.collectionID IS NOT NULL THEN 1 ELSE 0 END AS selected "
            + "FROM my_collections LEFT OUTER JOIN my_collection_subscription ON my_collection_subscription.collectionID = my_collections.ID AND my_collection_subscription.channelID = ? ORDER BY selected DESC, title COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null channelId binds NULL, and "= NULL" is never true in SQL, so every collection then
    // comes back with selected 0.
    if (channelId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, channelId);
    }
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfNumChannels = CursorUtil.getColumnIndexOrThrow(_cursor, "numChannels");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final List<MyCollection> _result = new ArrayList<MyCollection>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final MyCollection _item = new MyCollection(_tmpTitle);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfID);
        _item.setId(_tmpId);
        final int _tmpNumChannels;
        _tmpNumChannels = _cursor.getInt(_cursorIndexOfNumChannels);
        _item.setNumChannels(_tmpNumChannels);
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
}
