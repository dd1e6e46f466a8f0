/*
 * Callbacks for taps on a group's add and delete buttons.
 */
package com.dorrerex.axon.adapter;

public interface AddDeleteGroupDelegate {
    abstract void addGroupClicked(int groupIndex);
    abstract void deleteGroupClicked(int groupIndex);
}
