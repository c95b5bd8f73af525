/*
 * Stores playlists as (ID, title) rows in my_playlists and reads them back with one fixed extra
 * row added. Every write runs its SQL in a database transaction off the main thread. The clear
 * statement is compiled once and shared between calls through acquire and release.
 */
package uk.co.garlevel.remote.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class PlaylistDaoImpl implements PlaylistDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Playlist> __insertionAdapterOfPlaylist;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public PlaylistDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPlaylist = new EntityInsertionAdapter<Playlist>(__db) {
      @Override
      public String createQuery() {
        // With OR IGNORE, a row that would break a uniqueness constraint is skipped instead of
        // failing the whole batch.
        return "INSERT OR IGNORE INTO `my_playlists` (`ID`,`title`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Playlist value) {
        // A null ID or title is stored as SQL NULL.
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getId());
        }
        if (value.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getTitle());
        }
      }
    };
    new androidx.room.EntityDeletionOrUpdateAdapter<Playlist>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `my_playlists` WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Playlist value) {
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getId());
        }
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM my_playlists";
        return _query;
      }
    };
  }

  @Override
  public void insert(Playlist... playlists) {
    this.__db.assertNotMainThread();
    // setTransactionSuccessful must run before endTransaction, or every row from this call is
    // rolled back. For example, if the third of five playlists throws, none of the five is kept.
    this.__db.beginTransaction();
    try {
      this.__insertionAdapterOfPlaylist.insert(playlists);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  public List<Playlist> getAll() {
    // UNION adds the fixed row ('like', 'Liked Videos') and also drops exact duplicate rows. It
    // needs my_playlists to have exactly two columns, and the result columns take the names ID and
    // title from the first SELECT. There is no ORDER BY, so row order is not guaranteed.
    final String _sql = "SELECT * FROM my_playlists " +
        "UNION SELECT 'like', 'Liked Videos'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotMainThread();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final List<Playlist> _result = new ArrayList<Playlist>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Playlist _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item = new Playlist(_tmpId,_tmpTitle);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object returned to its pool even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void clear() {
    this.__db.assertNotMainThread();
    // The shared compiled DELETE is borrowed here and released only after the transaction ends, so
    // later callers can reuse it.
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
}
