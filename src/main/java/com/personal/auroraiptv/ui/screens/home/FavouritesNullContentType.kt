package com.personal.auroraiptv.ui.screens.home

/**
 * Null content type for every row of the guide's Favourites panel.
 */
class FavouritesNullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets a null content type, whatever is passed.
     */
    override fun invoke(item: Any?): Nothing? = null
}
