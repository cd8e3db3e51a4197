/*
 * Checks that a double-tap places the user at the stored cell nearest the tapped point, counting
 * only cells on the tapped map. Three cells go into the database, a consumer captures what the
 * provider publishes, and a tap at (60,45) on map 700 is handed to the provider.
 */
package com.weltazo.android.locate;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.weltazo.wflibrary.database.CellSource;
import com.weltazo.wflibrary.database.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DoubleTapProviderTest {
    /**
     * Cell 3 at (58,44) is nearer the tap than any other cell, but it lies on map 701, so it must
     * lose to the map-700 cells.
     */
    private static final String CELLS = "{'wf_cell_update_flag':100,'wf_exit_update_flag':-1,"
            + "'wf_conn_update_flag':-1,'wf_sched_update_flag':-1,'cells':["
            + "{'cell_id':1,'map_id':700,'portal_type':0,'cell_x':10,'cell_y':10},"
            + "{'cell_id':2,'map_id':700,'portal_type':0,'cell_x':50,'cell_y':40},"
            + "{'cell_id':3,'map_id':701,'portal_type':0,'cell_x':58,'cell_y':44}]}";

    @Test
    public void aDoubleTapSetsTheUserAtTheNearestCellOfThatMap() throws Exception {
        Database.initialize(RuntimeEnvironment.getApplication());
        // The response class is loaded by name and cast to CellSource; its rows are stored under
        // venue 7.
        Database.insertCellData((CellSource) new Gson().fromJson(CELLS,
                Class.forName("com.weltazo.sdk.internal.api.FetchCellsResponse")), 7);
        GatedDoubleTapProvider provider = new GatedDoubleTapProvider();
        // A one-element array lets the anonymous consumer hand the published result back to the
        // test method.
        final LocationEntity[] seen = new LocationEntity[1];
        provider.register(new LocationConsumer() {
            @Override
            public void consume(LocationEntity result) {
                seen[0] = result;
            }
        });

        TapEvent tap = new TapEvent();
        tap.point.set(60, 45);
        tap.mapId = 700;
        provider.handleTap(tap);

        // Cell 2 at (50,40) is sqrt(10²+5²) ≈ 11.2 from (60,45); cell 1 at (10,10) is about 61
        // away.
        assertEquals(2, seen[0].cellId);
        assertEquals(700, seen[0].mapId);
    }
}
