/*
 * Notifications a player receives when the bottom player sheet expands or collapses.
 */
package uk.co.garlevel.remote.ui;

public interface PlayerSheetListener {

    void onExpanded();

    void onCollapsed();
}
