package com.weltazo.wflibrary.map;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.weltazo.android.locate.LocationConsumer;
import com.weltazo.android.locate.LocationEntity;
import com.weltazo.android.locate.LocationProvider;
import com.weltazo.sdk.FeatureFlags;
import com.weltazo.sdk.SdkResources;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.VenueLocationState;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.BuildingEntity;
import com.weltazo.wflibrary.content.CellEntity;
import com.weltazo.wflibrary.content.CellEyeshotItem;
import com.weltazo.wflibrary.content.EyeshotViewCreator;
import com.weltazo.wflibrary.content.ExitCellEntity;
import com.weltazo.wflibrary.content.EyeshotItem;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.content.VenueEntity;
import com.weltazo.wflibrary.content.WFBuilding;
import com.weltazo.wflibrary.content.WFFacility;
import com.weltazo.wflibrary.content.WFMapContent;
import com.weltazo.wflibrary.content.WFMapEntity;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.directions.IndoorPoint;
import com.weltazo.wflibrary.directions.IndoorSegment;
import com.weltazo.wflibrary.directions.Path;
import com.weltazo.wflibrary.marker.LocationMarkerOverlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map view that switches between an indoor and an outdoor map.
 * <p>
 * Usage overview:
 * <ul>
 *     <li>Handle the following events from their respective lifecycle methods in the containing
 *     activity or fragment
 *     <ul>
 *         <li>onCreate → {@link #onCreate(Bundle)}</li>
 *         <li>onResume → {@link #onResume()}</li>
 *         <li>onPause → {@link #onPause()}</li>
 *         <li>onDestroy → {@link #onDestroy()}</li>
 *         <li>onLowMemory → {@link #onLowMemory()} (optional)</li>
 *     </ul>
 *     </li>
 *     <li>Set any of the {@code onSomeEventListener} to handle specific events.</li>
 *     <li>Set overlay providers as necessary,
 *     {@link #setEyeshotAdapter(EyeshotViewCreator)} for showing popup for eyeshot cells.</li>
 *     <li>Set overlays as necessary. {@link #setOverlays(List)}</li>
 * </ul>
 */
@Keep
public class WFMapView extends FrameLayout implements LocationConsumer, MapRotationControl,
        MapNavigator
{
    /**
     * Constant for debugging.
     */
    private static final String TAG = WFMapView.class.getSimpleName();
    /**
     * Key for storing the state.
     */
    private static final String STATE_SUPER = TAG + ":super";
    /**
     * Key for storing the indoor state.
     */
    private static final String STATE_INDOOR = TAG + ":indoor";
    /**
     * Key for storing the outdoor state.
     */
    private static final String STATE_OUTDOOR = TAG + ":outdoor";
    /**
     * Key for storing the state of the Map (indoor/outdoor).
     */
    private static final String STATE_MAP_STATE = TAG + ":map_state";
    /**
     * Outdoor controller.
     */
    @NonNull
    private final GoogleMapController outdoor;
    /**
     * Indoor controller.
     */
    @NonNull
    private final MapController indoor;

    /**
     * Current controller.
     */
    private BaseMapController current;
    /**
     * Indoor outdoor switch listener
     */
    private final OnMapStateChangeListener indoorOutdoor = new IndoorOutdoorSwitcher();
    /**
     * Map behavior settings.
     */
    private final MapOptions options = new MapOptions();
    /**
     * A listener on when user switches to indoor view.
     */
    private WFOnIndoorSwitchListener onIndoorSwitch = WFOnIndoorSwitchListener.NULL;
    /**
     * A listener on when user switches to outdoor view.
     */
    private WFOnOutdoorSwitchListener onOutdoorSwitch = WFOnOutdoorSwitchListener.NULL;
    /**
     * A listener that is called when the user switches from floor to floor.
     */
    private WFOnFloorSwitchListener onFloorSwitch = WFOnFloorSwitchListener.NULL;
    /**
     * A listener that is called when the user follow state changes.
     */
    private OnUserFollowListener onUserFollowListener = null;
    /**
     * Variable for tracking what the current view state is.
     */
    private MapState mapState = MapState.INVALID;
    /**
     * Variable for tracking what the user location state is.
     */
    private MapState userState = MapState.INVALID;

    /**
     * Bound to the main looper so follow listeners always run on the UI thread, and after the
     * calling method has returned.
     */
    private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Location state for the map view.
     */
    private final VenueLocationState locationState = isInEditMode() ? VenueLocationState.NULL :
            (VenueLocationState) Weltazo.getActiveState();

    /**
     * Constructor for the map view.
     *
     * @param context context
     */
    public WFMapView(Context context)
    {
        super(context);
        // Field initializers run before the constructor body, so locationState is already set
        // here. Both controllers must exist before initViews, which reaches into
        // indoor.locationManager.
        indoor = new MapController(this, context, locationState, indoorOutdoor);
        outdoor = new GoogleMapController(this, context, locationState, indoorOutdoor);
        initViews(context, null);
    }

    /**
     * Constructor for the map view.
     *
     * @param context context
     * @param attrs   attributes for the view
     */
    public WFMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        indoor = new MapController(this, context, locationState, indoorOutdoor);
        outdoor = new GoogleMapController(this, context, locationState, indoorOutdoor);
        initViews(context, attrs);
    }

    /**
     * Constructor for the map view.
     *
     * @param context  context
     * @param attrs    attributes for the view
     * @param defStyle style attrs
     */
    public WFMapView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        indoor = new MapController(this, context, locationState, indoorOutdoor);
        outdoor = new GoogleMapController(this, context, locationState, indoorOutdoor);
        initViews(context, attrs);
    }

    /**
     * Constructor for the map view.
     *
     * @param context     context
     * @param attrs       attributes for the view
     * @param defStyle    style attrs
     * @param defStyleRes style resource
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WFMapView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        indoor = new MapController(this, context, locationState, indoorOutdoor);
        outdoor = new GoogleMapController(this, context, locationState, indoorOutdoor);
        initViews(context, attrs);
    }

    /**
     * Initialize the map widget, let the library perform any any initialization it needs to.
     *
     * @param savedInstance Bundle
     */
    @SuppressWarnings("ConstantConditions")
    public void onCreate(Bundle savedInstance)
    {
        MapController.noOpInit();
        outdoor.mapView.onCreate(savedInstance);
        // The outdoor controller is passed in as the callback that receives the map.
        outdoor.mapView.getMapAsync(outdoor);
    }

    /**
     * Resume any updates that was suspended in onPause() or onCreate().
     * Call this from your activity's onResume() or onStart() method.
     */
    public void onResume()
    {
        indoor.update();
        if (current == outdoor)
        {
            outdoor.update();
        }
        else
        {
            outdoor.mapView.onResume();
        }
    }

    /**
     * Pause any updates that you don't really to make. Call this from your
     * activity or fragment's onPause() method.
     */
    public void onPause()
    {
        indoor.onPause();
        outdoor.stopMapUpdates();
    }

    /**
     * Call this from your activity or fragment's onDestroy() method.
     */
    public void onDestroy()
    {
        // The marker is unregistered from its own provider before the outdoor view is destroyed.
        // The view itself is then unregistered from the global location provider.
        LocationMarkerOverlay locationMarker = indoor.locationManager;
        if (locationMarker.locationProvider != null)
        {
            locationMarker.locationProvider.unregister(locationMarker);
        }
        outdoor.mapView.onDestroy();
        // Guarded so that this works in the layout editor or before the SDK is initialized.
        if (Weltazo.isInitialized() && !isInEditMode() && ServiceProvider.getLocationProvider() !=
                null)
        {
            ServiceProvider.getLocationProvider().unregister(this);
        }
    }

    /**
     * Call this if your activity receives onLowMem warnings. Typically call
     * this from your contained fragment or activity's onLowMemory() method.
     */
    public void onLowMemory()
    {
        MapController.noOpRelease();
        outdoor.mapView.onLowMemory();
    }

    /**
     * Initialize the default map view based on last known location.
     */
    public void initCurrentMap()
    {
        // In the layout editor no services are queried; the indoor view is shown as is.
        if (isInEditMode())
        {
            setViewIndoor();
            return;
        }
        LocationEntity lastKnownLocation;
        MapEntity lastMapLocationEntity = null;
        // The browse provider's last result is looked up first so its map's venue can be checked
        // below.
        lastKnownLocation = ServiceProvider.getBrowseLocationProvider().getLastResult();
        if (lastKnownLocation != null)
        {
            lastMapLocationEntity = Database.getMap(lastKnownLocation.mapId);
        }
        // With local positioning active, the local provider's result wins. Otherwise the browse
        // result is kept only if its map belongs to the active venue.
        if (Weltazo.isLocalActive())
        {
            lastKnownLocation = ServiceProvider.getLocationProvider().getLastResult();
        }
        else
        {
            // check if the browse provider is active
            if (lastMapLocationEntity == null ||
                    Weltazo.getActiveState().getVenueId() != lastMapLocationEntity.getVenueId())
            {
                lastKnownLocation = null;
            }
        }
        // Falls back to the map stored in locationState when there is no usable location or its
        // map id is not positive.
        final long startMapId = (lastKnownLocation != null && lastKnownLocation.mapId > 0) ?
                lastKnownLocation.mapId : locationState.getMapId();
        final MapEntity startMap = Database.getMap(startMapId);
        // The indoor lock wins over an outdoor start map. A map that is neither indoor nor outdoor
        // leaves the current controller unchanged.
        if (options.isLockIndoor() || startMap.isIndoor())
        {
            setViewIndoor();
        }
        else if (startMap.isOutdoor())
        {
            setViewOutdoor();
        }
        // Assumes the user is in the same mode as the view just chosen. consume corrects this on
        // the next location update.
        userState = mapState;
        current.browseMap(startMap);
    }

    /**
     * Initialize the views.
     *
     * @param context WFMapContext
     * @param attrs   AttributeSet
     */
    @SuppressWarnings("ConstantConditions")
    private void initViews(Context context,
                           @Nullable AttributeSet attrs)
    {
        final int normal;
        final int rotating;
        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, SdkResources.styleable.WFMapView);
            normal = a.getResourceId(SdkResources.styleable.WFMapView_user_icon_normal,
                    SdkResources.drawable.wf_user_normal);
            rotating = a.getResourceId(SdkResources.styleable.WFMapView_user_icon_rotating,
                    SdkResources.drawable.wf_user_rotating);
            // A TypedArray must be recycled after its values are read.
            a.recycle();
        }
        else
        {
            normal = SdkResources.drawable.wf_user_normal;
            rotating = SdkResources.drawable.wf_user_rotating;
        }
        setUserIconNormal(normal);
        setUserIconRotating(rotating);
        indoor.floorSwitchListener = onFloorSwitch;
        addView(indoor.mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams
                .MATCH_PARENT));
        addView(outdoor.mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams
                .MATCH_PARENT));
        if (mapState == MapState.INDOOR)
        {
            indoor.mapView.setVisibility(VISIBLE);
            outdoor.mapView.setVisibility(GONE);
        }
        else if (mapState == MapState.OUTDOOR)
        {
            outdoor.mapView.setVisibility(VISIBLE);
            indoor.mapView.setVisibility(GONE);
        }
        // Registration happens only when local positioning is active and not in the layout editor.
        // onDestroy unregisters under a similar but separate condition.
        if (!isInEditMode() && Weltazo.isLocalActive())
        {
            ServiceProvider.getLocationProvider().register(this);
            startFollowingUser();
        }
    }

    public MapOptions getOptions()
    {
        return options;
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        // The view cache is saved before the view's own state is captured.
        indoor.viewStateStore.saveViewState(indoor.currentMap, indoor.mapView);
        Bundle indoorState = new Bundle();
        indoorState.putParcelable(MapController.VIEW_KEY, indoor.mapView.onSaveInstanceState());
        // indoor.currentMap must be non-null here, since its id is read unconditionally.
        indoorState.putLong(MapController.MAP_ID_KEY, indoor.currentMap.getId());
        indoorState.putBoolean(MapController.IS_FOLLOWING_KEY, indoor.userFollower.following);
        bundle.putParcelable(STATE_INDOOR, indoorState);
        Bundle outdoorState = new Bundle();
        outdoorState.putParcelable(GoogleMapController.viewTag,
                outdoor.mapView.onSaveInstanceState());
        bundle.putParcelable(STATE_OUTDOOR, outdoorState);
        // The map state is stored as a boolean: true means indoor was shown.
        bundle.putBoolean(STATE_MAP_STATE, current == indoor);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle) state;
            if (bundle.containsKey(STATE_SUPER))
            {
                super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
            }
            if (bundle.containsKey(STATE_INDOOR))
            {
                Parcelable indoorState = bundle.getParcelable(STATE_INDOOR);
                if (indoorState instanceof Bundle)
                {
                    Bundle indoorBundle = (Bundle) indoorState;
                    if (indoorBundle.containsKey(MapController.VIEW_KEY))
                    {
                        indoor.mapView.onRestoreInstanceState(
                                indoorBundle.getParcelable(MapController.VIEW_KEY));
                    }
                    if (indoorBundle.containsKey(MapController.MAP_ID_KEY))
                    {
                        // currentMap is cleared before the saved map id is browsed.
                        indoor.currentMap = MapEntity.NULL;
                        indoor.browseMap(Database.getMap(indoorBundle.getLong(MapController.MAP_ID_KEY)));
                    }
                    if (indoorBundle.containsKey(MapController.IS_FOLLOWING_KEY))
                    {
                        if (indoorBundle.getBoolean(MapController.IS_FOLLOWING_KEY))
                        {
                            indoor.delegate.startFollowingUser();
                        }
                        else
                        {
                            indoor.delegate.stopFollowingUser();
                        }
                    }
                }
            }
            if (bundle.containsKey(STATE_OUTDOOR))
            {
                Parcelable outdoorState = bundle.getParcelable(STATE_OUTDOOR);
                if (outdoorState instanceof Bundle)
                {
                    Bundle outdoorBundle = (Bundle) outdoorState;
                    if (outdoorBundle.containsKey(GoogleMapController.viewTag))
                    {
                        outdoor.mapView.onRestoreInstanceState(
                                outdoorBundle.getParcelable(GoogleMapController.viewTag));
                    }
                }
            }
            if (bundle.containsKey(STATE_MAP_STATE))
            {
                boolean mapState = bundle.getBoolean(STATE_MAP_STATE);
                // The indoor lock overrides a saved outdoor state.
                if (options.isLockIndoor() || mapState)
                {
                    setViewIndoor();
                }
                else
                {
                    setViewOutdoor();
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // initCurrentMap runs first because it sets current, which update dereferences.
        initCurrentMap();
        current.update();
        startFollowingUser();
    }

    @Override
    public void gotoUserLocation()
    {
        // When the view is outdoor but the user is indoor, the view switches to indoor and
        // follows, instead of only moving the outdoor camera.
        if (mapState == MapState.OUTDOOR && userState == MapState.INDOOR)
        {
            Log.d(TAG, "User indoor, switching to indoor view");
            setViewIndoor();
            // Start following user.
            startFollowingUser();
            // Notify indoor switch
            onIndoorSwitch.onIndoorSwitch(getCurrentMap());
        }
        else
        {
            current.gotoUserLocation();
        }
    }

    /**
     * Start following the user.
     */
    @Override
    public void startFollowingUser()
    {
        // current is null during construction, so the first call from initViews always runs.
        // Afterwards the listener is notified only on a real change from not following to
        // following.
        if (current == null || !current.isFollowingUser())
        {
            indoor.startFollowingUser();
            outdoor.startFollowingUser();
            if (onUserFollowListener != null)
            {
                uiThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onUserFollowListener.onUserFollowStarted();
                    }
                });
            }
        }
    }

    /**
     * Stop following the user.
     */
    @Override
    public void stopFollowingUser()
    {
        // Mirror of startFollowingUser. When current is null, this always runs and always
        // notifies.
        if (current == null || current.isFollowingUser())
        {
            indoor.stopFollowingUser();
            outdoor.stopFollowingUser();
            if (onUserFollowListener != null)
            {
                uiThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onUserFollowListener.onUserFollowTerminated();
                    }
                });
            }
        }
    }

    @Override
    public boolean isFollowingUser()
    {
        return current.isFollowingUser();
    }

    @Override
    public void saveCurrentView()
    {
        current.saveCurrentView();
    }

    @Override
    public void restoreSavedView()
    {
        current.restoreSavedView();
    }

    /**
     * Shows or hides eyeshots.
     *
     * @param enabled - a boolean value for if we should show the eyeshots or not
     * @see #setEyeshotDistance(int)
     */
    public void setEyeshotsEnabled(boolean enabled)
    {
        // The controller flag is set even when no eyeshot manager exists yet.
        if (indoor.eyeshotManager != null)
        {
            indoor.eyeshotManager.showAll = enabled;
        }
        indoor.eyeshotEnabled = enabled;
        GoogleMapController.onEyeshotsEnabledChanged();
    }

    /**
     * This function allows setting eyeshots distance in meters.
     *
     * @param distanceMeters to set eyeshots
     */
    public void setEyeshotDistance(int distanceMeters)
    {
        if (indoor.eyeshotManager != null)
        {
            EyeshotLayer eyeshots = indoor.eyeshotManager;
            // Pixels come from meters divided by metersPerPixel, rounded. For example, 10 m at 0.5
            // m per pixel gives 20 px. distanceMeters is stored in the same expression.
            eyeshots.gridSize = Math.round((eyeshots.scaleY = distanceMeters) /
                    eyeshots.scaleX);
            // Refresh only once a viewport is known
            if (eyeshots.visibleRect.centerX() != 0 || eyeshots.visibleRect.centerY() != 0 ||
                    eyeshots.visibleRect.height() != 0 || eyeshots.visibleRect.width() != 0)
            {
                eyeshots.updateBounds(eyeshots.visibleRect.centerX(), eyeshots.visibleRect.centerY());
            }
        }
    }

    /**
     * Returns internal {@link EyeshotPopup} implementation, to change
     * its appearance.
     *
     * @return internal {@link EyeshotPopup}
     */
    public EyeshotPopup getEyeshotPopup()
    {
        return indoor.mapView.getEyeshotPopup();
    }

    /**
     * Browse map afforded by the library.
     *
     * @param map map to browse
     */
    @Override
    public void browseMap(WFMapEntity map)
    {
        current.browseMap(map);
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public List<WFMapEntity> getAvailableMaps()
    {
        BuildingEntity building = ((BuildingEntity) this.current.getCurrentBuilding());
        // Ids below 1 mean no real building; an empty list is returned. The casts through List<?>
        // only change the element type; no entries are converted.
        if (building.getId() < 1)
        {
            return new ArrayList<>();
        }
        return ((List<WFMapEntity>) (List<?>) Database.getAllMapsInBuilding(building.getId()));
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public List<WFFacility> getAvailableFacilities()
    {
        // Uses the map stored in locationState, not the map currently shown.
        MapEntity currentMap = Database.getMap(locationState.getMapId());
        return (List<WFFacility>) (List<?>) Database.getFacilitiesIn(Database.Granularity.MAP,
                currentMap.getId());
    }

    public EyeshotViewCreator getEyeshotAdapter()
    {
        return indoor.contentProvider;
    }

    public void setEyeshotAdapter(@NonNull EyeshotViewCreator eyeshotViewCreator)
    {
        indoor.contentProvider = eyeshotViewCreator;
        // The eyeshots of the current map are refreshed right away.
        indoor.refreshEyeshots();
    }

    /**
     * Callback for when the user moves from room to room within a map.
     *
     * @param locationEntity location
     */
    @Override
    public void consume(LocationEntity locationEntity)
    {
        // Updates are ignored unless the view is following the user. Before current is set, the
        // null check drops them too.
        if (locationEntity != null && locationEntity != LocationEntity.NULL && current != null &&
                current.isFollowingUser())
        {
            final MapEntity map;
            // A map id of 0 means the user is at venue level and not on a stored map. A map entity
            // is synthesized with id 0, building -1 and the active venue's id and name, so that it
            // belongs to the active venue.
            if (locationEntity.mapId == 0)
            {
                MapEntity.Builder builder = new MapEntity.Builder();
                VenueEntity venueEntity = Database.getVenue(locationState.getVenueId());
                map = builder.setMapId(0).setBuildingId(-1).setVenueId(venueEntity.getId())
                        .setName(venueEntity.getName()).build();
            }
            else
            {
                map = Database.getMap(locationEntity.mapId);
                // Locations on a map of another venue are dropped entirely. Neither userState nor
                // the view changes.
                if (map.getVenueId() != locationState.getVenueId())
                {
                    return;
                }
            }
            // Path hooks fire only when the user's own state crosses between indoor and outdoor.
            // This compares userState, not the view's mapState, so it works even when the view is
            // showing the other mode.
            if (userState == MapState.INDOOR && map.isOutdoor())
            {
                if (indoor.paths != null)
                {
                    for (final Path p : indoor.paths)
                    {
                        p.onOutdoorSwitch();
                    }
                }
                GoogleMapController.recreateIndoorPathToOutdoorView();
            }
            else if (userState == MapState.OUTDOOR && map.isIndoor())
            {
                if (indoor.paths != null)
                {
                    for (final Path p : indoor.paths)
                    {
                        p.onIndoorSwitch();
                    }
                }
                GoogleMapController.recreateOutdoorPathToIndoorView();
            }
            // userState is updated only after the crossing check above, which needs the previous
            // value.
            userState = map.isIndoor() ? MapState.INDOOR : MapState.OUTDOOR;
            // The try/finally makes the deferred browse below get queued even if the switch logic
            // throws. The exception still propagates to the location provider afterwards.
            try
            {
                if (!options.isLockIndoor() && indoorToOutdoorSwitch(map))
                {
                    if (FeatureFlags.enabled)
                    {
                        Log.d(TAG, "indoorToOutdoorSwitch");
                    }
                    locationState.setMapId(map.getId());
                    // The view is switched at once so that current and mapState are correct for
                    // the next location update. The posted call repeats it and is a no-op unless
                    // current changed in between. The listener then fires on the UI thread after
                    // the visibility change queued by the first call.
                    setViewOutdoor();
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setViewOutdoor();
                            onOutdoorSwitch.onOutdoorSwitch();
                        }
                    });
                }
                else if (outdoorToIndoorSwitch(map))
                {
                    if (FeatureFlags.enabled)
                    {
                        Log.d(TAG, "outdoorToIndoorSwitch");
                    }
                    locationState.setMapId(map.getId());
                    // Same order as the outdoor branch: switch now, then repeat in a post, then
                    // notify with the map that triggered the switch.
                    setViewIndoor();
                    final MapEntity indoorMap = map;
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setViewIndoor();
                            onIndoorSwitch.onIndoorSwitch(indoorMap);
                        }
                    });
                }
            }
            finally
            {
                final MapEntity browsedMap = map;
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // This check makes the step a no-op after an indoor/outdoor switch,
                        // because both switch branches have already stored the new map id in
                        // locationState. Only a same-mode map change, such as a floor change while
                        // following, gets browsed here.
                        if (locationState.getMapId() != browsedMap.getId())
                        {
                            current.browseMap(browsedMap);
                            locationState.setMapId(browsedMap.getId());
                        }
                    }
                });
            }
        }
    }

    /**
     * Forcibly shows outdoor view.
     */
    public void showOutdoorView()
    {
        // Passing false for showRouteOnArrival stops following the user. A null portal id makes
        // the camera center on the last indoor building.
        indoorOutdoor.onMapStateChanged(MapState.OUTDOOR, MapEntity.NULL, false, null);
    }

    /**
     * Shows indoor view of a map last known to be indoor for current location.
     */
    public void showIndoorView()
    {
        final LocationProvider locationProvider = ServiceProvider.getLocationProvider();
        final LocationEntity lastKnown = locationProvider == null ? LocationEntity.NULL : locationProvider.getLastResult();
        final MapEntity lastKnownLevel;
        // Nothing happens unless a last known result has a positive map id on a map of the active
        // venue. With no location provider, the NULL entity is used and the call does nothing.
        if (lastKnown.mapId > 0 &&
                (lastKnownLevel = Database.getMap(lastKnown.mapId)).getVenueId() == locationState.getVenueId())
        {
            // Passing true makes the switch start following the user.
            indoorOutdoor.onMapStateChanged(MapState.INDOOR, lastKnownLevel, true, null);
        }
    }

    /**
     * Switch to indoor view
     */
    private void setViewIndoor()
    {
        // current and mapState change immediately, but the controller work and visibility swap run
        // later on the UI thread. Callers therefore see the new state before the screen changes.
        // Repeated calls while already indoor post nothing.
        if (current != indoor)
        {
            // Pause and hide the outdoor view.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    // present indoor view for a map
                    indoor.update();
                    // stop the outdoor controller from using any resources when not in use
                    outdoor.stopMapUpdates();
                    indoor.mapView.setVisibility(VISIBLE);
                    outdoor.mapView.setVisibility(GONE);
                    indoor.gotoUserLocation();
                }
            });
            current = indoor;
            mapState = MapState.INDOOR;
        }
    }

    /**
     * Switch to outdoor view
     */
    private void setViewOutdoor()
    {
        // Same split as setViewIndoor: the state is updated now and the views are swapped in a
        // post. isFollowingUser is read when the post runs, not when it is queued.
        if (current != outdoor)
        {
            // Pause and hide the indoor view.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    indoor.onPause();
                    outdoor.update();
                    indoor.mapView.setVisibility(GONE);
                    outdoor.mapView.setVisibility(VISIBLE);
                    if (isFollowingUser())
                    {
                        outdoor.mapView.centerOnLocation();
                    }
                }
            });
            current = outdoor;
            mapState = MapState.OUTDOOR;
        }
    }

    /**
     * @param map map to check for
     * @return true if an indoor to outdoor switch should occur
     */
    private boolean indoorToOutdoorSwitch(MapEntity map)
    {
        // Uses the view state (mapState) and not userState. The switch depends on what is being
        // shown, and it only happens while following.
        return current.isFollowingUser() && mapState == MapState.INDOOR && map.isOutdoor();
    }

    /**
     * @param map map to check for
     * @return true if an outdoor to indoor switch should occur
     */
    private boolean outdoorToIndoorSwitch(MapEntity map)
    {
        return current.isFollowingUser() && mapState == MapState.OUTDOOR && map.isIndoor();
    }

    /**
     * Groups the given contents by map and shows them as overlays. Cells become
     * eyeshot items of their own, other contents sharing the same coordinates
     * are combined into one eyeshot item.
     *
     * @param contents WFMapContent list
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setOverlays(@NonNull List<? extends WFMapContent> contents)
    {
        if (contents != null && !contents.isEmpty())
        {
            // Raw maps keyed by the boxed map id. Cells become one item each. Other contents are
            // grouped by coordinates, and android.graphics.Point compares by x and y, so equal
            // positions share one item.
            Map itemsByMap = new HashMap<>();
            Map contentsByMap = new HashMap<>();
            for (WFMapContent content : contents)
            {
                long mapId = content.getMapId();
                Set items;
                // Every content gets an itemsByMap entry for its map id, cells included. The
                // lookup in the second loop is therefore never null.
                if (!itemsByMap.containsKey(mapId))
                {
                    items = new HashSet<>();
                    itemsByMap.put(mapId, items);
                }
                else
                {
                    items = (Set) itemsByMap.get(mapId);
                }
                if (content instanceof CellEntity)
                {
                    items.add(new CellEyeshotItem((CellEntity) content));
                    continue;
                }
                Map contentsByPoint;
                if (!contentsByMap.containsKey(mapId))
                {
                    contentsByPoint = new HashMap<>();
                    contentsByMap.put(mapId, contentsByPoint);
                }
                else
                {
                    contentsByPoint = (Map) contentsByMap.get(mapId);
                }
                Point coordinates = content.getCoordinates();
                Set sameSpot;
                if (!contentsByPoint.containsKey(coordinates))
                {
                    sameSpot = new HashSet<>();
                    contentsByPoint.put(coordinates, sameSpot);
                }
                else
                {
                    sameSpot = (Set) contentsByPoint.get(coordinates);
                }
                sameSpot.add(content);
            }
            for (Long mapId : (Set<Long>) contentsByMap.keySet())
            {
                Map contentsByPoint = (Map) contentsByMap.get(mapId);
                for (Point point : (Set<Point>) contentsByPoint.keySet())
                {
                    Set sameSpot = (Set) contentsByPoint.get(point);
                    ((Set) itemsByMap.get(mapId)).add(new EyeshotItem(sameSpot));
                }
            }
            // Clear and refill happen under the same lock, so readers that lock overlaysByMap
            // never see a half-filled set.
            synchronized (indoor.eyeshotsByMap)
            {
                indoor.eyeshotsByMap.clear();
                indoor.eyeshotsByMap.putAll(itemsByMap);
            }
            indoor.refreshEyeshots();
        }
        else
        {
            // A null or empty list clears all overlays. The outdoor controller is notified in both
            // cases.
            synchronized (indoor.eyeshotsByMap)
            {
                indoor.eyeshotsByMap.clear();
            }
            indoor.refreshEyeshots();
        }
        GoogleMapController.onOverlaysChanged();
    }

    /**
     * Get current map.
     */
    @Override
    public WFMapEntity getCurrentMap()
    {
        return current.getCurrentMap();
    }

    /**
     * Get current building.
     */
    @Override
    public WFBuilding getCurrentBuilding()
    {
        return current.getCurrentBuilding();
    }

    public MapState getMapState()
    {
        // Derived from current, not from mapState. It never returns INVALID, and it reports
        // OUTDOOR before any controller is chosen.
        return current == indoor ? MapState.INDOOR : MapState.OUTDOOR;
    }

    /**
     * Add a navigation path to be shown in the map view.
     *
     * @param path Path to navigate
     */
    public void addPath(@NonNull Path path)
    {
        List<IndoorSegment> segments = path.getIndoorPath().getSegments();
        if (!segments.isEmpty())
        {
            String id = path.getId();
            // Re-adding the same instance does nothing indoors, so no second redraw listener is
            // attached. A different path with the same id replaces the old one.
            if (indoor.pathsById.get(id) != path)
            {
                path.addPathUpdateListener(new PathEndObserver(indoor));
                indoor.pathsById.remove(id);
                indoor.pathsById.put(id, path);
                // The paths array is rebuilt from the map values after each change. Its order
                // follows the HashMap, if pathsById is one.
                indoor.paths = new Path[indoor.pathsById.size()];
                indoor.pathsById.values().toArray(indoor.paths);
                // Show the start of the path
                IndoorPoint startPoint = segments.get(0).getStartPoint();
                int x = startPoint.getPoint().x;
                int y = startPoint.getPoint().y;
                long mapId = startPoint.getMapId();
                if (FeatureFlags.enabled)
                {
                    Log.d(MapController.TAG, "Set view location: " + x + ", " + y + " on " + mapId);
                }
                indoor.browseMap(Database.getMap(mapId));
                indoor.mapView.addPendingDraw(new FollowOrCenterTask(indoor, x, y));
            }
        }
        // The outdoor controller gets every path, even one with no indoor segments.
        outdoor.addPath(path);
        List<IndoorSegment> indoorSegments = path.getIndoorPath().getSegments();
        // The view switches to outdoor when the path has no indoor part or starts at an exit cell.
        if (indoorSegments.isEmpty())
        {
            setViewOutdoor();
        }
        else
        {
            if (Database.getExitCellEntity(indoorSegments.get(0).getStartPoint().getCell().getCellId())
                    != ExitCellEntity.NULL)
            {
                setViewOutdoor();
            }
        }
    }

    /**
     * Removes a path from the map.
     *
     * @param path Path instance to remove
     */
    public void removePath(@NonNull Path path)
    {
        removePath(path.getId());
    }

    /**
     * Removes path by id from the map.
     *
     * @param pathId to be removed
     */
    public void removePath(@NonNull String pathId)
    {
        indoor.pathsById.remove(pathId);
        // paths is kept null, not empty, when no path is left. Loops over it check for null.
        if (indoor.pathsById.isEmpty())
        {
            indoor.paths = null;
        }
        else
        {
            indoor.paths = new Path[indoor.pathsById.size()];
            indoor.pathsById.values().toArray(indoor.paths);
        }
        Path path = outdoor.pathsById.get(pathId);
        outdoor.pathsById.remove(pathId);
        outdoor.mapView.removePath(path);
    }

    /**
     * Removes all paths from the map.
     */
    public void clearPaths()
    {
        indoor.pathsById.clear();
        indoor.paths = null;
        outdoor.pathsById.clear();
        // Each outdoor polyline is removed from the map.
        for (Polyline polyline : outdoor.mapView.polylines.values())
        {
            polyline.remove();
        }
    }

    public boolean hasPaths()
    {
        return current.hasPaths();
    }

    public boolean zoomIn()
    {
        return current.zoomIn();
    }

    /**
     * @return true if a zoom out can be done, false otherwise
     */
    public boolean zoomOut()
    {
        return current.zoomOut();
    }

    /**
     * Sets the listener for when the user tries switch between floor.
     *
     * @param onFloorSwitch listener to call when a user switches floors
     */
    public void setOnFloorSwitchListener(WFOnFloorSwitchListener onFloorSwitch)
    {
        this.onFloorSwitch = onFloorSwitch;
        // The listener is stored here and handed to the indoor controller too. initViews copies
        // the current value at construction.
        indoor.floorSwitchListener = onFloorSwitch;
    }

    /**
     * Sets the listener for when the user tries to switch to the indoor view.
     *
     * @param onIndoorSwitch listener to call when a user switches to indoor view
     */
    public void setOnIndoorSwitchListener(WFOnIndoorSwitchListener onIndoorSwitch)
    {
        this.onIndoorSwitch = onIndoorSwitch;
    }

    /**
     * Sets the listener for when the user tries to switch to the outdoor view.
     *
     * @param onOutdoorSwitch listener to call when a user switches to outdoor view
     */
    public void setOnOutdoorSwitchListener(WFOnOutdoorSwitchListener onOutdoorSwitch)
    {
        this.onOutdoorSwitch = onOutdoorSwitch;
    }

    /**
     * Sets the listener for when the user follow state changes.
     *
     * @param onUserFollowListener listener to call when a user switches follow state
     */
    public void setOnUserFollowListener(OnUserFollowListener onUserFollowListener)
    {
        this.onUserFollowListener = onUserFollowListener;
    }

    /**
     * Set listener for when the user clicks on a path in the indoor view.
     *
     * @param onIndoorPathClickListener listener on path click event
     */
    public void setOnPathClickListener(WFOnPathClickListener onIndoorPathClickListener)
    {
        indoor.pathClickListener = onIndoorPathClickListener;
    }

    /**
     * Set a listener for when the user clicks an overlay on the indoor view.
     *
     * @param onOverlayClickListener listener for on overlay click
     * @see #getEyeshotPopup()
     */
    public void setOnOverlayClickListener(CellFilter onOverlayClickListener)
    {
        indoor.eyeshotClickListener = onOverlayClickListener;
    }

    /**
     * Set a listener for when the user clicks a map location.
     *
     * @param onMapClickInterceptor listener for on map click
     * @see #getEyeshotPopup()
     */
    public void setOnMapClickListener(BoundsChecker onMapClickInterceptor)
    {
        indoor.clickInterceptor = onMapClickInterceptor;
        GoogleMapController.onMapClickListenerChanged();
    }

    /**
     * Sets the listener for indoor eyeshot popup items clicks.
     *
     * @param listener item click
     */
    public void setOnIndoorItemClickListener(final OnItemClickListener listener)
    {
        // Only the indoor eyeshot popup receives this listener.
        indoor.mapView.getEyeshotPopup().setOnItemClick(listener);
    }

    /**
     * Sets the listener for outdoor eyeshot popup items clicks.
     *
     * @param listener item click
     */
    public void setOnOutdoorItemClickListener(final OnItemClickListener listener)
    {
        GoogleMapController.onItemClickListenerChanged();
    }

    @Override
    public void setMapRotation(float degree, boolean animate)
    {
        current.setMapRotation(degree, animate);
    }

    @Override
    public float getMapRotation()
    {
        return current.getMapRotation();
    }

    /**
     * Sets a toggle on whether the user can rotate the map using two-finger
     * gestures. When disabled, the map is only rotatable programmatically.
     *
     * @param enabled true = rotate gestures enabled; false = rotate gestures disabled
     */
    public void setRotationGestureEnabled(boolean enabled)
    {
        indoor.mapView.setRotationGestureEnabled(enabled);
        outdoor.mapView.setRotationGestureEnabled(enabled);
    }

    @Override
    public void resetMapRotation(boolean animate)
    {
        current.resetMapRotation(animate);
    }

    @Override
    public float getDefaultMapRotation()
    {
        return current.getDefaultMapRotation();
    }

    @Override
    public void setMapRotationEnabled(boolean enabled)
    {
        current.setMapRotationEnabled(enabled);
    }

    @Override
    public boolean isMapRotationEnabled()
    {
        return current.isMapRotationEnabled();
    }

    /**
     * Set a listener to notify the library of the state of the viewport. i.e.
     * the area the user is looking at.
     *
     * @param onMapScrollListener listener on map scroll
     */
    public void setOnMapScrollListener(MapMarker onMapScrollListener)
    {
        indoor.mapMarker = onMapScrollListener;
    }

    /**
     * Process map view changes such as zoom + pan + rotate.
     *
     * @param onMapZoomListener listener
     */
    public void setOnMapZoomListener(MapOverlay onMapZoomListener)
    {
        indoor.listener = onMapZoomListener;
    }

    /**
     * Sets map location and zoom
     *
     * @param x         x coordinate
     * @param y         y coordinate
     * @param zoomLevel zoom level
     */
    public void setMapPosition(int x, int y, float zoomLevel)
    {
        indoor.mapView.setMapPosition(x, y, zoomLevel);
    }

    /**
     * A destination listener for the indoor navigation.
     *
     * @param listener listener to the end point
     */
    public void setOnPathDestinationListener(MapLayer listener)
    {
        indoor.pathEndListener = listener;
    }

    /**
     * Set the user location marker drawable. This is not the directional indicator.
     * Use the provided Drawable resource.
     *
     * @param resId Drawable id to set normal user icons
     */
    public void setUserIconNormal(@DrawableRes int resId)
    {
        indoor.locationManager.setNormalDrawable(resId);
    }

    /**
     * Set the icon used for the user location while rotation of the user icon
     * is enabled.
     *
     * @param resId Drawable resource
     */
    public void setUserIconRotating(@DrawableRes int resId)
    {
        indoor.locationManager.setRotatingDrawable(resId);
    }

    /**
     * A toggle to turn on/off the rotation of the user icon.
     *
     * @param enable bool
     */
    public void setUserIconRotationEnabled(boolean enable)
    {
        LocationMarkerOverlay locationMarker = indoor.locationManager;
        locationMarker.rotating = enable;
        // The icon is swapped immediately. The rotation sensor is started only when enabling, and
        // only if it is not already running.
        locationMarker.currentDrawable = enable ? locationMarker.rotatingDrawable : locationMarker.normalDrawable;
        if (enable && !indoor.headingManager.isRunning())
        {
            indoor.headingManager.start();
        }
    }

    /**
     * Callback for any dynamic rotation events for the map.
     *
     * @param listener callback when the map has been dynamically rotated
     */
    public void setOnDynamicRotationListener(OnDynamicRotationListener listener)
    {
        indoor.headingManager.setOnDynamicRotationListener(listener);
    }

    /**
     * Callback for any rotate events on the map.
     *
     * @param listener callback when the map has been rotated
     */
    public void setOnMapRotateListener(OnMapRotateListener listener)
    {
        indoor.rotateListener = listener;
    }

    @Keep
    public enum MapState
    {
        INVALID, INDOOR, OUTDOOR
    }

    @Keep
    public class MapOptions
    {
        private boolean lockIndoor = false;

        public boolean isLockIndoor()
        {
            return lockIndoor;
        }

        /**
         * Lock the map into indoor view.
         *
         * @param lockIndoor true means almost always show indoor
         *                   It might show an outdoor view if a map outdoor is set
         *                   explicitly by the user.
         */
        public MapOptions setLockIndoor(boolean lockIndoor)
        {
            // Enabling the lock re-runs initCurrentMap, which forces the indoor view. Disabling it
            // does not switch the view back.
            this.lockIndoor = lockIndoor;
            if (this.lockIndoor)
            {
                initCurrentMap();
            }
            return this;
        }
    }

    private final class IndoorOutdoorSwitcher implements OnMapStateChangeListener
    {
        @Override
        public final void onMapStateChanged(
                final MapState mapState,
                final MapEntity toMap,
                final boolean showRouteOnArrival,
                final String portalId)
        {
            if (FeatureFlags.enabled)
            {
                Log.d(TAG, "Switching " + mapState.name());
                Log.d(TAG, "Loading map " + toMap.toString());
            }
            // A request for the mode already shown still goes through the posted block below. Only
            // the debug warning marks it.
            final boolean mapStateSwitch = mapState != WFMapView.this.mapState;
            if (!mapStateSwitch && FeatureFlags.enabled)
            {
                Log.w(TAG, "Use browseMap instead of IndoorOutdoorSwitchListener");
            }
            // INVALID is rejected synchronously on the caller's thread, before anything is posted.
            // No partial switch is left behind.
            if (mapState == MapState.INVALID)
            {
                Log.e(TAG, "Invalid map state. Somehow we are neither indoors or outdoors.");
                throw new IllegalStateException("Invalid mapstate. " +
                        "mapState = " + WFMapView.this.mapState.name());
            }
            post(new Runnable()
            {

                @Override
                public void run()
                {
                    // Follow state is set before the view switch, so that setViewOutdoor's posted
                    // block sees it when deciding whether to call followUser.
                    if (showRouteOnArrival)
                    {
                        startFollowingUser();
                    }
                    else
                    {
                        stopFollowingUser();
                    }
                    if (mapState == MapState.INDOOR)
                    {
                        setViewIndoor();
                        MapEntity realLevel = toMap;
                        // A non-positive map id means "some floor of this building". The map
                        // already shown is kept if it is in the same building. Otherwise floor
                        // number 1 is preferred, then the first map returned. The building must
                        // have at least one map, or get(0) throws.
                        if (toMap.getId() <= 0)
                        {
                            realLevel = (MapEntity) indoor.getCurrentMap();
                            if (realLevel.getBuildingId() != toMap.getBuildingId())
                            {
                                // Prefer the first floor of the building
                                List<MapEntity> allMaps = Database.getAllMapsInBuilding(
                                        toMap.getBuildingId());
                                realLevel = null;
                                for (MapEntity map : allMaps)
                                {
                                    if (map.getFloorNumber() == 1)
                                    {
                                        realLevel = map;
                                        break;
                                    }
                                }
                                if (realLevel == null)
                                {
                                    realLevel = allMaps.get(0);
                                }
                            }
                        }
                        indoor.browseMap(realLevel);
                        if (portalId != null)
                        {
                            indoor.focusPortalForPath(realLevel, portalId);
                        }
                        // Notify indoor switch.
                        onIndoorSwitch.onIndoorSwitch(realLevel);
                    }
                    else if (!options.isLockIndoor() && mapState == MapState.OUTDOOR)
                    {
                        // Keep track of the last active building
                        WFBuilding last = indoor.getCurrentBuilding();
                        setViewOutdoor();
                        outdoor.browseMap(toMap);
                        if (portalId != null)
                        {
                            indoor.focusPortalForPath((MapEntity) indoor.getCurrentMap(), portalId);
                        }
                        else
                        {
                            double latitude = last.getLatitude();
                            double longitude = last.getLongitude();
                            outdoor.mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(latitude, longitude), 17.0F));
                        }
                        // Notify outdoor switch.
                        onOutdoorSwitch.onOutdoorSwitch();
                    }
                }
            });
        }
    }
}
