/*
 * Declares storage operations for channel subscriptions: whole-table reads, collection-scoped
 * reads, bulk insert, clearing and pruning by id.
 */
package uk.co.garlevel.remote.database;

import java.util.List;

public interface SubscriptionDao {
    List<Subscription> getAll();

    void clear();

    void deleteNotIn(List<String> ids);

    List<Subscription> getAllForCollection(int collectionId);

    List<Subscription> getSubscriptionsForCollection(int collectionId);

    void insert(Subscription ...subscriptions);
}
