package uk.co.garlevel.remote.database;

import android.database.Cursor;

import androidx.room.c_2;
import androidx.room.j_2;
import androidx.room.m;
import androidx.room.p;
import androidx.room.s.b;

import d.o.a.f_2;

import java.util.ArrayList;
import java.util.List;

public final class PlaylistDaoImpl implements PlaylistDao {
  private final j_2 __db;

  private final c_2<Playlist> __insertionAdapterOfPlaylist;

  private final p __preparedStmtOfClear;

  public PlaylistDaoImpl(j_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfPlaylist = new c_2<Playlist>(__db) {
      @Override
      public String c() {
        // OR IGNORE makes a duplicate ID a silent no-op, so inserting a playlist again never
        // updates its stored title.
        return "INSERT OR IGNORE INTO `my_playlists` (`ID`,`title`) VALUES (?,?)";
      }

      @Override
      public void a(f_2 statement, Playlist value) {
        // A null ID or title is bound as SQL NULL. Parameters are 1-based and follow the column
        // order ID, title.
        if (value.getId() == null) {
          statement.a(1);
        } else {
          statement.a(1, value.getId());
        }
        if (value.getTitle() == null) {
          statement.a(2);
        } else {
          statement.a(2, value.getTitle());
        }
      }
    };
    new androidx.room.b<Playlist>(__db) {
      @Override
      public String c() {
        return "DELETE FROM `my_playlists` WHERE `ID` = ?";
      }

      @Override
      public void a(f_2 statement, Playlist value) {
        if (value.getId() == null) {
          statement.a(1);
        } else {
          statement.a(1, value.getId());
        }
      }
    };
    this.__preparedStmtOfClear = new p(__db) {
      @Override
      public String c() {
        final String _query = "DELETE FROM my_playlists";
        return _query;
      }
    };
  }

  @Override
  public void insert(Playlist... playlist) {
    this.__db.b();
    this.__db.c();
    try {
      this.__insertionAdapterOfPlaylist.a(playlist);
      this.__db.l();
    } finally {
      this.__db.f();
    }
  }

  /**
   * The "Liked Videos" row is never stored; it is added to every result at read time with 'like'
   * as its ID, so clear() cannot remove it. UNION drops duplicate rows, so a stored row with
   * exactly the same ID and title merges with it. There is no ORDER BY, so row order is not fixed.
   */
  public List<Playlist> getAll() {
    final String _sql = "SELECT * FROM my_playlists " +
        "UNION SELECT 'like', 'Liked Videos'";
    final m _statement = m.b(_sql, 0);
    this.__db.b();
    final Cursor _cursor = androidx.room.s.c_2.a(__db, _statement, false, null);
    try {
      // A UNION takes its column names from the first SELECT, so the literal row's values are read
      // under ID and title here too.
      final int _cursorIndexOfId = b.a(_cursor, "ID");
      final int _cursorIndexOfTitle = b.a(_cursor, "title");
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
      // The cursor and the statement are released on every exit, including when reading a row
      // throws.
      _cursor.close();
      _statement.b();
    }
  }

  @Override
  public void clear() {
    this.__db.b();
    final f_2 _stmt = this.__preparedStmtOfClear.a();
    this.__db.c();
    try {
      _stmt.l();
      this.__db.l();
    } finally {
      this.__db.f();
      this.__preparedStmtOfClear.a(_stmt);
    }
  }
}
