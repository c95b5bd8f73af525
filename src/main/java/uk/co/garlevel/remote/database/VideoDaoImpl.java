/*
 * Caches Video objects in my_videos, writing all ten fields and reading chosen rows back by id.
 * Dates and the view count go through LongConverters to and from Long columns. Each write runs in
 * a transaction off the main thread. The expiry and clear statements are compiled once and shared,
 * while getByIds builds SQL sized to its id list.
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
import com.google.api.client.util.DateTime;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public final class VideoDaoImpl implements VideoDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Video> __insertionAdapterOfVideo;

  private final SharedSQLiteStatement __preparedStmtOfDeleteExpired;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public VideoDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVideo = new EntityInsertionAdapter<Video>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE deletes a conflicting row and inserts the new one. Inserting the same video
        // again therefore overwrites every column, dateAdded included, with the new object's
        // values.
        return "INSERT OR REPLACE INTO `my_videos` (`videoId`,`title`,`channelId`,`channelTitle`,`publishedAt`,`duration`,`viewCount`,`thumbnailUrl`,`description`,`dateAdded`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Video value) {
        if (value.getVideoId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getVideoId());
        }
        if (value.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getTitle());
        }
        if (value.getChannelId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getChannelId());
        }
        if (value.getChannelTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getChannelTitle());
        }
        // publishedAt, viewCount and dateAdded are converted to Long by LongConverters, and a null
        // result is stored as SQL NULL.
        final Long _tmp;
        _tmp = LongConverters.toLong(value.getPublishedAt());
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp.longValue());
        }
        if (value.getDuration() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getDuration());
        }
        final Long _tmp_1;
        _tmp_1 = LongConverters.fromBigInteger(value.getViewCount());
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp_1.longValue());
        }
        if (value.getThumbnailUrl() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.getThumbnailUrl());
        }
        if (value.getDescription() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getDescription());
        }
        final Long _tmp_2;
        _tmp_2 = LongConverters.toLong(value.getDateAdded());
        if (_tmp_2 == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp_2.longValue());
        }
      }
    };
    // Both sides are compared as Unix seconds, and a row is deleted when dateAdded is earlier than
    // now minus five days. A row added six days ago qualifies and one added four days ago does
    // not. A NULL dateAdded compares as NULL, so that row is kept.
    this.__preparedStmtOfDeleteExpired = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The time 'now' is computed by SQLite in UTC, not by the app's clock. dateAdded holds
        // epoch milliseconds.
        final String _query = "DELETE FROM my_videos WHERE videoId IN(SELECT videoId FROM my_videos WHERE strftime('%s', dateAdded / 1000, 'unixepoch') < strftime('%s', 'now', '-5 days'))";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM my_videos";
        return _query;
      }
    };
  }

  @Override
  public void insert(Video... videos) {
    this.__db.assertNotMainThread();
    this.__db.beginTransaction();
    try {
      this.__insertionAdapterOfVideo.insert(videos);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void deleteExpired() {
    this.__db.assertNotMainThread();
    // The shared statement is borrowed here and released only after the transaction ends, even on
    // failure.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteExpired.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteExpired.release(_stmt);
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
  public List<Video> getByIds(List<String> ids) {
    // The list gets one placeholder per id, so two ids give IN (?,?) and a query object acquired
    // for two arguments. An empty list gives IN (), which matches no row, and a null id matches
    // nothing.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT videoId, title, channelId, channelTitle, publishedAt, duration, viewCount, thumbnailUrl, description, dateAdded FROM my_videos WHERE videoId IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0 + _inputSize);
    int _argIndex = 1;
    for (String _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // This check comes after binding but before any database access.
    this.__db.assertNotMainThread();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channelId");
      final int _cursorIndexOfChannelTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "channelTitle");
      final int _cursorIndexOfPublishedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "publishedAt");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "viewCount");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAdded");
      // Results follow the table's order, not the order of ids. An id with no stored row is simply
      // absent, and a repeated id returns its row once.
      final List<Video> _result = new ArrayList<Video>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Video _item_1;
        // The new Video's default id and dateAdded are replaced by the stored values below.
        _item_1 = new Video();
        final String _tmpVideoId;
        _tmpVideoId = _cursor.getString(_cursorIndexOfVideoId);
        _item_1.setVideoId(_tmpVideoId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item_1.setTitle(_tmpTitle);
        final String _tmpChannelId;
        _tmpChannelId = _cursor.getString(_cursorIndexOfChannelId);
        _item_1.setChannelId(_tmpChannelId);
        final String _tmpChannelTitle;
        _tmpChannelTitle = _cursor.getString(_cursorIndexOfChannelTitle);
        _item_1.setChannelTitle(_tmpChannelTitle);
        final Long _tmp;
        // isNull is checked first because getLong returns 0 for NULL, which would make a missing
        // value look like zero.
        if (_cursor.isNull(_cursorIndexOfPublishedAt)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfPublishedAt);
        }
        final DateTime _tmp_1;
        _tmp_1 = LongConverters.toDateTime(_tmp);
        _item_1.setPublishedAt(_tmp_1);
        final String _tmpDuration;
        _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
        _item_1.setDuration(_tmpDuration);
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfViewCount)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfViewCount);
        }
        final BigInteger _tmp_3;
        _tmp_3 = LongConverters.toBigInteger(_tmp_2);
        _item_1.setViewCount(_tmp_3);
        final String _tmpThumbnailUrl;
        _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        _item_1.setThumbnailUrl(_tmpThumbnailUrl);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        _item_1.setDescription(_tmpDescription);
        final Long _tmp_4;
        if (_cursor.isNull(_cursorIndexOfDateAdded)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getLong(_cursorIndexOfDateAdded);
        }
        final DateTime _tmp_5;
        _tmp_5 = LongConverters.toDateTime(_tmp_4);
        _item_1.setDateAdded(_tmp_5);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
