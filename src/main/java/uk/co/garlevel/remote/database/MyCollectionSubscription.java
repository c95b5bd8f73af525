/*
 * One collection-to-channel link, built once and only read after; the two fields together form the
 * row's key.
 */
package uk.co.garlevel.remote.database;

public class MyCollectionSubscription {

    private int collectionId;

    private String channelId;

    public MyCollectionSubscription(int collectionId, String channelId) {
        this.collectionId = collectionId;
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }

    public int getCollectionId() {
        return collectionId;
    }
}
