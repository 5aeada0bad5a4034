package com.renrimex.models;

/**
 * One row of the puzzle list: its view type and its index in UIApplication.listOfPuzzles.
 */
public class Item {

    public int type;
    /**
     * An index into the source list, not the row's position in the shown list.
     */
    public int indexInOriginList;

    public Item(int type, int indexInOriginList) {
        this.type = type;
        this.indexInOriginList = indexInOriginList;
    }
}
