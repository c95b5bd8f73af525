/*
 * Callback through which a loader hands back its list of videos.
 */
package uk.co.garlevel.remote.ui;

import java.util.List;

import uk.co.garlevel.remote.database.Video;

public interface ItemsCallback {

    void onItemsLoaded(List<Video> videos);
}
