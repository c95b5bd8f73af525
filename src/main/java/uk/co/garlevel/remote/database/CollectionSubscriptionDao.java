/*
 * DAO contract for adding and removing collection-to-channel links.
 */
package uk.co.garlevel.remote.database;

public interface CollectionSubscriptionDao {

    public void insert(MyCollectionSubscription... collectionSubscriptions);

    public void delete(MyCollectionSubscription collectionSubscription);
}
