/*
 * DAO contract for collections: insert or replace, list all or list for one channel, rename by ID,
 * delete one or all.
 */
package uk.co.garlevel.remote.database;

import java.util.List;

public interface CollectionDao {
    public long[] insert(MyCollection... collections);

    public List<MyCollection> getAllCollections();

    public List<MyCollection> getCollectionsForChannel(String channelId);

    public void delete(MyCollection collection);

    public void updateTitle(int collectionId, String title);

    public void deleteAll();
}
