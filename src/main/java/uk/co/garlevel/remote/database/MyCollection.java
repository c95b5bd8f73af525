/*
 * Collection row as read from and written to my_collections. An id of 0 tells the insert to assign
 * a new ID. numChannels and selected are filled by the list queries and are not always real stored
 * values.
 */
package uk.co.garlevel.remote.database;

public class MyCollection {
    private int id;

    private String title;

    private int numChannels = 0;

    private boolean selected;

    public MyCollection(String title) {
        this.title = title;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNumChannels() {
        return numChannels;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getId() {
        return id;
    }

    public void setNumChannels(int numChannels) {
        this.numChannels = numChannels;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
