package com.renrimex.models;

/**
 * One entry of the category list, as CategoriesParser reads it from the category XML.
 */
public class Category {

    public String categoryID;       //id used in puzzle file names and in the puzzle feed
    public String categoryName;     //name shown under the icon
    public String icon;             //icon URL
    public String image;
    public String description;

    /**
     * Values are stored as given; none is checked, so any may be null.
     */
    public Category(String categoryID, String categoryName, String icon, String image, String description) {
        this.categoryID = categoryID;
        this.categoryName = categoryName;
        this.icon = icon;
        this.image = image;
        this.description = description;
    }
}
