package com.renrimex.models;

/**
 * One row of the shop: its type (Constants.SHOP_ITEM_TYPE_...) and the in-app product it shows,
 * -1 for none.
 */
public class ShopItem {

    public int shopItemType;
    public int inAppIndex;

    /**
     * Stores both values as given; nothing here checks the type or the index range.
     */
    public ShopItem(int shopItemType, int inAppIndex) {
        this.shopItemType = shopItemType;
        this.inAppIndex = inAppIndex;
    }
}
