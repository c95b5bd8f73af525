/*
 * Receives the chosen spinner option text together with that row's item.
 */
package uk.co.garlevel.remote.ui.adapter;

public interface SelectionListener<T> {
    public void select(String selected, T item);
}
