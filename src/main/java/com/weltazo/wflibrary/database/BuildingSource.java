/*
 * Supplies building entities together with an update flag that goes with them.
 */
package com.weltazo.wflibrary.database;

import com.weltazo.wflibrary.content.BuildingEntity;

import java.util.List;

public interface BuildingSource {

  List<BuildingEntity> getBuildings();

  long getUpdateFlag();
}
