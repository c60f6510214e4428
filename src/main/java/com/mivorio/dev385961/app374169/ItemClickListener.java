/*
 * Callback interface that keeps tap handling out of the list's views; position is the tapped
 * item's index.
 */
package com.mivorio.dev385961.app374169;

/** A tap on the item at a position of a list or grid. */
public interface ItemClickListener {
    void onItemClick(int position);
}
