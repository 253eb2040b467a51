/*
 * Declares the inserts for images, categories and extra categories, the highest image id lookup,
 * and clearing both category tables.
 */
package com.pelridex.albums.db;

import com.pelridex.albums.data.CatModel;
import com.pelridex.albums.data.ExtraCatModel;
import com.pelridex.albums.data.ImageModel;

public interface ImageDao {

    void insertImage(ImageModel model);

    void insertExtraCat(ExtraCatModel model);

    void insertCat(CatModel model);


    /**
     * Returns null when no image rows exist.
     */
    Integer maxImageId();

    void clearExtraCats();

    void clearCats();

}
