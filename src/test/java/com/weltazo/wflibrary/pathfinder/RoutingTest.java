/*
 * Checks the native path finder on a small two-floor venue defined in the test. storeVenue parses
 * MAPS and CELLS, plus optional schedules, with Gson into the SDK's own response classes, stores
 * them in Database, and then initialises path finding. Tests call RawPathCalculator directly for
 * cell paths and costs, or go through StaticPath to see a route split into one IndoorSegment per
 * floor, with the stairs exclusion setting switched on or off. setUp re-initialises the database,
 * turns the exclusion off and stores the venue without schedules before each test.
 */
package com.weltazo.wflibrary.pathfinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.database.CellSource;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.database.MapProvider;
import com.weltazo.wflibrary.directions.IndoorSegment;
import com.weltazo.wflibrary.directions.StaticPath;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** All tests that load the native path finder live here: a JNI library loads into one class loader. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

  /**
   * Gson accepts the single quotes because fromJson reads leniently. The tests expect every link
   * cost to be halved, matching scaling_factor 0.5: links of 5 + 5 on 1-5-3 come back as 5.
   */
  private static final String MAPS = "{'wf_map_update_flag':1,'maps':["
      + "{'venue_id':1,'building_id':1,'map_id':1,'map_name':'Ground','floor':0,'scaling_factor':0.5,'template_url':'t/'},"
      + "{'venue_id':1,'building_id':1,'map_id':2,'map_name':'First','floor':1,'scaling_factor':0.5,'template_url':'t/'}]}";
  // Floor 0: 1-2-3(stairs), 1-5-3 (the cheaper way), 2-4(elevator); floor 1: 13(stairs)-16, 14(elevator)-16, 17 alone.
  private static final String CELLS = "{'cells':["
      + "{'cell_id':1,'map_id':1,'cell_x':0,'cell_y':0},{'cell_id':2,'map_id':1,'cell_x':10,'cell_y':0},"
      + "{'cell_id':3,'map_id':1,'portal_type':1,'cell_x':20,'cell_y':0},{'cell_id':4,'map_id':1,'portal_type':3,'cell_x':10,'cell_y':10},"
      + "{'cell_id':5,'map_id':1,'cell_x':5,'cell_y':30},{'cell_id':13,'map_id':2,'portal_type':1,'cell_x':20,'cell_y':0},"
      + "{'cell_id':14,'map_id':2,'portal_type':3,'cell_x':10,'cell_y':10},{'cell_id':16,'map_id':2,'cell_x':20,'cell_y':20},"
      + "{'cell_id':17,'map_id':2,'cell_x':50,'cell_y':50}],'connections':["
      + link(1, 2, 10) + link(2, 3, 10) + link(1, 5, 5) + link(3, 5, 5) + link(3, 13, 10)
      + link(13, 16, 20) + link(2, 4, 10) + link(4, 14, 10) + link(14, 16, 40)
      + "{'cell_id':5,'connected_cell_id':1,'cost':5,'node_id':7},{'cell_id':5,'connected_cell_id':3,'cost':5,'node_id':7}]";

  /**
   * Writes the a→b connection and, unless b is 5, the reverse b→a. Cell 5's outgoing links are
   * listed separately at the end of CELLS with node_id 7, which the schedule test closes. Every
   * entry ends with a comma, and the literal entries that follow close the list.
   */
  private static String link(int a, int b, int cost) {
    return "{'cell_id':" + a + ",'connected_cell_id':" + b + ",'cost':" + cost + "},"
        + (b == 5 ? "" : "{'cell_id':" + b + ",'connected_cell_id':" + a + ",'cost':" + cost + "},");
  }

  @SuppressWarnings("unchecked")
  private static <T> T response(String name, String json) throws Exception {
    // The class is looked up by name and filled by Gson. The unchecked cast relies on the caller
    // giving the matching T.
    return (T) new Gson().fromJson(json, Class.forName("com.weltazo.sdk.internal.api." + name));
  }

  private static void storeVenue(String schedules) throws Exception {
    Database.insertMapData(RoutingTest.<MapProvider>response("FetchMapsResponse", MAPS), 1);
    Database.insertCellData(RoutingTest.<CellSource>response("FetchCellsResponse",
        CELLS + ",'schedules':[" + schedules + "]}"), 1);
    // Path finding is initialised after both inserts. The schedule test calls storeVenue again,
    // which repeats both inserts and the initialisation with its schedule.
    RawPathCalculator.initializePathFinding();
  }

  @Before
  public void setUp() throws Exception {
    Database.initialize(RuntimeEnvironment.getApplication());
    // The exclusion lives in the shared SDK settings, so it is reset here after
    // excludingStairsTakesTheElevator turns it on.
    Weltazo.getSettings().setExcludedPortals(false);
    storeVenue("");
  }

  @Test
  public void routeOnOneFloorTakesTheCheapestWayWithItsCostInMetres() throws Exception {
    // Targets 3 and 17, and the answer reaches 3. In link units, 1-2-3 costs 20 and 1-5-3 costs
    // 10. The halved 10 is the 5 asserted, split 2.5 per hop after a 0 for the start cell.
    RawPath path = RawPathCalculator.calculatePath(1, new long[] {3, 17}, new int[0]);
    assertArrayEquals(new long[] {1, 5, 3}, path.cellIds);
    assertArrayEquals(new float[] {0, 2.5f, 2.5f}, path.segmentCost, 0.001f);
    assertEquals(5f, path.cost, 0.001f);
  }

  private static List<IndoorSegment> routeUpstairs() throws Exception {
    StaticPath path = new StaticPath(RuntimeEnvironment.getApplication(), "up");
    // (0,0) on map 1 and (20,20) on map 2 are where cells 1 and 16 lie.
    path.setStartPoint(0, 0, 1).setEndPoint(20, 20, 2).build(null);
    return path.getIndoorPath().getSegments();
  }

  @Test
  public void routeThatChangesFloorIsSplitIntoOneSegmentPerFloor() throws Exception {
    // By the stairs: 1-5-3 costs 10, halved to 5, on floor 0. Then 3-13 (10) plus 13-16 (20) gives
    // 30, halved to 15, so the floor change counts toward the second segment.
    List<IndoorSegment> segments = routeUpstairs();
    assertEquals(2, segments.size());
    assertEquals(1, segments.get(0).getMapId());
    assertEquals(3, segments.get(0).getEndPoint().getCell().getCellId());
    assertEquals(5f, segments.get(0).getCost(), 0.001f);
    assertEquals(IndoorSegment.DirectionsPointType.STAIRS, segments.get(1).getStartPointType());
    assertEquals(15f, segments.get(1).getCost(), 0.001f);
  }

  @Test
  public void excludingStairsTakesTheElevator() throws Exception {
    Weltazo.getSettings().setExcludedPortals(true);
    // By the elevator: 1-2-4 costs 20, halved to 10. Then 4-14 (10) plus 14-16 (40) gives 50,
    // halved to 25, for 35 in all, against 20 by the stairs.
    List<IndoorSegment> segments = routeUpstairs();
    assertEquals(4, segments.get(0).getEndPoint().getCell().getCellId());
    assertEquals(IndoorSegment.DirectionsPointType.ELEVATOR, segments.get(1).getStartPointType());
    assertEquals(35f, segments.get(0).getCost() + segments.get(1).getCost(), 0.001f);
  }

  @Test(expected = PathNotFoundException.class)
  public void unreachableCellGivesPathNotFound() throws Exception {
    // Cell 17 has no connections, so with 17 as the only target no path exists.
    RawPathCalculator.calculatePath(1, new long[] {17}, new int[0]);
  }

  @Test
  public void cellClosedByItsScheduleIsAvoided() throws Exception {
    // A whole-day schedule on node 7 is expected to close the 5→1 and 5→3 links. The cheaper 1-5-3
    // is then lost, and the route falls back to 1-2-3.
    storeVenue("{'node_id':7,'start_time':'00:00:00','end_time':'23:59:59'}");
    assertArrayEquals(new long[] {1, 2, 3}, RawPathCalculator.calculatePath(1, new long[] {3}, new int[0]).cellIds);
  }
}
