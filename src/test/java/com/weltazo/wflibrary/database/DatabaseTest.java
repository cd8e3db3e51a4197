/*
 * Stores one venue, id 7, through Database's insert methods and reads it back through the queries
 * the screens use. The JSON fixtures are parsed by Gson into the SDK's response classes, loaded by
 * name. storeVenue initializes the database and inserts venues, buildings, maps, cells with their
 * exits, connections and schedules, and content, in that order, before each test. The tests check
 * the read-back and that update flags of -1 leave stored rows and times alone. They also check
 * that a menu without items and a null menu list are both accepted.
 */
package com.weltazo.wflibrary.database;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltazo.wflibrary.content.BuildingEntity;
import com.weltazo.wflibrary.content.CellEntity;
import com.weltazo.wflibrary.content.FacilityEntity;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.content.VenueEntity;
import com.weltazo.wflibrary.content.WFMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

  /**
   * One venue type (1) and one venue (7); the other tests query by these ids.
   */
  private static final String VENUES = "{'venue_types':[{'v_type_id':1,'type':'Malls'}],'venues':[{'venue_id':7,"
      + "'v_type_id':1,'name':'Harbour Mall','address':'1 Quay','latitude':1.5,'longitude':2.5,'logo':'',"
      + "'browsable':1,'base_url':'http://localhost/','cms_version':2,'icon_url':''}]}";
  /**
   * South (71) is sent before North (70), yet North must read back first, so the query's order
   * decides rather than the order of insertion.
   */
  private static final String BUILDINGS = "{'wf_building_flag':100,'buildings':["
      + "{'venue_id':7,'building_id':71,'building_name':'South','latitude':1.4,'longitude':2.5},"
      + "{'venue_id':7,'building_id':70,'building_name':'North','latitude':1.6,'longitude':2.5}]}";
  /**
   * Map 701 (floor 1) is sent before map 700 (floor 0); the read-back expects 700 first and floor
   * 1 second.
   */
  private static final String MAPS = "{'wf_map_update_flag':100,'maps':["
      + "{'venue_id':7,'building_id':70,'map_id':701,'map_name':'First','floor':1,'width':100,'height':80,"
      + "'scaling_factor':0.5,'template_url':'t/','map_code':'1','tile_size':256,'modified':5},"
      + "{'venue_id':7,'building_id':70,'map_id':700,'map_name':'Ground','floor':0,'width':100,'height':80,"
      + "'scaling_factor':0.5,'template_url':'t/','map_code':'G','tile_size':256,'modified':5}]}";
  /**
   * Cells 2 and 3 share the point (50,40) but lie on maps 700 and 701. Cell 1 is building 70's
   * exit, and the connection from cell 2 to cell 3 goes through node 1, which has a schedule.
   */
  private static final String CELLS = "{'wf_cell_update_flag':100,'wf_exit_update_flag':100,"
      + "'wf_conn_update_flag':100,'wf_sched_update_flag':100,'cells':["
      + "{'cell_id':1,'map_id':700,'portal_type':0,'cell_x':10,'cell_y':10},"
      + "{'cell_id':2,'map_id':700,'portal_type':1,'cell_x':50,'cell_y':40},"
      + "{'cell_id':3,'map_id':701,'portal_type':1,'cell_x':50,'cell_y':40}],"
      + "'exits':[{'cell_id':1,'building_id':70,'latitude':1.6,'longitude':2.5}],"
      + "'connections':[{'cell_id':2,'node_id':1,'connected_cell_id':3,'cost':4}],"
      + "'schedules':[{'node_id':1,'start_time':'22:00','end_time':'23:00'}]}";
  /**
   * Facility 30 is placed in cell 2 and has category 3, the category queried below; it is sent at
   * (0,0).
   */
  private static final String CONTENT = "{'wf_category_update_flag':100,'wf_directory_update_flag':100,"
      + "'wf_notice_update_flag':100,'categories':[{'category_id':3,'category_name':'Food','icon_url':''}],"
      + "'directories':[{'facility_id':30,'map_id':700,'cell_id':2,'facility_name':'Cafe','facility_logo':'',"
      + "'facility_url':'','contact_number':'','facility_description':'Coffee','category_id':3,'x':0,'y':0,"
      + "'url':'','tags':[5]}],'notices':[{'notice_id':40,'notice_type':1,'notice_title':'Open',"
      + "'notice_body':'Late opening','url':'','display_start':1,'display_end':0}]}";

  @SuppressWarnings("unchecked")
  private static <T> T response(String name, String json) throws Exception {
    return (T) new Gson().fromJson(json, Class.forName("com.weltazo.sdk.internal.api." + name));
  }

  @Before
  public void storeVenue() throws Exception {
    // The database must be initialized before any insert; every insert after the first is filed
    // under venue 7.
    Database.initialize(RuntimeEnvironment.getApplication());
    Database.insertInitializationData(DatabaseTest.<VenueProvider>response("FetchVenueResponse", VENUES));
    Database.insertBuildingData(DatabaseTest.<BuildingSource>response("FetchBuildingsResponse", BUILDINGS), 7);
    Database.insertMapData(DatabaseTest.<MapProvider>response("FetchMapsResponse", MAPS), 7);
    Database.insertCellData(DatabaseTest.<CellSource>response("FetchCellsResponse", CELLS), 7);
    Database.insertContentData(DatabaseTest.<ContentSource>response("FetchContentResponse", CONTENT), 7);
  }

  @Test
  public void storedVenueReadsBackThroughTheScreensQueries() {
    List<VenueEntity> venues = Database.getAllVenuesByType(1, true);
    assertEquals(1, venues.size());
    assertEquals("Harbour Mall", venues.get(0).getName());
    assertEquals("Malls", Database.getAllVenueTypes().get(0).getName());

    List<BuildingEntity> buildings = Database.getAllBuildingsInVenue(7);
    assertEquals(2, buildings.size());
    // North is both the lower id and the earlier name, so either ordering puts it first.
    assertEquals("North", buildings.get(0).getName());

    List<MapEntity> maps = Database.getAllMapsInBuilding(70);
    assertEquals(700, maps.get(0).getId());
    assertEquals(1, maps.get(1).getFloorNumber());

    List<CellEntity> cells = Database.getAllCellsInMap(700);
    // Only two of the three cells lie on map 700.
    assertEquals(2, cells.size());
    // From (48,41), cell 2 at (50,40) is about 2.2 away and cell 1 at (10,10) about 49; cell 3 has
    // the same point as cell 2 but is on map 701, so it is not counted.
    assertEquals(2, Database.getClosestCell(48, 41, 700));
    assertEquals(70, Database.getExitCellEntity(1).getBuildingId());

    // sent at (0,0), the facility takes its cell's place
    FacilityEntity cafe = Database.getFacilitiesIn(Database.Granularity.CATEGORY, 3).get(0);
    assertEquals("Cafe", cafe.getName());
    assertEquals(50, cafe.getX());
    assertEquals(40, cafe.getY());
    assertEquals("Late opening", Database.getNotices(7).get(0).getDescription());
    // The stored cell update time is the flag value 100 from the fixture.
    assertEquals(100, Database.getLastCellUpdate(7));
  }

  @Test
  public void negativeUpdateFlagsKeepTheStoredRows() throws Exception {
    // A flag of -1 with no building list must leave the stored buildings as they are.
    Database.insertBuildingData(DatabaseTest.<BuildingSource>response("FetchBuildingsResponse",
        "{'wf_building_flag':-1}"), 7);
    Database.insertCellData(DatabaseTest.<CellSource>response("FetchCellsResponse",
        "{'wf_cell_update_flag':-1,'wf_exit_update_flag':-1,'wf_conn_update_flag':-1,'wf_sched_update_flag':-1}"), 7);

    assertEquals(2, Database.getAllBuildingsInVenue(7).size());
    assertEquals(2, Database.getAllCellsInMap(700).size());
    // The building update time also stays at the earlier 100.
    assertEquals(100, Database.getLastBuildingUpdate(7));
  }

  @Test
  public void menuWithoutItemsAndMissingMenuListAreStored() {
    // The menu entry has no items field at all.
    List<WFMenuItem> menus = new Gson().fromJson("[{'id':9,'name':'Eat','type':'menu'}]",
        new TypeToken<List<WFMenuItem>>() {}.getType());
    Database.getMenuDatabase().insertEntities(menus, 7, 100);
    // A null list for venue 8 must still record that venue's update time.
    Database.getMenuDatabase().insertEntities(null, 8, 100);

    assertEquals("Eat", Database.getMenuDatabase().getByVenue(7).get(0).getName());
    assertEquals(100, Database.getLastMenuUpdate(8));
  }
}
