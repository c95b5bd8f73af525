package uk.co.garlevel.remote.database;

import android.database.Cursor;

import androidx.room.c_2;
import androidx.room.j_2;
import androidx.room.m;
import androidx.room.p;
import androidx.room.s.b;
import androidx.room.s.e_2;

import d.o.a.f_2;

import java.util.ArrayList;
import java.util.List;

public final class SubscriptionDaoImpl implements SubscriptionDao {
  private final j_2 __db;

  private final c_2<Subscription> __insertionAdapterOfSubscription;

  private final p __preparedStmtOfClear;

  public SubscriptionDaoImpl(j_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfSubscription = new c_2<Subscription>(__db) {
      @Override
      public String c() {
        // OR IGNORE keeps the existing row when the channel ID is already stored, so a repeat
        // insert does not refresh title, uploadsID, thumbnail or counts.
        return "INSERT OR IGNORE INTO `my_subscriptions` (`ID`,`title`,`uploadsID`,`thumbnailUrl`,`numCollections`,`selected`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void a(f_2 statement, Subscription value) {
        if (value.getChannelId() == null) {
          statement.a(1);
        } else {
          statement.a(1, value.getChannelId());
        }
        if (value.getTitle() == null) {
          statement.a(2);
        } else {
          statement.a(2, value.getTitle());
        }
        if (value.getUploadsId() == null) {
          statement.a(3);
        } else {
          statement.a(3, value.getUploadsId());
        }
        if (value.getThumbnailUrl() == null) {
          statement.a(4);
        } else {
          statement.a(4, value.getThumbnailUrl());
        }
        // numCollections and selected are primitives, so they are always bound and never NULL;
        // selected is stored as 1 or 0.
        statement.a(5, value.getNumCollections());
        final int _tmp;
        _tmp = value.isSelected() ? 1 : 0;
        statement.a(6, _tmp);
      }
    };
    new androidx.room.b<Subscription>(__db) {
      @Override
      public String c() {
        return "DELETE FROM `my_subscriptions` WHERE `ID` = ?";
      }

      @Override
      public void a(f_2 statement, Subscription value) {
        if (value.getChannelId() == null) {
          statement.a(1);
        } else {
          statement.a(1, value.getChannelId());
        }
      }
    };
    this.__preparedStmtOfClear = new p(__db) {
      @Override
      public String c() {
        final String _query = "DELETE FROM my_subscriptions";
        return _query;
      }
    };
  }

  @Override
  public void insert(Subscription... subscription) {
    this.__db.b();
    this.__db.c();
    try {
      this.__insertionAdapterOfSubscription.a(subscription);
      this.__db.l();
    } finally {
      this.__db.f();
    }
  }

  @Override
  public List<Subscription> getAll() {
    // The LEFT JOIN keeps channels that belong to no collection, and COUNT(collectionID) skips the
    // NULLs this produces, giving them 0. For example, a channel linked to collections 2 and 5
    // gets numCollections 2. Here selected is the stored column, not derived from any collection.
    // Titles sort without regard to letter case.
    final String _sql = "SELECT ID, title, uploadsID, thumbnailUrl, COUNT(collectionID) AS numCollections, selected FROM my_subscriptions LEFT OUTER JOIN my_collection_subscription ON channelID = ID GROUP BY ID, title ORDER BY title COLLATE NOCASE";
    final m _statement = m.b(_sql, 0);
    this.__db.b();
    final Cursor _cursor = androidx.room.s.c_2.a(__db, _statement, false, null);
    try {
      final int _cursorIndexOfChannelId = b.a(_cursor, "ID");
      final int _cursorIndexOfTitle = b.a(_cursor, "title");
      final int _cursorIndexOfUploadsId = b.a(_cursor, "uploadsID");
      final int _cursorIndexOfThumbnailUrl = b.a(_cursor, "thumbnailUrl");
      final int _cursorIndexOfNumCollections = b.a(_cursor, "numCollections");
      final int _cursorIndexOfSelected = b.a(_cursor, "selected");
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
        // Any nonzero stored value reads as selected.
        _tmpSelected = _tmp != 0;
        _item.setSelected(_tmpSelected);
        _result.add(_item);
      }
      return _result;
    } finally {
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

  @Override
  public List<Subscription> getAllForCollection(int collectionId) {
    // The collection filter sits in the ON clause, so every channel is returned: selected is 1 for
    // members of the given collection and 0 for all others. numCollections comes from a separate
    // subquery that counts across all collections, so the filter does not reduce it. Members sort
    // first, then titles ignoring case.
    final String _sql = "SELECT my_subscriptions.ID, my_subscriptions.title, my_subscriptions.uploadsID, my_subscriptions.thumbnailUrl, CollectionCount.numCollections, CASE WHEN my_collection_subscription.collectionID IS NOT NULL THEN 1 ELSE 0 END AS selected FROM my_subscriptions LEFT OUTER JOIN my_collection_subscription ON my_collection_subscription.channelID = my_subscriptions.ID AND my_collection_subscription.collectionID = ? INNER JOIN (SELECT ID, COUNT(collectionID) AS numCollections FROM my_subscriptions LEFT OUTER JOIN my_collection_subscription ON channelID = ID GROUP BY ID, title) AS CollectionCount ON CollectionCount.ID = my_subscriptions.ID ORDER BY selected DESC, title COLLATE NOCASE";
    final m _statement = m.b(_sql, 1);
    int _argIndex = 1;
    // This binds the single ? in the ON clause.
    _statement.a(_argIndex, collectionId);
    this.__db.b();
    final Cursor _cursor = androidx.room.s.c_2.a(__db, _statement, false, null);
    try {
      final int _cursorIndexOfChannelId = b.a(_cursor, "ID");
      final int _cursorIndexOfTitle = b.a(_cursor, "title");
      final int _cursorIndexOfUploadsId = b.a(_cursor, "uploadsID");
      final int _cursorIndexOfThumbnailUrl = b.a(_cursor, "thumbnailUrl");
      final int _cursorIndexOfNumCollections = b.a(_cursor, "numCollections");
      final int _cursorIndexOfSelected = b.a(_cursor, "selected");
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
      _statement.b();
    }
  }

  @Override
  public List<Subscription> getSubscriptionsForCollection(int collectionId) {
    // Only members of the collection are returned. numCollections is a fixed 0 and selected a
    // fixed 1; neither is computed, so callers must not read a real count from this list.
    final String _sql = "SELECT my_subscriptions.ID, my_subscriptions.title, my_subscriptions.uploadsID, my_subscriptions.thumbnailUrl, 0 AS numCollections, 1 As selected FROM my_subscriptions INNER JOIN my_collection_subscription ON my_collection_subscription.channelID = my_subscriptions.ID AND my_collection_subscription.collectionID = ? ORDER BY title COLLATE NOCASE";
    final m _statement = m.b(_sql, 1);
    int _argIndex = 1;
    _statement.a(_argIndex, collectionId);
    this.__db.b();
    final Cursor _cursor = androidx.room.s.c_2.a(__db, _statement, false, null);
    try {
      final int _cursorIndexOfChannelId = b.a(_cursor, "ID");
      final int _cursorIndexOfTitle = b.a(_cursor, "title");
      final int _cursorIndexOfUploadsId = b.a(_cursor, "uploadsID");
      final int _cursorIndexOfThumbnailUrl = b.a(_cursor, "thumbnailUrl");
      final int _cursorIndexOfNumCollections = b.a(_cursor, "numCollections");
      final int _cursorIndexOfSelected = b.a(_cursor, "selected");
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
      _statement.b();
    }
  }

  @Override
  public void deleteNotIn(List<String> ids) {
    this.__db.b();
    final StringBuilder _stringBuilder = e_2.a();
    _stringBuilder.append("DELETE FROM my_subscriptions WHERE ID NOT IN (");
    final int _inputSize = ids.size();
    e_2.a(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final f_2 _stmt = this.__db.a(_sql);
    // Arguments bind from index 1 in list order, so the SQL must contain exactly ids.size()
    // parameters. Very long lists can exceed SQLite's limit on bound parameters.
    int _argIndex = 1;
    for (String _item : ids) {
      // A null entry binds NULL. In SQL, NOT IN with a NULL in its list is never true, so one null
      // entry makes the statement delete nothing.
      if (_item == null) {
        _stmt.a(_argIndex);
      } else {
        _stmt.a(_argIndex, _item);
      }
      _argIndex++;
    }
    this.__db.c();
    try {
      _stmt.l();
      this.__db.l();
    } finally {
      this.__db.f();
    }
  }
}
