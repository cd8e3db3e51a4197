/*
 * Hosts a WFMapView inside a fragment: it forwards lifecycle calls to the map, ties the map's
 * listeners to the optional zoom, reset-rotation, follow-user, floor-switcher, instructions and
 * hint views, and draws routes. onViewCreated must run first because it finds mapView;
 * onActivityCreated then reads the active location state and the category selection and calls
 * prepareMapView. prepareMapView loads the venue, restarts both category loaders, plots a path to
 * the destination in the arguments, and registers locationConsumer with the local or the browse
 * location provider. Location results come back through that consumer and plot the path again.
 * Results of the building-categories loader re-run the layer selection, which reloads the facility
 * overlays.
 */
package com.weltazo.lib.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.weltazo.android.locate.LocationConsumer;
import com.weltazo.android.locate.LocationEntity;
import com.weltazo.android.locate.LocationProvider;
import com.weltazo.lib.AppResources;
import com.weltazo.lib.ui.content.base.provider.DestinationsProvider;
import com.weltazo.lib.ui.control.WFFloorSwitcherControl;
import com.weltazo.lib.ui.control.WFFollowUserControl;
import com.weltazo.lib.ui.dialog.ProgressDialogFragment;
import com.weltazo.lib.ui.dialog.SaveLocationDialogFragment;
import com.weltazo.lib.ui.dialog.WFLayersDialogFragment;
import com.weltazo.sdk.InitLocationState;
import com.weltazo.sdk.LocationState;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.CategoryEntity;
import com.weltazo.wflibrary.content.FacilityEntity;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.content.VenueEntity;
import com.weltazo.wflibrary.content.WFContentProvider;
import com.weltazo.wflibrary.content.WFMapContent;
import com.weltazo.wflibrary.content.WFMapEntity;
import com.weltazo.wflibrary.content.WFSavedLocation;
import com.weltazo.wflibrary.content.WFSubContent;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.directions.DynamicPath;
import com.weltazo.wflibrary.directions.IndoorPoint;
import com.weltazo.wflibrary.directions.IndoorSegment;
import com.weltazo.wflibrary.directions.Path;
import com.weltazo.wflibrary.directions.PathUpdateListener;
import com.weltazo.wflibrary.directions.StaticPath;
import com.weltazo.wflibrary.map.OnDynamicRotationListener;
import com.weltazo.wflibrary.map.OnItemClickListener;
import com.weltazo.wflibrary.map.OnMapRotateListener;
import com.weltazo.wflibrary.map.OnUserFollowListener;
import com.weltazo.wflibrary.map.SavedLocation;
import com.weltazo.wflibrary.map.WFMapView;
import com.weltazo.wflibrary.map.WFOnFloorSwitchListener;
import com.weltazo.wflibrary.map.WFOnIndoorSwitchListener;
import com.weltazo.wflibrary.map.WFOnOutdoorSwitchListener;
import com.weltazo.wflibrary.map.WFOnPathClickListener;
import com.weltazo.wflibrary.pathfinder.PathNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Encapsulates {@link WFMapView} and defines callbacks for native UI events
 */

@Keep
public class WFMapFragment extends WeltazoFragment implements
        LoaderManager.LoaderCallbacks,
        SaveLocationDialogFragment.OnSaveLocationDialogListener,
        WFLayersDialogFragment.LayersDialogHandler,
        WFDirectionSelectorFragment.OnDestinationSelectedListener {

  //region constants

  private static final String TAG = WFMapFragment.class.getSimpleName();
  private static final boolean DEBUG = false;
  /**
   * Bundle key for the selected category ids. onSaveInstanceState writes it and onActivityCreated
   * reads it back.
   */
  private static final String STATE_SELECTED_CATEGORY = "state:selected_category";

  /**
   * Argument key for a serializable WFMapContent destination. getContent reads it and resetContent
   * removes it. The key is prefixed with the simple class name.
   */
  public static final String ARG_PATH_DESTINATION = TAG + ":destination";
  /**
   * Argument key for an Integer list of category ids. It sets the first selection only when there
   * is no saved state.
   */
  public static final String ARG_SELECTED_CATEGORY = TAG + ":selected_category";

  /**
   * Loader ids. onCreateLoader and onLoadFinished switch on them, so the two values must stay
   * distinct.
   */
  private static final int LOADER_CATEGORY_LAYERS = 1;
  private static final int LOADER_CATEGORIES = 2;

  /**
   * One tag both shows and dismisses the progress dialog while a path builds, so the two calls
   * must use the same value.
   */
  private static final String LOADING_PATH_TAG = "dialog:loading";

  //endregion

  //region variables

  private WFMapView mapView;

  /**
   * Found through an id from the UI settings and null when the layout lacks that view; every use
   * checks for null first.
   */
  private InstructionsLayout instructionsLayout;
  /**
   * Hint asking the user to double-tap to place their location. It is null when the layout lacks
   * it, and each use guards against that.
   */
  private TextView doubleTapMessage;

  /**
   * Only assigned when zoom controls are enabled in the UI settings; only the click handlers set
   * up in that branch read them.
   */
  private View zoomIn, zoomOut;
  /**
   * Optional reset-rotation button. It starts hidden and the UI settings show or hide it as the
   * map rotates.
   */
  @Nullable
  private View resetRotation;

  /**
   * Current path calculated.
   */
  private Path currentPath = null;

  /**
   * Associate venue entity for current location
   */
  @Nullable
  private VenueEntity venue = null;
  /**
   * Cached result of isLocalVenue(), refreshed only in prepareMapView. Most listeners read this
   * cached flag, while the follow-state updates call isLocalVenue() again.
   */
  private boolean isLocalVenue = false;
  /** The building whose floors the floor switcher shows. */
  private long floorsBuildingId;

  /**
   * Category ids that CategoryLayersLoader queries one by one. It is replaced with a new list
   * rather than changed in place, so a loader that already holds the old list is unaffected.
   */
  @NonNull
  private ArrayList<Integer> selectedCategories = new ArrayList<>();
  /**
   * Categories present in the current building. The list is empty until LOADER_CATEGORIES first
   * delivers data.
   */
  @NonNull
  private List<CategoryEntity> categories = Collections.emptyList();
  /**
   * Destination held back because plotPathTo(to) ran before any location was known;
   * locationConsumer routes to it once a location arrives.
   */
  @Nullable
  private WFMapContent pathEndpoint = null;

  // UI Settings
  private WFMapUiSettings uiSettings;

  /**
   * Taken from Weltazo.getActiveState() in onActivityCreated. It supplies the venue id to
   * prepareMapView and to the layers loader.
   */
  private LocationState locationState;

  /**
   * Registered in prepareMapView with either the local or the browse provider, and unregistered
   * from both in onDestroy.
   */
  private final LocationConsumer locationConsumer = new LocationConsumer() {
    @Override
    public void consume(LocationEntity result) {
      // A mapId above zero means the location is placed on a map; a result with mapId 0 is
      // ignored.
      if (result != null && result.mapId > 0) {
        if (doubleTapMessage != null) {
          doubleTapMessage.setVisibility(View.GONE);
        }

        WFFollowUserControl followUserControl = getUiSettings().getFollowUserControl();
        if (followUserControl != null) {
          followUserControl.setEnabled(true);
        }
        // A pending endpoint wins over the argument destination; if both are null,
        // plotPathTo(null) returns false after clearing pathEndpoint.
        WFMapContent endPoint = pathEndpoint != null ? pathEndpoint : getContent();
        plotPathTo(endPoint);
      }
    }
  };

  //endregion

  //region constructor

  public WFMapFragment() {
    setHasOptionsMenu(true);
  }

  //endregion

  //region lifecycle methods

  protected WFMapUiSettings createUiSettings() {
    // Hook for subclasses to supply their own settings; getUiSettings calls it once, on first use.
    return new WFMapUiSettings(this);
  }

  /**
   * Lazily created, so callers and listeners can reach it at any time, including inside
   * onViewCreated before any other setup.
   */
  public WFMapUiSettings getUiSettings() {
    if (uiSettings == null) {
      uiSettings = createUiSettings();
    }
    return uiSettings;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager attaches the returned view itself.
    return inflater.inflate(AppResources.LayoutIds.wf_fragment_map, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    mapView = (WFMapView) view.findViewById(AppResources.ResourceIds.wf_map);
    // Stops early with a clear error, because every later step dereferences mapView.
    if (mapView == null) {
      throw new IllegalStateException("WFMapView is not included or has wrong ID.");
    }
    // Runs before any listener is attached, so map.onCreate receives the saved state first.
    onMapViewCreated(view, savedInstanceState, mapView);

    instructionsLayout = (InstructionsLayout) view.findViewById(getUiSettings().getInstructionsLayoutResId());
    doubleTapMessage = (TextView) view.findViewById(getUiSettings().getDoubleTapMessageResId());
    if (getUiSettings().isZoomControlsEnabled()) {
      view.findViewById(AppResources.ResourceIds.wf_zoom_controls).setVisibility(View.VISIBLE);

      zoomIn = view.findViewById(AppResources.ResourceIds.wf_zoom_in);
      zoomOut = view.findViewById(AppResources.ResourceIds.wf_zoom_out);
      // zoomIn() returns whether a further step is possible, so the button disables itself at the
      // limit and the opposite button is re-enabled.
      zoomIn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          boolean canZoomMore = mapView.zoomIn();
          zoomIn.setEnabled(canZoomMore);
          zoomOut.setEnabled(true);
        }
      });
      zoomOut.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          boolean canZoomMore = mapView.zoomOut();
          zoomOut.setEnabled(canZoomMore);
          zoomIn.setEnabled(true);
        }
      });
    }

    resetRotation = view.findViewById(getUiSettings().getResetRotationId());
    if (resetRotation != null) {
      resetRotation.setVisibility(View.GONE);
      // Hides itself, turns off dynamic rotation, then resets the map's rotation.
      resetRotation.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          getUiSettings().setResetRotationVisibility(resetRotation, false);
          mapView.setMapRotationEnabled(false);
          mapView.resetMapRotation(true);
        }
      });
    }

    mapView.setOnUserFollowListener(new OnUserFollowListener() {
      @Override
      public void onUserFollowTerminated() {
        // Ending user-follow also turns rotation off and offers the reset button; the follow
        // control drops to NOT_FOLLOWING only for a local venue.
        mapView.setMapRotationEnabled(false);
        getUiSettings().setResetRotationVisibility(resetRotation, true);
        if (isLocalVenue) {
          WFFollowUserControl followUserControl = getUiSettings().getFollowUserControl();
          if (followUserControl != null) {
            followUserControl.setStateSelected(WFFollowUserControl.WFFollowUserState.NOT_FOLLOWING);
          }
        }
      }

      @Override
      public void onUserFollowStarted() {
        WFFollowUserControl followUserControl = getUiSettings().getFollowUserControl();
        if (followUserControl != null) {
          followUserControl.setStateSelected(WFFollowUserControl.WFFollowUserState.FOLLOWING);
        }
      }
    });

    mapView.setOnDynamicRotationListener(new OnDynamicRotationListener() {
      @Override
      public void onDynamicRotationTerminated() {
        updateUI();
      }

      @Override
      public void onDynamicRotationStarted() {
        updateUI();
      }

      // State precedence is ROTATING over FOLLOWING over NOT_FOLLOWING, for example rotation on
      // and following on gives ROTATING. The control changes only for a local venue.
      private void updateUI() {
        final WFFollowUserControl followUserControl = getUiSettings().getFollowUserControl();
        if (followUserControl != null && isLocalVenue()) {
          WFFollowUserControl.WFFollowUserState state = mapView.isMapRotationEnabled()
                  ? WFFollowUserControl.WFFollowUserState.ROTATING
                  : mapView.isFollowingUser()
                  ? WFFollowUserControl.WFFollowUserState.FOLLOWING
                  : WFFollowUserControl.WFFollowUserState.NOT_FOLLOWING;

          followUserControl.setStateSelected(state);
        }
      }
    });
    mapView.setOnMapRotateListener(new OnMapRotateListener() {
      @Override
      public void onRotate(float angle, float pivotX, float pivotY) {
        getUiSettings().setResetRotationVisibility(resetRotation, true);
      }

      @Override
      public void onRotateFinished() {
        // purposely nothing
      }
    });

    mapView.setOnFloorSwitchListener(new WFOnFloorSwitchListener() {
      @Override
      public void onFloorSwitch(WFMapEntity newFloor) {
        WFFloorSwitcherControl floorSwitcherControl = getUiSettings().getFloorSwitcherControl();
        if (floorSwitcherControl != null) {
          // A move into another building comes as a floor switch too: its floors replace the old ones.
          if (((MapEntity) newFloor).getBuildingId() != floorsBuildingId) {
            initFloors(floorSwitcherControl, newFloor);
          } else {
            floorSwitcherControl.setFloorSelected(newFloor);
          }
        }
        // Instructions are redrawn for the newly shown floor with the same path.
        if (instructionsLayout != null) {
          instructionsLayout.updateDirectionInstructions(newFloor, currentPath);
        }
        // onMapSwitched refreshes the title from the new floor.
        onMapSwitched();
      }
    });

    // Entering a building fills and shows the floor switcher, drops rotation, and follows the user
    // only when the last known location lies in the same building as the map being entered.
    mapView.setOnIndoorSwitchListener(new WFOnIndoorSwitchListener() {
      @Override
      public void onIndoorSwitch(WFMapEntity startingMap) {
        WFFloorSwitcherControl floorSwitcherControl = getUiSettings().getFloorSwitcherControl();
        if (floorSwitcherControl != null) {
          initFloors(floorSwitcherControl, startingMap);
          floorSwitcherControl.setVisibility(true);
        }
        mapView.setMapRotationEnabled(false);
        mapView.resetMapRotation(true);

        LocationEntity currentLocation = ServiceProvider.getLocationProvider().getLastResult();
        if (currentLocation != null) {
          // The origin map may not be found, so it is checked before comparing building ids.
          MapEntity origin = Database.getMap(currentLocation.mapId);
          MapEntity destination = Database.getMap(startingMap.getId());
          if (origin != null && origin.getBuildingId() == destination.getBuildingId()) {
            mapView.startFollowingUser();
          }
        }
        if (doubleTapMessage != null) {
          // A plotted path hides the hint, but only when an instructions layout is present.
          boolean isRelativePathPlotted = instructionsLayout != null && currentPath != null;
          if (isRelativePathPlotted) {
            doubleTapMessage.setVisibility(View.GONE);
          } else {
            LocationProvider provider = ServiceProvider.getLocationProvider();
            // Local venue without a smart provider: the hint asks the user to refine and stays
            // visible until the last result has a map id above zero.
            if (isLocalVenue && !provider.isSmartProvider()) {
              getContent();
              doubleTapMessage.setText(AppResources.ResourceStrings.wf_double_tap_message_refine);
              boolean isMarkerDropped = provider.getLastResult().mapId > 0;
              doubleTapMessage.setVisibility(isMarkerDropped ? View.GONE : View.VISIBLE);
            } else if (!isLocalVenue) {
              // Browsing a remote venue: the hint shows until the browse provider's last result
              // has a map id.
              boolean isMarkerDropped = ServiceProvider.getBrowseLocationProvider().getLastResult().mapId > 0;
              doubleTapMessage.setVisibility(isMarkerDropped ? View.GONE : View.VISIBLE);
            } else {
              doubleTapMessage.setVisibility(View.GONE);
            }
          }
        }

        if (instructionsLayout != null) {
          instructionsLayout.updateDirectionInstructions(startingMap, currentPath);
        }
        // The title, the category list for the new building and the options menu are all refreshed
        // after an indoor switch.
        onMapSwitched();
        updateCategoriesList();
        getActivity().supportInvalidateOptionsMenu();
      }
    });

    mapView.setOnOutdoorSwitchListener(new WFOnOutdoorSwitchListener() {
      @Override
      public void onOutdoorSwitch() {
        getUiSettings().setResetRotationVisibility(resetRotation, false);
        WFFloorSwitcherControl floorSwitcherControl = getUiSettings().getFloorSwitcherControl();
        if (floorSwitcherControl != null) {
          floorSwitcherControl.setVisibility(false);
        }
        if (doubleTapMessage != null) {
          doubleTapMessage.setVisibility(View.GONE);
        }
        if (instructionsLayout != null) {
          // MapEntity.NULL tells the instructions that no indoor map is shown outdoors.
          instructionsLayout.updateDirectionInstructions(MapEntity.NULL, currentPath);
        }
        onMapSwitched();
        getActivity().supportInvalidateOptionsMenu();
      }
    });

    mapView.setOnIndoorItemClickListener(new OnItemClickListener() {
      @Override
      public void click(WFSubContent subContent) {
        showContentDetails(getActivity(), subContent);
      }
    });

    // A tap on a path segment makes it the only active segment on its map. The method returns
    // true, after refreshing the instructions, only when the tapped segment belongs to the current
    // path.
    mapView.setOnPathClickListener(new WFOnPathClickListener() {
      @Override
      public boolean onPathClick(IndoorSegment clickedSegment) {
        IndoorSegment active = null;
        ListIterator<IndoorSegment> iterator = currentPath.getSegmentsOnMap(clickedSegment.getMapId()).listIterator();
        while (iterator.hasNext()) {
          IndoorSegment segment = iterator.next();
          // Skips segments drawn on another map, so only the tapped map's segments change state.
          if (segment.getMapId() != clickedSegment.getMapId()) {
            continue;
          }

          if (clickedSegment == segment) {
            segment.setActive(true);
            active = segment;
          } else {
            segment.setActive(false);
          }
        }

        if (active != null) {
          if (instructionsLayout != null) {
            WFMapView mapView = WFMapFragment.this.mapView;
            instructionsLayout.updateDirectionInstructions(mapView.getCurrentMap(), currentPath);
          }
          return true;
        }

        return false;
      }

      // A portal tap first deactivates the segments on the entry point's map. If the tapped
      // segment's next point is the entry, the following segment becomes active; if its previous
      // point is the entry, the preceding one does.
      @Override
      public void onIndoorPortalClick(IndoorSegment clicked, IndoorPoint entryPoint) {
        ListIterator<IndoorSegment> iterator = currentPath.getIndoorPath().getSegments().listIterator();
        while (iterator.hasNext()) {
          IndoorSegment segment = iterator.next();

          if (segment.getMapId() == entryPoint.getMapId()) {
            segment.setActive(false);
          }

          if (clicked == segment) {
            if (segment.getNextPoint().equals(entryPoint) && iterator.hasNext()) {
              // Consuming the following segment with next() skips the deactivation check for it,
              // so it stays active.
              IndoorSegment inactive = iterator.next();
              inactive.setActive(true);
            } else if (segment.getPreviousPoint().equals(entryPoint) && iterator.previousIndex() > 0) {
              // Steps back twice to reach the earlier segment, then forward twice so the cursor
              // again sits after the tapped segment and the loop resumes where it left off.
              iterator.previous();
              iterator.previous().setActive(true);
              iterator.next();
              iterator.next();
            }
          }
        }
      }
    });
    // Runs last, once every listener above is attached.
    mapView.initCurrentMap();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    mapView.onPause();
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Must be set before prepareMapView, which reads the venue id from it.
    locationState = Weltazo.getActiveState();

    // Saved state takes priority over the arguments; when neither has a selection, the empty
    // default list stays.
    if (savedInstanceState != null) {
      selectedCategories = savedInstanceState.getIntegerArrayList(STATE_SELECTED_CATEGORY);
    } else if (getArguments() != null && getArguments().containsKey(ARG_SELECTED_CATEGORY)) {
      selectedCategories = getArguments().getIntegerArrayList(ARG_SELECTED_CATEGORY);
    }
    prepareMapView();
  }

  /**
   * Subclasses that override this must call super so the map still receives onCreate with the
   * saved state.
   */
  @CallSuper
  protected void onMapViewCreated(View view, @Nullable Bundle savedInstanceState, WFMapView map) {
    map.onCreate(savedInstanceState);
  }

  /**
   * Indoors it starts following; outdoors it moves to the user's location. The return value
   * reports whether following is active afterwards.
   */
  public boolean followUser() {
    if (isIndoor()) {
      mapView.startFollowingUser();
    } else {
      mapView.gotoUserLocation();
    }
    return mapView.isFollowingUser();
  }

  @Override
  public void onResume() {
    super.onResume();
    mapView.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    mapView.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mapView.onDestroy();

    // unregister location consumer
    if (Weltazo.isInitialized()) {
      // prepareMapView may have registered the consumer with either provider, so it is removed
      // from both; this runs only when the SDK reports it is initialized.
      LocationProvider locationProvider = ServiceProvider.getLocationProvider();
      if (locationProvider != null) {
        locationProvider.unregister(locationConsumer);
      }
      LocationProvider browseLocationProvider = ServiceProvider.getBrowseLocationProvider();
      if (browseLocationProvider != null) {
        browseLocationProvider.unregister(locationConsumer);
      }
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    mapView.onLowMemory();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Restored in onActivityCreated, where saved state overrides the arguments.
    outState.putIntegerArrayList(STATE_SELECTED_CATEGORY, selectedCategories);
  }

  //endregion

  // region: LoaderManager.LoaderCallbacks implementation

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    // An unknown id yields a null loader.
    AsyncTaskLoader loader = null;
    switch (id) {
      case LOADER_CATEGORY_LAYERS:
        // Passes the current selection list itself; because onLayersSelected replaces the list
        // rather than changing it, the loader keeps a stable set of ids.
        loader = new CategoryLayersLoader(getActivity(), locationState.getVenueId(), selectedCategories);
        break;
      case LOADER_CATEGORIES:
        // Categories come from the building of the map shown when the loader is created.
        loader = new BuildingCategoriesLoader(getActivity(), (MapEntity) mapView.getCurrentMap());
        break;
    }
    return loader;
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    switch (loader.getId()) {
      case LOADER_CATEGORY_LAYERS:
        // Facility results for the selected categories become the map overlays.
        setOverLays((List) data);
        break;
      case LOADER_CATEGORIES:
        categories = (List<CategoryEntity>) data;
        // A new category list re-applies the current selection, which restarts the layers loader.
        onLayersSelected(selectedCategories);
        break;
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {

  }

  //endregion

  //region auxiliary methods

  public WFMapView getMapView() {
    return mapView;
  }

  public void refresh() {
    prepareMapView();
  }

  public boolean isIndoor() {
    return getMapView().getMapState() == WFMapView.MapState.INDOOR;
  }

  /**
   * True only when a venue is loaded, the init state is not overridden, and the init venue id
   * matches this venue's id.
   */
  public boolean isLocalVenue() {
    if (venue == null) {
      return false;
    }
    InitLocationState state = (InitLocationState) Weltazo.getInitState();
    return !state.isInitOverridden() && state.getVenueId() == venue.getId();
  }

  @Nullable
  protected WFMapContent getContent() {
    Bundle args = getArguments();
    if (args != null) {
      // Returns null when there are no arguments or the key is absent.
      return (WFMapContent) args.getSerializable(ARG_PATH_DESTINATION);
    }
    return null;
  }

  protected void resetContent() {
    Bundle args = getArguments();
    if (args != null) {
      // After removal, getContent returns null, so a later refresh no longer plots a path to this
      // destination.
      args.remove(ARG_PATH_DESTINATION);
    }
  }

  /** Fills the floor switcher with the floors of the selected map's building. */
  private void initFloors(WFFloorSwitcherControl floorSwitcherControl, WFMapEntity selected) {
    // Remembers the building so onFloorSwitch can tell a move to another building from a floor
    // change.
    floorsBuildingId = ((MapEntity) selected).getBuildingId();
    floorSwitcherControl.initFloors(mapView.getAvailableMaps(), selected);
  }

  protected void onMapSwitched() {
    // update title
    updateTitle();
  }

  /**
   * No-op by default; onMapSwitched and prepareMapView call it with the computed title.
   */
  protected void updateTitle(String title) {
    // clients should override this method to update the title whithin the app.
  }

  protected void prepareMapView() {
    // The venue and the local-venue flag are recomputed first, because the title and every step
    // below depend on them.
    venue = Database.getVenue(locationState.getVenueId());
    isLocalVenue = isLocalVenue();

    // update title
    updateTitle();

    // Starts the category loader and, right after, the layers loader with the current selection;
    // the layers load runs again when the categories arrive.
    updateCategoriesList();
    onLayersSelected(selectedCategories);

    WFMapContent dest = getContent();
    // If no location is known yet, this stores the destination in pathEndpoint for
    // locationConsumer to use later.
    plotPathTo(dest);

    WFFloorSwitcherControl floorSwitcherControl = getUiSettings().getFloorSwitcherControl();
    if (floorSwitcherControl != null) {
      WFMapEntity currentMap = mapView.getCurrentMap();
      initFloors(floorSwitcherControl, currentMap);
      floorSwitcherControl.setVisibility(true);
    }

    // set follow button state appropriate to current venue
    WFFollowUserControl followUserControl = getUiSettings().getFollowUserControl();

    if (isLocalVenue) {
      // Local venue: follow the user at once. Only a non-smart provider gets the consumer, the
      // refine hint and a disabled follow button.
      mapView.startFollowingUser();

      LocationProvider locationProvider = ServiceProvider.getLocationProvider();
      if (!locationProvider.isSmartProvider()) {
        locationProvider.register(locationConsumer);
        if (doubleTapMessage != null) {
          // The refine text is set here only when there is no destination; otherwise the text
          // stays as it is.
          if (getContent() == null) {
            doubleTapMessage.setText(AppResources.ResourceStrings.wf_double_tap_message_refine);
          }
          doubleTapMessage.setVisibility(locationProvider.getLastResult().mapId > 0 ? View.GONE : View.VISIBLE);
        }
        if (followUserControl != null) {
          // disable following while no location is known
          if (locationProvider.getLastResult().mapId < 1) {
            followUserControl.setEnabled(false);
          }
        }
      } else if (doubleTapMessage != null) {
        doubleTapMessage.setVisibility(View.GONE);
      }
    } else {
      // Remote venue: the hint invites exploring the map until the browse provider holds a placed
      // location, and the consumer listens to that provider.
      LocationProvider browseLocationProvider = ServiceProvider.getBrowseLocationProvider();
      if (doubleTapMessage != null) {
        doubleTapMessage.setText(AppResources.ResourceStrings.wf_double_tap_message_explore_map);
        if (browseLocationProvider != null && browseLocationProvider.getLastResult().mapId > 0) {
          doubleTapMessage.setVisibility(View.GONE);
        } else {
          doubleTapMessage.setVisibility(View.VISIBLE);
        }
      }
      if (browseLocationProvider != null) {
        browseLocationProvider.register(locationConsumer);
      }
    }

    // The follow control shows the current follow or rotation state for a local venue and is
    // hidden otherwise.
    if (followUserControl != null) {
      if (isLocalVenue()) {
        WFFollowUserControl.WFFollowUserState state = mapView.isMapRotationEnabled()
                ? WFFollowUserControl.WFFollowUserState.ROTATING
                : mapView.isFollowingUser()
                ? WFFollowUserControl.WFFollowUserState.FOLLOWING
                : WFFollowUserControl.WFFollowUserState.NOT_FOLLOWING;

        followUserControl.setStateSelected(state);
      } else {
        followUserControl.setVisibility(false);
      }
    }

    // update options
    getActivity().supportInvalidateOptionsMenu();
  }

  @NonNull
  protected LocationEntity getLocation() {
    // Chooses the provider that matches the active mode and falls back to LocationEntity.NULL when
    // that provider is absent.
    LocationProvider locationProvider = Weltazo.isLocalActive()
            ? ServiceProvider.getLocationProvider()
            : ServiceProvider.getBrowseLocationProvider();
    return locationProvider != null ? locationProvider.getLastResult() : LocationEntity.NULL;
  }

  public boolean hasPath() {
    return currentPath != null;
  }

  public void resetPath() {
    setPath(null);
  }


  /**
   * Routes between two contents and returns false if either is null or both are the current
   * location.
   */
  public boolean plotPathTo(@Nullable WFMapContent from, @Nullable WFMapContent to) {
    if (from == null || to == null) {
      return false;
    }

    boolean isFromCurrentLocation = from instanceof DestinationsProvider.CurrentLocation;
    boolean isToCurrentLocation = to instanceof DestinationsProvider.CurrentLocation;

    // source and destination are both relative to current location
    if (isFromCurrentLocation && isToCurrentLocation) {
      return false;
    }

    // source or destination is relative to current location, so route to/from it
    if (isFromCurrentLocation || isToCurrentLocation) {
      return plotPathTo(isFromCurrentLocation ? to : from);
    }

    // neither end is the current location, so build a static path between them
    Path path;
    try {
       // A static path is titled after the destination and can throw PathNotFoundException while
       // its endpoints are set.
       path = new StaticPath(getActivity(), to.getTitle())
          .setStartPoint(from)
          .setEndPoint(to);
    } catch (PathNotFoundException e) {
      Toast.makeText(getActivity(), AppResources.ResourceStrings.wf_error_path_not_found, Toast.LENGTH_LONG).show();
      return false;
    }

    return plotPath(path);
  }

  /** A start and destination picked in a child WFDirectionSelectorFragment. */
  @Override
  public void onDestinationSelected(@NonNull WFMapContent from, @NonNull WFMapContent to) {
    plotPathTo(from, to);
  }

  /**
   * Generate a path to the specified content from the current
   * location of the user.
   *
   * @param to The destination
   * @return true if a path is generated. False otherwise.
   */
  public boolean plotPathTo(@Nullable WFMapContent to) {
    // Only the LocationEntity.NULL instance counts as unknown here. The endpoint is kept and the
    // hint asks the user to refine their location.
    if (getLocation() == LocationEntity.NULL) {
      pathEndpoint = to;
      if (doubleTapMessage != null) {
        doubleTapMessage.setText(AppResources.ResourceStrings.wf_double_tap_message_refine);
      }
      return false;
    } else {
      // Cleared once a location exists, so the consumer later falls back to the argument
      // destination.
      pathEndpoint = null;
    }

    if (to == null) {
      return false;
    }

    Path path;
    try {
      // The builder routes from the user's current location to the destination; create() may throw
      // PathNotFoundException, which produces a toast.
      DynamicPath.Builder builder = new DynamicPath.Builder(getActivity(), to);
      path = builder.create();
      return plotPath(path);
    } catch (PathNotFoundException ignored) {
      Toast.makeText(getActivity(), AppResources.ResourceStrings.wf_error_path_not_found, Toast.LENGTH_LONG).show();
      return false;
    }
  }

  /**
   * Returns true as soon as the build starts, not when it succeeds. The outcome arrives through
   * the listener, which dismisses the progress dialog on success or error.
   */
  public boolean plotPath(@Nullable Path path) {
    if (path == null) {
      Toast.makeText(getActivity(), AppResources.ResourceStrings.wf_error_path_not_exists, Toast.LENGTH_SHORT).show();
      return false;
    }

    path.build(new Path.PathBuildStatusListener() {
      @Override
      public void onBuildStarted(Path path) {
        ProgressDialogFragment.show(getChildFragmentManager(), LOADING_PATH_TAG, null, getString(AppResources.ResourceStrings.wf_loading_path));
      }

      @Override
      public void onBuildSuccess(Path path) {
        ProgressDialogFragment.dismiss(getChildFragmentManager(), LOADING_PATH_TAG);
        setPath(path);
      }

      @Override
      public void onBuildError(Path path) {
        ProgressDialogFragment.dismiss(getChildFragmentManager(), LOADING_PATH_TAG);
        Toast.makeText(getActivity(), AppResources.ResourceStrings.wf_error_path_not_exists, Toast.LENGTH_SHORT).show();
      }
    });
    return true;
  }

  private void setPath(@Nullable Path path) {
    // The old path is always cleared, so at most one path is drawn; a null path only clears.
    mapView.clearPaths();
    if (path != null) {
      mapView.addPath(path);
    }
    this.currentPath = path;

    if (instructionsLayout != null) {
      if (currentPath != null && doubleTapMessage != null) {
        doubleTapMessage.setVisibility(View.GONE);
      }
      instructionsLayout.updateDirectionInstructions(mapView.getCurrentMap(), currentPath);
    }

    if (currentPath != null) {
      // A static path does not start at the user, so following stops; a dynamic path redraws
      // itself and the instructions on each update.
      if (currentPath instanceof StaticPath) {
        mapView.stopFollowingUser();
      } else {
        currentPath.addPathUpdateListener(new PathUpdateListener() {
          @Override
          public void onPathUpdated(Path updatedPath) {
            mapView.addPath(updatedPath);
            if (instructionsLayout != null) {
              instructionsLayout.updateDirectionInstructions(mapView.getCurrentMap(), updatedPath);
            }
          }

          @Override
          public void onPathEnd(Path endedPath) {
          }

          @Override
          public void onPathFailed() {
            // On failure the instructions are reset and every path is removed from the map.
            Toast.makeText(getActivity(), AppResources.ResourceStrings.wf_error_path_not_found, Toast.LENGTH_LONG).show();
            if (instructionsLayout != null) {
              instructionsLayout.reset();
            }
            mapView.clearPaths();
          }
        });
      }
    }
  }

  private void updateTitle() {
    MapEntity map = (MapEntity) mapView.getCurrentMap();
    // A floor number above Integer.MIN_VALUE marks a building floor, which gives a title like
    // "Hall A - Level 2"; any other map uses the venue name.
    String buildingName = map.getFloorNumber() > Integer.MIN_VALUE
            ? Database.getBuilding(map.getBuildingId()).getName() + " - " + map.getName() : venue.getName();
    updateTitle(buildingName);
  }

  //endregion

  //region UI Interactions

  //region implementation: SaveLocationDialogFragment.OnSaveLocationDialogListener

  @Override
  public void onSaveLocationCanceled(SaveLocationDialogFragment fragment) {
    fragment.dismiss();
  }

  @Override
  public void onSaveLocation(SaveLocationDialogFragment fragment, String message) {
    // The dialog closes before validation; a duplicate name reopens a fresh dialog.
    fragment.dismiss();

    WFSavedLocation existing = WFContentProvider.getSavedLocation(message);
    // A name counts as taken when the lookup returns a real entry rather than null or
    // SavedLocation.NULL.
    if (existing != null && existing != SavedLocation.NULL) {
      Toast.makeText(getActivity().getApplicationContext(),
              AppResources.ResourceStrings.wf_error_save_location_unique_name, Toast.LENGTH_LONG)
              .show();
      // ask again for a unique name
      showSaveLocationDialog();
      return;
    }

    // A false result means the location could not be saved, and the user sees the "not determined"
    // error.
    boolean success = WFContentProvider.saveLocation(message);
    if (!success) {
      Toast.makeText(getActivity().getApplicationContext(), AppResources.ResourceStrings.wf_error_save_location_not_determined, Toast.LENGTH_LONG)
              .show();
    } else {
      Context context = getActivity().getApplicationContext();
      Toast.makeText(context,
              context.getResources().getText(AppResources.ResourceStrings.wf_location_saved),
              Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onRenameSaveLocation(SaveLocationDialogFragment fragment, String oldMessage, String newMessage) {
    // Renaming only closes the dialog.
    fragment.dismiss();
  }

  //endregion

  public void showSaveLocationDialog() {
    LocationEntity location = getLocation();
    // The dialog opens only when the current location lies on a map, that is, when its mapId is
    // above zero.
    if (location.mapId <= 0) {
      Toast.makeText(getActivity().getApplicationContext(),
              AppResources.ResourceStrings.wf_error_save_location_not_determined,
              Toast.LENGTH_LONG).show();
    } else {
      SaveLocationDialogFragment.newInstance(AppResources.ResourceStrings.wf_save_location_message_prompt, null)
              .show(getChildFragmentManager(), SaveLocationDialogFragment.TAG);
    }
  }

  protected void showLayersSelectorDialog() {
    WFLayersDialogFragment.newInstance()
            .show(getChildFragmentManager(), WFLayersDialogFragment.TAG);
  }

  /**
   * Start loading all categories of the facilities in the current building
   */
  protected void updateCategoriesList() {
    // restartLoader discards any earlier load, and forceLoad is needed because these loaders do
    // not override onStartLoading.
    getLoaderManager()
            .restartLoader(LOADER_CATEGORIES, null, this)
            .forceLoad();
  }

  //region: Layers

  @Override
  @NonNull
  public List<CategoryEntity> getLayerCategories() {
    return categories;
  }

  @Override
  @NonNull
  public List<Integer> getSelectedLayerCategories() {
    // Returns the live list, not a copy.
    return selectedCategories;
  }

  @Override
  public void onLayersSelected(@NonNull List<Integer> categoryIndices) {
    // Copies the incoming ids, so later changes to the caller's list do not affect the selection
    // or a running load.
    selectedCategories = new ArrayList<>(categoryIndices);
    getLoaderManager()
            .restartLoader(LOADER_CATEGORY_LAYERS, null, this)
            .forceLoad();
  }

  public void setOverLays(List<? extends WFMapContent> content) {
    mapView.setOverlays(content);
  }

  public void resetOverlay() {
    // Clears the overlays, drops the argument destination and removes the drawn path, in that
    // order.
    setOverLays(Collections.<WFMapContent>emptyList());
    resetContent();
    setPath(null);
  }

  @Override
  public void onLayersSelectionCleared() {
    // Empties the selection before clearing, so a later save or reload sees no categories.
    selectedCategories = new ArrayList<>();
    resetOverlay();
  }

  //endregion

  //region interactions describes by the fragment clients

  /**
   * Invoked when directions are requested; clients override it to let the
   * user choose a destination.
   */
  public void showDirectionsTo(@NonNull Context context) {

  }

  /**
   * When a facility shown on the map is clicked, the client is notified
   * to handle it.
   *
   * @param subContent clicked sub content
   */
  public void showContentDetails(@NonNull Context context, @NonNull WFSubContent subContent) {

  }

  /**
   * List all the contents to the user for him/her to choose from.
   */
  public void showContentList(@NonNull Context context) {

  }

  //endregion

  //endregion

  //region inner classes

  private static class CategoryLayersLoader extends AsyncTaskLoader<List<FacilityEntity>> {

    /**
     * Collects, in a background thread, the venue's facilities in each selected category, appended
     * in the order of the ids; an empty id list yields an empty result.
     */
    private final List<Integer> categories;
    private final long venueId;

    public CategoryLayersLoader(Context context, long venueId, List<Integer> categories) {
      super(context);
      this.categories = categories;
      this.venueId = venueId;
    }

    @Override
    public List<FacilityEntity> loadInBackground() {
      List<FacilityEntity> content = new ArrayList<>();
      for (int categoryId : categories) {
        // Each Integer id is unboxed and widened to long for the query.
        content.addAll(Database.getFacilitiesIn(venueId, Database.Granularity.CATEGORY, (long) categoryId));
      }
      return content;
    }
  }

  private static class BuildingCategoriesLoader extends AsyncTaskLoader<List<CategoryEntity>> {
    private final long buildingId;

    BuildingCategoriesLoader(Context context, MapEntity map) {
      super(context);
      // The building id is captured here, so a later map switch does not change a load already
      // under way.
      buildingId = map.getBuildingId();
    }

    @Override
    public List<CategoryEntity> loadInBackground() {
      List<CategoryEntity> entities = new ArrayList<>();
      // Walks every floor of the building and keeps each existing category once, in order of first
      // appearance, before sorting.
      List<MapEntity> maps = Database.getAllMapsInBuilding(buildingId);

      Set<Long> visited = new HashSet<>();
      // iterate over each floor in the building
      for (MapEntity map : maps) {
        long mapId = map.getId();
        List<FacilityEntity> facilities = Database.getFacilitiesIn(Database.Granularity.MAP, mapId);
        // iterate over each facility in the floor
        for (FacilityEntity facility : facilities) {
          long categoryId = facility.getCategoryId();
          if (visited.contains(categoryId)) { // already seen this category, so add only once
            continue;
          }

          // only add this category if it exists in the db
          CategoryEntity category = Database.getCategory(categoryId);
          // Ids with no stored category are not marked visited, so they are looked up again for
          // each facility that uses them.
          if (category != null) {
            entities.add(category);
            visited.add(categoryId);
          }
        }
      }

      // Sorts by name ignoring case, with null entries or names first; for example ["Cafe", null,
      // "atm"] becomes [null, "atm", "Cafe"].
      Collections.sort(entities, new Comparator<CategoryEntity>() {
        @Override
        public int compare(CategoryEntity lhs, CategoryEntity rhs) {
          if (lhs == null || lhs.getName() == null) {
            if (rhs == null || rhs.getName() == null) {
              return 0;
            }
            return -1;
          }
          if (rhs == null || rhs.getName() == null) {
            return 1;
          }
          return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
      });

      return entities;
    }
  }

  //endregion

}
