package com.selsadex.metropolis.controller;

/**
 *
 * This interface is used when a lab test is removed from the list
 *
 */

public interface ItemRemoveListener
{

    /**
     * This method is raised when an item in the list is removed.
     * @param position The position of the removed item.
     */

    void onItemRemoved(int position);

}
