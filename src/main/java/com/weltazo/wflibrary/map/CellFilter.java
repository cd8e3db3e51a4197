package com.weltazo.wflibrary.map;

import com.weltazo.wflibrary.content.CellEntity;

/**
 * {@link CellFilter} can be used to exclude {@link CellEntity} from displayed on the map.
 */
public interface CellFilter {
    /**
     * Implementations of this method returns true if
     * {@link CellEntity} can be displayed on the map.
     *
     * @param cell the cell to check
     * @return true if the cell is accepted
     */
    boolean accept(CellEntity cell);
}
