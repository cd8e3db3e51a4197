/*
 * Declares access to a list of map entities and a long update flag.
 */
package com.weltazo.wflibrary.database;

import com.weltazo.wflibrary.content.MapEntity;

import java.util.List;

public interface MapProvider {
    long getUpdateFlag();

    List<MapEntity> getMaps();
}
