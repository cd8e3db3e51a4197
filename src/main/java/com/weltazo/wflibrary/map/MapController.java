/*
 * Drives an IndoorMapView. It chooses the current map, builds that map's eyeshot layer on a
 * background task, keeps each map's viewport, follows the user's location, and routes taps,
 * scrolls, zooms and rotation. Location results flow from the LocationMarkerOverlay into
 * UserFollower, which switches maps when the user moves to another floor, and into any active
 * paths. browseMap and restoreSavedView set currentMap, start a MapLoadTask and call syncShowAll.
 * They then queue a draw task that applies a stored viewport once the view next draws. update and
 * onPause are paired: update registers the connectivity receiver and starts redraws, and onPause
 * saves the viewport and undoes both.
 */
package com.weltazo.wflibrary.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.weltazo.android.locate.LocationEntity;
import com.weltazo.android.locate.LocationProvider;
import com.weltazo.android.locate.NullLocationProvider;
import com.weltazo.android.locate.DoubleTapProvider;
import com.weltazo.android.locate.TapEvent;
import com.weltazo.sdk.FeatureFlags;
import com.weltazo.sdk.LocationState;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.CellEyeshotItem;
import com.weltazo.wflibrary.content.EyeshotItem;
import com.weltazo.wflibrary.content.EyeshotIconViewCreator;
import com.weltazo.wflibrary.content.EyeshotViewCreator;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.content.WFBuilding;
import com.weltazo.wflibrary.content.WFMapEntity;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.directions.IndoorPoint;
import com.weltazo.wflibrary.directions.IndoorSegment;
import com.weltazo.wflibrary.directions.Path;
import com.weltazo.wflibrary.marker.LocationMarkerOverlay;
import com.weltazo.wflibrary.marker.LocationResult;
import com.weltazo.wflibrary.marker.LocationResultConsumer;
import com.weltazo.wflibrary.tiler.TileGrid;
import com.weltazo.wflibrary.tiler.TileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main controller for a {@link WFMapView} that configures a {@link IndoorMapView}.
 */
class MapController extends BaseMapController
    implements GestureDetector.OnDoubleTapListener, MapGestureHandler.TapListener, MapGestureHandler.ScrollListener, MapMarker, MapOverlay,
    MapZoomListener
{
  static final String TAG = MapController.class.getSimpleName();
  private static final boolean DEBUG = FeatureFlags.enabled;
  static final String VIEW_KEY = TAG + ":view";
  static final String MAP_ID_KEY = TAG + ":map_id";
  static final String IS_FOLLOWING_KEY = TAG + ":is_following";
  final OnMapStateChangeListener stateChangeListener;
  /**
   * Receives location results and animates the view to the user; its following flag is what
   * isFollowingUser reports.
   */
  final UserFollower userFollower;
  @NonNull
  final HeadingManager headingManager;
  /**
   * Source of location results for its consumers; its lastResult and enabled flag decide whether
   * the user marker and eyeshot labels show on currentMap.
   */
  final LocationMarkerOverlay locationManager;
  /**
   * View that handles the rendering and touch i/o
   */
  final IndoorMapView mapView;
  private final LocationState locationState;
  /**
   * Non-null exactly while registered: update registers it only when null, and onPause unregisters
   * it and clears it, so repeated update calls never register twice.
   */
  private BroadcastReceiver connectivityReceiver;
  EyeshotViewCreator contentProvider;
  MapOverlay listener;
  MapMarker mapMarker;
  OnMapRotateListener rotateListener;
  /**
   * Optional eyeshot layer.
   */
  @Nullable
  EyeshotLayer eyeshotManager;
  BoundsChecker clickInterceptor;
  CellFilter eyeshotClickListener;
  MapLayer pathEndListener;
  /**
   * Eyeshot items grouped by map id, guarded by the map's own monitor; refreshEyeshots copies the
   * current map's set while holding that lock and works on the copy.
   */
  final Map<Long, Set<EyeshotItem>> eyeshotsByMap = new HashMap<Long, Set<EyeshotItem>>();
  /**
   * hasPaths reports whether this map has entries; taps and location updates iterate the paths
   * array instead.
   */
  final HashMap<String, Path> pathsById = new HashMap<String, Path>();
  WFOnFloorSwitchListener floorSwitchListener = WFOnFloorSwitchListener.NULL;
  WFOnPathClickListener pathClickListener = WFOnPathClickListener.NULL;
  /**
   * Latest map load; startMapLoad cancels it before starting a new one, and a cancelled AsyncTask
   * does not reach onPostExecute, so an older load cannot install its layer over a newer one.
   */
  private MapLoadTask mapLoadTask = null;
  ViewStateStore viewStateStore = new ViewStateStore();

  /**
   * Indicates the current map presented to the user
   */
  MapEntity currentMap = MapEntity.NULL;
  /**
   * True while the scale is below MapScaleConfig.minScale; stopZoomIn and zoomOut read it to hand
   * over to the outdoor state.
   */
  private boolean belowZoomThreshold = false;
  final FloatListener zoomListener = new FloatListener() {
    @Override
    public final void consume(Float value) {
      final float scale = value;
      hideEyeshotPopup();

      // A scale exactly equal to minScale changes neither condition, so the flag keeps its last
      // value; with minScale 0.5, scale 0.4 sets it, 0.5 leaves it set, and 0.6 clears it.
      if (scale < MapScaleConfig.getInstance().minScale && !belowZoomThreshold) {
        belowZoomThreshold = true;
      }

      if (scale > MapScaleConfig.getInstance().minScale && belowZoomThreshold) {
        belowZoomThreshold = false;
      }
    }
  };
  /**
   * Allows eyeshot labels to be shown while the user is located on the current map.
   */
  boolean eyeshotEnabled = true;
  /**
   * Marker for the last saved or restored view center, rebuilt by saveCurrentView and by the draw
   * task queued in restoreSavedView.
   */
  @Nullable
  SavedLocationMarker savedView = null;
  /**
   * May be null; each path gets every location result and the first chance to consume a tap.
   */
  @Nullable
  Path[] paths = null;
  /**
   * Handed to Path.onClick so a tap on a path can stop following, report a found path, or switch
   * to the map of a portal.
   */
  private final IndoorRouteCallback pathEventListener = new IndoorRouteCallback() {
    @Override
    public void onPathFound(Path path) {
      delegate.stopFollowingUser();
      // A found path stops following and reports the OUTDOOR state with no map, along with the
      // path's id.
      stateChangeListener.onMapStateChanged(WFMapView.MapState.OUTDOOR, MapEntity.NULL, false, path.getId());
    }

    @Override
    public boolean canUseSegment(IndoorSegment segment) {
      // A segment is usable only when a path click listener is set and accepts it, so a null
      // listener makes every segment unusable.
      return pathClickListener != null && pathClickListener.onPathClick(segment);
    }

    @Override
    public void onSegmentSelected(final IndoorSegment segment, final IndoorPoint point) {
      // Only a point on a real map (id above zero) switches maps; any other point leaves the view
      // as it is.
      if (point.getMapId() > 0) {
        delegate.stopFollowingUser();

        if (pathClickListener != null) {
          pathClickListener.onIndoorPortalClick(segment, point);
        }
        browseMap(Database.getMap(point.getMapId()));
        // Centering again in a draw task queued after browseMap's own viewport restore task keeps
        // the portal point in view once the new map draws.
        mapView.setCenter(point.getPoint());
        mapView.addPendingDraw(new IndoorMapView.DrawTask() {
          @Override
          public void execute() {
            mapView.setCenter(point.getPoint());
          }
        });
      }
    }
  };

  /**
   * Builds the view and its helpers, then chooses the location source: a null provider in edit
   * mode, the live provider when local location is active, and the browse provider otherwise.
   */
  MapController(MapNavigator navigator, Context context, LocationState locationState, OnMapStateChangeListener stateChangeListener) {
    super(navigator);

    this.locationState = locationState;
    this.stateChangeListener = stateChangeListener;
    userFollower = new UserFollower(context);
    headingManager = new HeadingManager(context);
    mapView = new IndoorMapView(context, locationState);
    mapView.setController(this);
    contentProvider = new EyeshotIconViewCreator(context);

    if (mapView.isInEditMode()) {
      locationManager = new LocationMarkerOverlay(context, new NullLocationProvider());
    } else {
      if (Weltazo.isLocalActive()) {
        locationManager = new LocationMarkerOverlay(context, ServiceProvider.getLocationProvider());
      } else {
        locationManager = new LocationMarkerOverlay(context, ServiceProvider.getBrowseLocationProvider());
      }
    }

    locationManager.addConsumer(userFollower);
    locationManager.addConsumer(new LocationResultConsumer() {
      @Override
      public void consume(LocationResult result) {
        if (paths != null) {
          for (Path path : paths) {
            path.updatePath(result);
          }
        }
      }
    });

    // Following starts at once only when a last result already exists and its map belongs to this
    // controller's venue.
    if (locationManager.lastResult != null) {
      if (Database.getMap(locationManager.lastResult.mapId).getVenueId() == locationState.getVenueId()) {
        startFollowingUser();
      }
    }
  }

  /**
   * Posts the hide to the view's queue, so the popup is touched on the UI thread whichever thread
   * calls this.
   */
  final void hideEyeshotPopup() {
    mapView.post(new Runnable() {
      @Override
      public void run() {
        mapView.getEyeshotPopup().hide();
      }
    });
  }

  @Override
  public final void onScroll(float v, float v2) {
    // Any nonzero scroll distance ends following; a scroll of zero length keeps it.
    if (v != 0f || v2 != 0f) {
      delegate.stopFollowingUser();
    }
  }

  /**
   * Tries handlers in priority order: paths, then the eyeshot item under the point, then closing
   * an open popup. Returns true as soon as one of them consumes the tap, and false when none does.
   */
  @Override
  public final boolean onTap(Point point) {
    if (DEBUG) {
      Log.d(TAG, "onClick + (" + point.x + "," + point.y + ")");
    }

    // Pass click events to paths first, to give them a chance to consume it
    if (paths != null) {
      final long mapid = currentMap.getId();
      for (Path path : paths) {
        if (path.onClick(point, mapid, pathEventListener)) {
          return true;
        }
      }
    }

    // Find the eyeshot item under the click
    if (eyeshotManager != null) {
      final EyeshotItem item = eyeshotManager.findAt(point);
      // selectedItem is overwritten on every tap, so a tap on empty space sets it to null.
      eyeshotManager.selectedItem = item;

      if (item != null) {
        final List<Object> contents = new ArrayList<Object>();
        contents.addAll(item.facilities);
        contents.addAll(item.coupons);
        contents.addAll(item.mediaList);
        if (item instanceof CellEyeshotItem) contents.add(item.cell);
        // A cell filter that accepts the item's cell consumes the tap before any popup is shown.
        if (eyeshotClickListener != null && eyeshotClickListener.accept(item.cell)) {
          return true;
        }
        if (DEBUG) {
          Log.d(TAG, "- eyeshot click -- " + "x: " + item.getPoint().x + "  y: " + item.getPoint().y);
        }
        // The popup is placed using the current view matrix and limited to the view's full bounds.
        EyeshotPopupHelper.showPopup(item, mapView.getEyeshotPopup(), mapView.getViewMatrix(),
            new Rect(0, 0, mapView.getWidth(), mapView.getHeight()));
        return true;
      }
    }

    // A click outside of any item hides an open eyeshot popup
    final EyeshotPopup eyeshotPopup = mapView.getEyeshotPopup();
    // A tap on empty space while the popup is open only closes it and counts as handled.
    if (eyeshotPopup.isShowing()) {
      if (DEBUG) Log.d(TAG, "- hiding eyeshot popup");
      eyeshotPopup.hide();
      return true;
    }

    if (clickInterceptor != null) {
      final int x = point.x;
      final int y = point.y;
    }

    if (DEBUG) Log.d(TAG, "- unhandled click");
    return false;
  }

  @Override
  public void gotoUserLocation() {
    // Animates to the last known location without changing the following flag.
    userFollower.followUser(true);
  }

  @Override
  public void startFollowingUser() {
    // Does nothing in edit mode, when there is no fix, or when the fix's cell id is below 1.
    if (mapView.isInEditMode()) return;

    LocationEntity loc;

    if (Weltazo.isLocalActive()) {
      loc = ServiceProvider.getLocationProvider().getLastResult();
    } else {
      loc = ServiceProvider.getBrowseLocationProvider().getLastResult();
    }

    if (loc == null || loc.cellId < 1L) {
      return;
    }

    // A fix on a map of another venue is ignored, and a fix on another map of this venue switches
    // to that map first; a fix with a map id of 0 or less still turns following on.
    if (loc.mapId > 0L) {
      final MapEntity map = Database.getMap(loc.mapId);
      if (map.getVenueId() != locationState.getVenueId()) return;
      if (loc.mapId != currentMap.getId()) {
        browseMap(map);
      }
    }

    userFollower.setFollowing(true);
  }

  @Override
  public void stopFollowingUser() {
    if (isFollowingUser()) {
      LocationEntity loc;

      if (Weltazo.isLocalActive()) {
        loc = ServiceProvider.getLocationProvider().getLastResult();
      } else {
        loc = ServiceProvider.getBrowseLocationProvider().getLastResult();
      }

      // Following is turned off only when there is no fix, the fix has no map, or its map is in
      // this venue; a fix in another venue leaves following on.
      if (loc == null || loc.mapId <= 0L || Database.getMap(loc.mapId).getVenueId() == locationState.getVenueId()) {
        userFollower.setFollowing(false);
      }
    }
  }

  @Override
  public boolean isFollowingUser() {
    return userFollower.following;
  }

  @Override
  public void saveCurrentView() {
    final Context context = mapView.getContext();
    // The viewport is kept only in memory for each map, while just the map id is persisted; after
    // a restart restoreSavedView reopens the map, and with no stored bundle it falls back to the
    // default scale.
    viewStateStore.saveViewState(currentMap, mapView);
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putLong("saved_map_id", currentMap.getId())
        .commit();
    savedView = new SavedLocationMarker(context, currentMap.getId(), mapView.getCenterOfVisibleRegion());
  }

  @Override
  public void restoreSavedView() {
    final long mapId = PreferenceManager.getDefaultSharedPreferences(mapView.getContext())
        .getLong("saved_map_id", -1);

    // The default of -1, or any id up to 0, means nothing was saved.
    if (mapId <= 0L) {
      return;
    }

    final MapEntity map = Database.getMap(mapId);

    // Unlike browseMap, this switches maps without hiding the popup, updating the heading manager,
    // or reporting a state change; only the floor switch listener is told.
    if (!currentMap.equals(map)) {
      currentMap = map;
      delegate.stopFollowingUser();
      viewStateStore.saveViewState(currentMap, mapView);
      startMapLoad(currentMap);
      syncShowAll();
      floorSwitchListener.onFloorSwitch(map);
    }

    // The viewport is sized to the map now, and the stored state is applied in a draw task once
    // the view draws at that size.
    mapView.resetViewport(currentMap.getWidth(), currentMap.getHeight());

    mapView.addPendingDraw(new IndoorMapView.DrawTask() {
      @Override
      public void execute() {
        Context context = mapView.getContext();
        viewStateStore.restoreViewState(currentMap, mapView);
        savedView = new SavedLocationMarker(context, currentMap.getId(), mapView.getCenterOfVisibleRegion());
      }
    });
  }

  @Override
  public void browseMap(WFMapEntity map) {
    // Does nothing when map already equals currentMap.
    if (!currentMap.equals(map)) {
      hideEyeshotPopup();
      final MapEntity previousMap = currentMap;

      final long newBuilding = ((MapEntity) map).getBuildingId();
      if (DEBUG) Log.d(TAG, "Visible map: "
          + (currentMap != null ? String.valueOf(currentMap.getBuildingId()) : "null") + " ; map: " + newBuilding);
      // A change of building id counts as a building change; the previous map's viewport is saved
      // only for a floor change within the same building.
      final boolean updateBuilding = currentMap == null || currentMap.getBuildingId() != newBuilding;
      if (DEBUG) Log.d(TAG, "Update building: " + updateBuilding);

      if (!updateBuilding)
        viewStateStore.saveViewState(previousMap, mapView);

      currentMap = (MapEntity) map;

      if (DEBUG) Log.d(TAG, "Browsing map: " + currentMap);

      startMapLoad(currentMap);
      mapView.resetViewport(currentMap.getWidth(), currentMap.getHeight());
      headingManager.setMap(currentMap);

      // While following, the marker position is reset for the new map, and following stops when
      // the last fix lies on a different map.
      if (userFollower.following) {
        locationManager.resetPosition();

        if (locationManager.lastResult != null && locationManager.lastResult.mapId != map.getId()) {
          delegate.stopFollowingUser();
        }
      } else {
        final MapTransform viewport = mapView.viewport;
        if (MapTransform.DEBUG) Log.d(MapTransform.TAG, "center map");
        // When not following, the view centers on the middle of the map; a 2000x1000 map centers
        // at (1000, 500).
        viewport.setCenter(new PointF(viewport.mapWidth / 2f, viewport.mapHeight / 2f));
      }

      syncShowAll();

      mapView.addPendingDraw(new IndoorMapView.DrawTask() {
        @Override
        public void execute() {
          viewStateStore.restoreViewState(!previousMap.equals(MapEntity.NULL) ? previousMap : currentMap, mapView);
        }
      });

      // Callbacks fire only when no fix is known yet or the fix is on an indoor map. Entering a
      // building from no building (previous building id 0 or less) reports INDOOR, and any other
      // switch is reported as a floor switch.
      if (userFollower.lastLocation == null || userFollower.lastLocation.mapId > 0L) {
        if (updateBuilding && previousMap.getBuildingId() <= 0) {
          stateChangeListener.onMapStateChanged(WFMapView.MapState.INDOOR, ((MapEntity) map), userFollower.following, null);
        } else {
          floorSwitchListener.onFloorSwitch(map);
        }
      }
    }
  }

  final void startMapLoad(MapEntity map) {
    // Cancelling first leaves only the newest task able to install its layer.
    if (mapLoadTask != null) {
      mapLoadTask.cancel(true);
    }

    mapLoadTask = new MapLoadTask(map);
    // From Honeycomb on, the task runs on the thread pool rather than AsyncTask's default serial
    // executor.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      mapLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      mapLoadTask.execute();
    }
  }

  /**
   * The marker, and the eyeshot labels if eyeshots are enabled, are shown only while the last fix
   * is on currentMap; with no fix, or a fix elsewhere, both are hidden.
   */
  private void syncShowAll() {
    LocationResult lastResult = locationManager.lastResult;
    long mapId = currentMap.getId();

    if (lastResult != null && mapId == lastResult.mapId) {
      locationManager.enabled = true;

      if (eyeshotEnabled && eyeshotManager != null) {
        eyeshotManager.showAll = true;
      }

    } else {
      locationManager.enabled = false;

      if (eyeshotManager != null) {
        eyeshotManager.showAll = false;
      }
    }
  }

  public static void noOpInit() {
    // Intentionally empty.
  }

  /**
   * Resumes the map: resets the marker, re-enables gestures, starts redraws, registers the
   * connectivity receiver once, and starts heading updates only while the marker rotates.
   */
  @Override
  public final void update() {
    locationManager.resetPosition();

    if (mapView.gestureHandler != null) {
      mapView.gestureHandler.enabled = true;
    }
    mapView.startInvalidator();

    if (connectivityReceiver == null) {
      connectivityReceiver = new ConnectivityReceiver() ;
      final IntentFilter filter = new IntentFilter();
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      mapView.getContext().registerReceiver(connectivityReceiver, filter);
    }

    if (locationManager.rotating)
      headingManager.start();
  }

  /**
   * Also called when a zoom-out crosses the threshold, so the viewport is saved and receivers are
   * released before the outdoor state takes over.
   */
  public final void onPause() {
    headingManager.stop();
    viewStateStore.saveViewState(currentMap, mapView);

    if (mapView.gestureHandler != null) {
      mapView.gestureHandler.enabled = false;
    }
    mapView.stopInvalidator();

    if (connectivityReceiver != null) {
      mapView.getContext().unregisterReceiver(connectivityReceiver);
      connectivityReceiver = null;
    }
  }

  public static void noOpRelease() {
    // Intentionally empty.
  }

  @Override
  public final boolean zoomIn() {
    if (eyeshotManager != null) {
      eyeshotManager.refresh();
    }

    // Sets a 1.5x zoom animation while holding the invalidator's monitor, the same lock zoomOut
    // takes.
    synchronized (mapView.invalidator) {
      mapView.invalidator.setAnimation(mapView.new ZoomAnimation(1.5f));
      return true;
    }
  }

  @Override
  public final void zoomIn(float focusX, float focusY, float zoomFactor) {

  }

  @Override
  public final void stopZoomIn() {
    if (eyeshotManager != null) {
      eyeshotManager.refresh();
    }

    // Ending a zoom below the minimum scale pauses this controller and reports the OUTDOOR state
    // with no map.
    if (belowZoomThreshold) {
      onPause();
      stateChangeListener.onMapStateChanged(WFMapView.MapState.OUTDOOR, MapEntity.NULL, false, null);
    }
  }

  @Override
  public final boolean zoomOut() {
    if (eyeshotManager != null) {
      eyeshotManager.refresh();
    }

    synchronized (mapView.invalidator) {
      // Sets a 0.5x zoom animation; the threshold check that follows reads the flag as the zoom
      // listener last set it.
      mapView.invalidator.setAnimation(mapView.new ZoomAnimation(.5f));
    }

    if (belowZoomThreshold) {
      onPause();
      stateChangeListener.onMapStateChanged(WFMapView.MapState.OUTDOOR, MapEntity.NULL, false, null);
      return true;
    }

    return true;
  }

  @Override
  public final void rotate(float focusX, float focusY, float deltaScale) {
    // Manual rotation turns off automatic heading rotation before the rotate listener is told.
    headingManager.setMapRotationEnabled(false);

    if (rotateListener != null) {
      rotateListener.onRotate(focusX, focusY, deltaScale);
    }
  }

  @Override
  public final void stopRotate() {
    if (rotateListener != null) {
      rotateListener.onRotateFinished();
    }
  }

  /**
   * Replaces the layer's items with a copy of currentMap's set, or an empty set when none is
   * stored. It clears the visible items and then forces a fresh clustering.
   */
  final void refreshEyeshots() {
    if (eyeshotManager != null) {
      final long mapId = currentMap.getId();
      final Set<EyeshotItem> items;
      synchronized (eyeshotsByMap) {
        if (eyeshotsByMap.containsKey(mapId)) {
          items = new HashSet<EyeshotItem>(eyeshotsByMap.get(mapId));
        } else {
          items = Collections.emptySet();
        }
      }

      // Drops each item's cached view reference.
      for (EyeshotItem item : items) {
        final View view = item.view;
        item.view = null;
      }

      final EyeshotLayer layer = eyeshotManager;
      // allItems is changed only while holding its own monitor.
      synchronized (layer.allItems) {
        layer.allItems.clear();
        if (items != null) {
          layer.allItems.addAll(items);
        }
      }
      layer.visibleItems.clear();
      final EyeshotLayer.EyeshotRenderer loader = layer.renderer;
      // A pending clustering would refill the layer with the old result, so it is cancelled, and
      // dropping the last matrix makes refresh cluster again.
      if (loader.clusterTask != null) {
        loader.clusterTask.cancel(true);
        loader.clusterTask = null;
      }
      loader.lastViewMatrix = null;
      layer.refresh();
      eyeshotManager.refresh();
    }
  }

  @Override
  public void setMapRotation(float rotation, boolean animated) {
    headingManager.setMapRotation(rotation, animated);
  }

  @Override
  public float getMapRotation() {
    return headingManager.getMapRotation();
  }

  @Override
  public void resetMapRotation(boolean animated) {
    headingManager.resetMapRotation(animated);
  }

  @Override
  public float getDefaultMapRotation() {
    return headingManager.getDefaultMapRotation();
  }

  @Override
  public void setMapRotationEnabled(boolean enabled) {
    // Enabling first gives currentMap to the heading manager; disabling leaves the manager's map
    // as it is.
    if (enabled) {
      headingManager.setMap(currentMap);
    }
    headingManager.setMapRotationEnabled(enabled);
  }

  @Override
  public boolean isMapRotationEnabled() {
    return headingManager.isMapRotationEnabled();
  }

  @Override
  public WFMapEntity getCurrentMap() {
    return currentMap;
  }

  @Override
  public WFBuilding getCurrentBuilding() {
    // Looks up the building by currentMap's building id on each call.
    return Database.getBuilding(currentMap.getBuildingId());
  }

  @Override
  public final boolean hasPaths() {
    return !pathsById.isEmpty();
  }

  /**
   * Centers on the outdoor portal of the first path with a matching id, using its active segment
   * on map and preferring the start point. Nothing happens when paths is null, the id is not
   * found, there is no active segment, or neither end is an outdoor portal.
   */
  public final void focusPortalForPath(MapEntity map, String pathId) {
    if (paths == null) return;

    for (Path path : paths) {
      if (path.getId().equals(pathId)) {
        final IndoorSegment segment = path.getActiveSegmentOnMap(map);
        if (segment != null) {
          final IndoorPoint point;
          if (segment.getStartPointType() == IndoorSegment.DirectionsPointType.OUTDOOR_PORTAL) {
            point = segment.getStartPoint();
          } else if (segment.getEndPointType() == IndoorSegment.DirectionsPointType.OUTDOOR_PORTAL) {
            point = segment.getEndPoint();
          } else {
            return;
          }

          // The centering is queued as a draw task, so it applies on the next draw.
          mapView.addPendingDraw(new IndoorMapView.DrawTask() {
            @Override
            public void execute() {
              mapView.setCenter(point.getPoint());
            }
          });
        }

        break;
      }
    }
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent e) {
    return false;
  }

  /**
   * Hands the touch point to viewport.onCenterChanged and converts it to a Point; a point inside
   * the click interceptor's bounds is consumed there. Otherwise a tap-handling provider gets a
   * TapEvent with the point and current map id, and any other provider causes a zoom in. Returns
   * true in every case.
   */
  @Override
  public boolean onDoubleTap(MotionEvent e) {
    final int x = (int)e.getX();
    final int y = (int)e.getY();
    final PointF touch = new PointF(x, y);
    mapView.viewport.onCenterChanged(touch);
    Point p = PointConverter.toPoint(touch);

    if (clickInterceptor != null && clickInterceptor.isWithinBounds(p.x, p.y)) {
      return true;
    }

    final LocationProvider provider = Weltazo.isLocalActive() ? ServiceProvider.getLocationProvider() :
        ServiceProvider.getBrowseLocationProvider();
    if (provider instanceof DoubleTapProvider) {
      final TapEvent event = new TapEvent();
      event.point = p;
      event.mapId = currentMap.getId();
      ((DoubleTapProvider)provider).handleTap(event);
    } else {
      zoomIn();
    }

    return true;
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent e) {
    return false;
  }

  public final void pollListener() {
    if (listener == null) {
    }
  }

  public final void pollRotation() {
    if (listener == null) {
    }
  }

  /**
   * following starts true; lastLocation is null until the first result arrives. Animated follows
   * drive the Scroller frame by frame through run and postOnAnimation.
   */
  final class UserFollower implements LocationResultConsumer, Runnable {
    private final Scroller scroller;
    volatile boolean following = true;
    LocationResult lastLocation = null;

    UserFollower(Context context) {
      scroller = new Scroller(context);
    }

    public final void setFollowing(boolean following) {
      this.following = following;

      // Turning following on moves to the last fix with animation; turning it off stops any
      // running scroll and disables map rotation.
      if (following) {
        followUser(true);

      } else {
        scroller.forceFinished(true);
        setMapRotationEnabled(false);
      }
    }

    @Override
    public void consume(LocationResult location) {
      if (lastLocation != null) {
        // The map changes only when the previous fix was on the visible map and the new fix is on
        // another map. If the user browsed to floor 2 while fixes stay on floor 1, lastLocation's
        // map (1) differs from currentMap (2), so the view is left alone.
        if (lastLocation.mapId == currentMap.getId() && location.mapId != lastLocation.mapId) {
          Log.d(TAG, "last location = " + lastLocation.mapId);
          Log.d(TAG, "visible location = " + currentMap.getId());
          Log.d(TAG, "new location = " + location.mapId);
          final MapEntity map = Database.getMap(location.mapId);
          browseMap(map);
        }

      } else {
        Log.w(TAG, "unknown last location");
      }

      syncShowAll();

      // Stored only after the map switch, so browseMap still sees the previous fix in its checks.
      lastLocation = location;

      // Each fix recenters the view only while no follow animation is running, so an animated
      // scroll is not cut short.
      if (following && scroller.isFinished()) {
        mapView.setCenter(location.coordinates);
      }
    }

    /**
     * Scrolls over 700 ms from the current center to the last fix when animated and the fix is on
     * the visible map, and jumps there otherwise; a center of (100,100) and a fix at (400,300)
     * scroll by (300,200).
     */
    public final void followUser(boolean animated) {
      scroller.abortAnimation();

      if (lastLocation == null) {
        Log.e(TAG, "follow user failed. no last known location");
        return;
      }

      final MapEntity map = (MapEntity) getCurrentMap();

      if (animated && lastLocation.mapId == map.getId()) {
        final Point currentCenter = mapView.getPositionOnMap();
        final int deltaX = (lastLocation.coordinates.x - currentCenter.x);
        final int deltaY = (lastLocation.coordinates.y - currentCenter.y);
        scroller.startScroll(currentCenter.x, currentCenter.y, deltaX, deltaY, 700);
        mapView.postOnAnimation(this);

      } else {
        mapView.setCenter(lastLocation.coordinates);
      }
    }

    @Override
    public final void run() {
      // One animation frame: moves to the scroller's position only when it changed, reposts itself
      // while scrolling continues, and snaps to the exact fix at the end.
      if (scroller.isFinished()) {
        mapView.setCenter(lastLocation.coordinates);

      } else {
        final boolean continuing = scroller.computeScrollOffset();
        final int currentX = scroller.getCurrX();
        final int currentY = scroller.getCurrY();
        final Point lastPosition = mapView.getPositionOnMap();

        if (lastPosition.x != currentX || lastPosition.y != currentY) {
          mapView.setCenter(new Point(currentX, currentY));
        }

        if (continuing) {
          mapView.postOnAnimation(this);

        } else {
          mapView.setCenter(lastLocation.coordinates);
        }
      }
    }
  }

  /**
   * Unless the broadcast reports no connectivity, the current tile layer's grid reloads its own
   * map id.
   */
  private final class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
        final TileManager tiles = TileManager.getInstance();
        if (tiles.currentLayer != null) {
          final TileGrid grid = tiles.currentLayer.grid;
          grid.reload(grid.mapId);
        }
      }
    }
  }

  /**
   * onPreExecute, on the UI thread, detaches the old layer from location results, hides its labels
   * and refreshes. doInBackground builds the new EyeshotLayer off the UI thread. onPostExecute
   * installs it, registers it for location results and syncs visibility.
   */
  private final class MapLoadTask extends AsyncTask<Void, Void, EyeshotLayer> {
    private final MapEntity entity;

    MapLoadTask(MapEntity entity) {
      this.entity = entity;
    }

    @Override
    protected final void onPreExecute() {
      super.onPreExecute();

      EyeshotLayer old = eyeshotManager;
      if (old != null) {
        locationManager.unregister(old);
        old.showAll = false;
        refreshEyeshots();
      }
    }

    @Override
    protected final EyeshotLayer doInBackground(Void... voids) {
      final long mapId = entity.getId();
      return new EyeshotLayer(contentProvider, mapId, mapView);
    }

    @Override
    protected final void onPostExecute(EyeshotLayer overlay) {
      super.onPostExecute(overlay);

      // A null result keeps the previous layer, which is then added as a consumer again.
      if (overlay != null) {
        eyeshotManager = overlay;
      }

      if (eyeshotManager != null) {
        locationManager.addConsumer(eyeshotManager);
        syncShowAll();
        refreshEyeshots();
      }
    }
  }

  /**
   * Keeps the viewport state of each map, keyed by map id.
   */
  final class ViewStateStore {
    /**
     * Viewport bundles keyed by the map id written as a decimal string; each save overwrites that
     * map's entry.
     */
    private final Bundle states = new Bundle();

    public final void saveViewState(MapEntity map, IndoorMapView view) {
      // Maps with an id of 0 or below are never stored.
      if (map.getId() > 0L) {
        final Bundle bundle = new Bundle();
        view.viewport.saveState(bundle);
        states.putBundle(Long.toString(map.getId()), bundle);
      }
    }

    public final void restoreViewState(MapEntity map, IndoorMapView view) {
      if (map.getId() > 0L) {
        final Bundle bundle = states.getBundle(Long.toString(map.getId()));

        // With no stored state, the scale is defaultZoom, else fitScale, else the largest scale
        // that fits the whole map in the view. It is applied about the user center when known, or
        // the map center otherwise.
        if (bundle == null) {
          final int width = view.viewport.mapWidth, height = view.viewport.mapHeight;
          final int viewWidth = view.getWidth(),
              viewHeight = view.getHeight();
          final MapScaleConfig config = MapScaleConfig.getInstance();

          float scale;
          if (config.defaultZoom != 0f) {
            scale = config.defaultZoom;
          } else {
            scale = config.fitScale;
          }

          // Fit example: a 1000x800 view and a 2000x1000 map give 0.5 and 0.8, and the smaller,
          // 0.5, is used.
          if (scale == 0f) {
            scale = (float) viewWidth / width;
            final float scaleY = (float) viewHeight / height;
            if (scale > scaleY) scale = scaleY;
          }

          final Point posn = view.getUserCenter();
          if (posn != null) {
            view.viewport.scaleTo(scale, new PointF(posn.x, posn.y));

          } else {
            view.viewport.scaleTo(scale, new PointF(width / 2f, height / 2f));
          }

        } else {
          view.viewport.restoreState(bundle);
        }

        // While following, the view then jumps without animation to the last fix.
        if (userFollower.following) {
          userFollower.followUser(false);
        }
      }
    }
  }
}
