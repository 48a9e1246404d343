/*
 * String keys that screens use for intent extras and fragment arguments. MyApplication's show
 * methods write them, and the screens they open read the values back.
 */
package com.dorvira.mark2;

/**
 * Keys of the extras and arguments the screens hand each other.
 */
public final class Constants {
    /**
     * ITEM_DATA holds a different value on each screen: a user, hashtag, artist, track or
     * recording from MyApplication, and the sort order in a discover tab's arguments.
     */
    public static final String ITEM_DATA = "com.dorvira.mark2.ITEM_DATA";
    public static final String ITEM_NAME = "com.dorvira.mark2.ITEM_NAME";
    public static final String ITEM_ID = "com.dorvira.mark2.ITEM_ID";
    public static final String ITEM_INDEX = "com.dorvira.mark2.ITEM_INDEX";
    public static final String ITEM_IMAGE = "com.dorvira.mark2.ITEM_IMAGE";
    public static final String FILENAME_STR = "com.dorvira.mark2.FILENAME_STR";
    public static final String FILENAMES_ARR = "com.dorvira.mark2.FILENAMES_ARR";
    public static final String SEARCH_STR = "com.dorvira.mark2.SEARCH_STR";
    public static final String SEARCH_TYPE = "com.dorvira.mark2.SEARCH_TYPE";
    public static final String REFRESH = "com.dorvira.mark2.REFRESH";

    /**
     * The private constructor prevents instances, since only the constants are used.
     */
    private Constants() {
    }
}
