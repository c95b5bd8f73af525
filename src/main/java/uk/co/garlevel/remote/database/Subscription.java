package uk.co.garlevel.remote.database;

/**
 * Holds one subscribed channel. The constructor sets only the four stored strings; numCollections
 * and selected are filled from query columns afterwards.
 */
public class Subscription {
    private String channelId;

    private String title;

    private String uploadsId;

    private String thumbnailUrl;

    /**
     * The number of collections this channel belongs to
     */
    private int numCollections = 0;

    /**
     * When using this entity inside a joined query, this column is used to mark whether this channel
     * is selected for the currently active collection
     */
    private boolean selected;

    /**
     * numCollections stays 0 and selected stays false until a query result sets them.
     */
    public Subscription(String channelId, String title, String uploadsId, String thumbnailUrl) {
        this.channelId = channelId;
        this.title = title;
        this.uploadsId = uploadsId;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getUploadsId() {
        return uploadsId;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getNumCollections() {
        return numCollections;
    }

    public void setNumCollections(int numCollections) {
        this.numCollections = numCollections;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
