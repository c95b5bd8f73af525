/*
 * Declares cache operations for videos: insert, lookup by ids, expiry, clearing.
 */
package uk.co.garlevel.remote.database;

import java.util.List;

public interface VideoDao {
  void insert(Video... videos);

  List<Video> getByIds(List<String> ids);

  void deleteExpired();

  void clear();
}
