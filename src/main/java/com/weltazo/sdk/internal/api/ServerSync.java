/*
 * Static helpers that run the SDK's server calls and store what they return. initSdk applies the
 * init response to RuntimeConfig, and the initVenue variants resolve the venue and save the
 * server's weltazoId in default SharedPreferences. The venue fetch methods pass per-type
 * last-update times so Database receives only changes. Localization cache URLs live in a static
 * map keyed "venueId_mapId_type", which both localization fetches rebuild and
 * downloadLocalDataCache consumes; maps other than the current one download through a shared task
 * queue. Server locators need initSdk (for the location server URL), then fetchServerLocators and
 * initServerLocator, before fetchLocationEntity can succeed.
 */
package com.weltazo.sdk.internal.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.weltazo.android.locate.LocationEntity;
import com.weltazo.android.locate.LocatorDataCache;
import com.weltazo.sdk.FeatureFlags;
import com.weltazo.sdk.InitLocationState;
import com.weltazo.sdk.InitLocationState.Locator;
import com.weltazo.sdk.RuntimeConfig;
import com.weltazo.sdk.SdkOptions;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.UpdateBundle;
import com.weltazo.sdk.WeltazoApi;
import com.weltazo.wflibrary.analytics.AnalyticsEntity;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.directions.GoogleOutdoorPath;
import com.weltazo.wflibrary.directions.OutdoorPath;
import com.weltazo.wflibrary.directions.OutdoorPoint;
import com.weltazo.wflibrary.scan.DeviceRssi;
import com.weltazo.wflibrary.support.FileStorage;
import com.weltazo.wflibrary.support.IoUtils;
import com.weltazo.wflibrary.tiler.TaskExecutor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import retrofit.Endpoints;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;

public final class ServerSync {

	private static final String TAG = ServerSync.class.getSimpleName();
	
	/**
	 * Cache-file URLs keyed "venueId_mapId_type", for example "12_34_ble"; both localization
	 * fetches clear and refill it, so it holds only the entries from the latest response.
	 */
	private static final Map<String, String> localizationUrls;
	/**
	 * Shared queue that runs CacheTask downloads for maps other than the current one.
	 */
	private static final TaskExecutor<CacheTask> taskQueue;
	
	static {
		localizationUrls = new HashMap<>();
		taskQueue = new TaskExecutor<>();
	}
	
	// Static methods only
	private ServerSync() {
		// Throwing here means even a reflective constructor call never yields an instance.
		throw new RuntimeException("Should not be instantiated");
	}
	
	/**
	 * Calls init with the stored weltazoId (0 when none is stored) and stores the location server
	 * URL, which fetchServerLocators later uses as its endpoint. Returns the update flag, message
	 * and URL.
	 */
	public static UpdateBundle initSdk(Context context) throws RetrofitError {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final long weltazoId = sp.getLong("weltazoId", 0);
        
        final InitResponse initResponse = ServiceProvider.getRest().mainService.init(weltazoId);

        // Set locator information
        RuntimeConfig.setLabel(initResponse.getLocationServerUrl());
        
        final Config config = initResponse.getConfig();
		// A missing config, or any value of zero or less, leaves the matching RuntimeConfig
		// setting as it was.
		if (null != config) {
			if (config.getBleScanLength() > 0.0) {
				RuntimeConfig.setRatio(config.getBleScanLength());
			}
			if (config.getBleLocatorWindow() > 0) {
				RuntimeConfig.setCount(config.getBleLocatorWindow());
			}
			if (config.getWifiLocatorWindow() > 0) {
				RuntimeConfig.setLimit(config.getWifiLocatorWindow());
			}
			if (config.getBleNumInitialScans() > 0) {
				RuntimeConfig.setLevel(config.getBleNumInitialScans());
			}
		}

        return new UpdateBundle(initResponse.getUpdateFlag(), initResponse.getMessage(), initResponse.getUpdateUrl());
	}

	/**
	 * Same flow as initVenue, but it also sends the given latitude and longitude along with the
	 * RSSI readings.
	 */
	public static InitLocationState initVenueWithLocation(Context context, List<DeviceRssi> deviceRssiList, double latitude, double longitude) throws RetrofitError {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final long weltazoId = sp.getLong("weltazoId", 0);
        final String macAddress = getMacAddress(context);
        final FetchVenueResponse fetchVenueResponse = ServiceProvider.getRest().mainService.initVenue(macAddress, weltazoId, latitude, longitude, FetchVenueRequest.LimitTo.ALL, new FetchVenueRequest(deviceRssiList));

        // Saving the id the server returns makes later calls send it instead of 0; apply() writes
        // asynchronously.
        sp.edit().putLong("weltazoId", fetchVenueResponse.getWeltazoId()).apply();
        
		return toInitLocationState(fetchVenueResponse);
	}
	
	/**
	 * Sends the device MAC, the stored weltazoId and the scanned RSSI readings to resolve the
	 * venue, then saves the returned id and the venue data.
	 */
	public static InitLocationState initVenue(Context context, List<DeviceRssi> deviceRssiList) throws RetrofitError {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);		
		final long weltazoId = sp.getLong("weltazoId", 0);
		
		final String macAddress = getMacAddress(context);
        final FetchVenueResponse fetchVenueResponse = ServiceProvider.getRest().mainService.initVenue(macAddress, weltazoId, FetchVenueRequest.LimitTo.ALL, new FetchVenueRequest(deviceRssiList));
        
        sp.edit().putLong("weltazoId", fetchVenueResponse.getWeltazoId()).apply();
        
		return toInitLocationState(fetchVenueResponse);
	}
	
	public static InitLocationState initVenueWithoutLocationData(Context context) throws RetrofitError {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final long weltazoId = sp.getLong("weltazoId", 0);
        final String macAddress = getMacAddress(context);
        // Calls the separate no-location endpoint, using an empty RSSI list as the request body.
        final FetchVenueResponse fetchVenueResponse = ServiceProvider.getRest().mainService.initVenueNoLocationData(macAddress, weltazoId, FetchVenueRequest.LimitTo.ALL, new FetchVenueRequest(new ArrayList<DeviceRssi>()));

        sp.edit().putLong("weltazoId", fetchVenueResponse.getWeltazoId()).apply();
        
        return toInitLocationState(fetchVenueResponse);
	}
	
	/**
	 * Stores the whole response in Database first, then logs the action code when
	 * FeatureFlags.enabled (0 full, 1 outdoor, any other unsupported). Builds the state with trace
	 * off; fetchServerLocators may switch it on later.
	 */
	private static InitLocationState toInitLocationState(FetchVenueResponse initVenueResponse) {
        Database.insertInitializationData(initVenueResponse);     
        
        switch (initVenueResponse.getAction()) {
        case 0:
        	if (FeatureFlags.enabled) Log.d(TAG, "ACTION_FULL");
        	break;
        case 1:
        	if (FeatureFlags.enabled) Log.d(TAG, "ACTION_OUTDOOR");
        	break;
        default:
        	if (FeatureFlags.enabled) Log.d(TAG, "ACTION_NOT_SUPPORTED");
        	break;
        }
        
        return new InitLocationState(initVenueResponse.getVenueId(), initVenueResponse.getBuildingId(), initVenueResponse.getMapId(), initVenueResponse.getCellId(), false);
	}

	/**
	 * Returns true only when the response carries at least one building and they were inserted; a
	 * null or empty list means nothing changed since lastUpdateTime.
	 */
	public static boolean fetchBuildings(long venueId) throws RetrofitError, WeltazoApi.WeltazoApiException {
		final long lastUpdateTime = Database.getLastBuildingUpdate(venueId);
		final FetchBuildingsResponse buildingsResponse = ServiceProvider.getRest().getVenueService(venueId).fetchBuildings(venueId, lastUpdateTime);
		final boolean dataModified;
		if (buildingsResponse.getBuildings() != null && !buildingsResponse.getBuildings().isEmpty()) {
			Database.insertBuildingData(buildingsResponse, venueId);
			dataModified = true;
		} else {
			dataModified = false;
		}
		return dataModified;
	}
	
	public static void fetchMaps(long venueId) throws RetrofitError {
		final long lastUpdateTime = Database.getLastMapUpdate(venueId);
		final FetchMapsResponse mapsResponse = ServiceProvider.getRest().getVenueService(venueId).fetchMaps(venueId, lastUpdateTime);
		
		// Cycle through all maps to check for updates. If a map is found to be updated, delete the tiles, since they may no longer be valid
		for (MapEntity map : mapsResponse.getMaps()) {
			long mapId = map.getId();
			if (FeatureFlags.enabled) Log.d(TAG, "MapID: " + mapId + "  modified: " + map.getModified());
			// Only maps already in Database can have stale tiles. Example: a stored time of 100
			// and a server modified time of 150 delete "/maps/<venue>/<map>". This check runs
			// before insertMapData stores the response.
			if (Database.hasMap(mapId) && map.getModified() > Database.getMapLastUpdated(mapId)) {
				if (FeatureFlags.enabled) Log.d(TAG, "Deleting tiles for map " + mapId);
				FileStorage.deleteDir("/maps/" + venueId + "/" + mapId);
			}
		}
		Database.insertMapData(mapsResponse, venueId);
	}
	
	public static void fetchCells(long venueId) throws RetrofitError {
		final long lastCellUpdateTime = Database.getLastCellUpdate(venueId);
		final long lastCellConnectionTime = Database.getLastConnectionUpdate(venueId);
		final long lastCellExitTime = Database.getLastExitCellUpdate(venueId);
		final long lastScheduleTime = Database.getLastScheduleUpdate(venueId);

		// Each of the four timestamps lets the server limit its reply to changes of that kind; the
		// whole response is stored by one insertCellData call.
		Database.insertCellData(ServiceProvider.getRest().getVenueService(venueId).fetchCells(venueId, lastCellUpdateTime, lastCellConnectionTime, lastCellExitTime, lastScheduleTime), venueId);
	}
	
	public static void fetchContent(long venueId) throws RetrofitError {
		final long lastCategoryUpdateTime = Database.getLastCategoryUpdate(venueId);
		final long lastFacilityUpdateTime = Database.getLastFacilityUpdate(venueId);
		final long lastCouponUpdateTime = Database.getLastCouponUpdate(venueId);
		final long lastMultimediaUpdateTime = Database.getLastMultimediaUpdate(venueId);
		final long lastNoticesUpdateTime = Database.getLastNoticeUpdate(venueId);
		final long lastTagUpdateTime = Database.getLastTagUpdate(venueId);

		// Six per-kind timestamps go into one request, and the combined response is stored in a
		// single insertContentData call.
		Database.insertContentData(ServiceProvider.getRest().getVenueService(venueId).fetchContent(venueId, lastCategoryUpdateTime, lastFacilityUpdateTime, lastCouponUpdateTime, lastMultimediaUpdateTime, lastNoticesUpdateTime, lastTagUpdateTime), venueId);
	}
	
	public static void fetchMenus(long venueId) throws RetrofitError {
		// Sends the last menu update time, then stores the returned menus together with the
		// response's update flag.
		final long lastMenuUpdateTime = Database.getLastMenuUpdate(venueId);
		final FetchMenusResponse menusResponse = ServiceProvider.getRest().getVenueService(venueId).fetchMenus(venueId, lastMenuUpdateTime);
		Database.getMenuDatabase().insertEntities(menusResponse.getMenus(), venueId, menusResponse.getMenuUpdateFlag());
	}
	
	/**
	 * Requests cache entries for one provider type, sent as a single "<type>=true" parameter, and
	 * rebuilds localizationUrls from them. A map is downloaded only when the local cache has no
	 * hash for it, or a hash that differs from the server's ignoring case. The current map
	 * downloads synchronously; the others are queued.
	 */
	public static void fetchLocalizationData(InitLocationState initLocationState, String providerType) throws RetrofitError {
		final long venueId = initLocationState.getVenueId();
		final Map<String, String> params = new HashMap<>(1);
		params.put(providerType, "true");

		final FetchLocalizationResponse result = ServiceProvider.getRest().getVenueService(venueId).fetchLocalization(venueId, params);
		try {
			String currentMapCacheUrl = null;
			Map<String, String> cacheHashes = LocatorDataCache.getVenueHashes(venueId);
			localizationUrls.clear();
			
			// Queued tasks get order 1, 2, 3… in response order; the current map takes no number.
			int order = 1;
			for (FetchLocalizationResponse.LocalizationData localizationData : result.getData()) {
				final String mapIdKey = Long.toString(localizationData.getMapId());
				final String serverHash = localizationData.getHash();
				final String url = localizationData.getUrl();

				localizationUrls.put(venueId + "_" + mapIdKey + "_" + providerType, url);
				
				if (!cacheHashes.containsKey(mapIdKey) || (cacheHashes.containsKey(mapIdKey) && !cacheHashes.get(mapIdKey).equalsIgnoreCase(serverHash))) {
					if (initLocationState.getMapId() == localizationData.getMapId()) {
						// If the response lists the current map more than once, the last stale URL
						// is the one downloaded.
						currentMapCacheUrl = url;
					} else {
						taskQueue.execute(new CacheTask(order, venueId, localizationData.getMapId(), url));
						order++;
					}
				}
			}
			
			if (null != currentMapCacheUrl) {
				downloadLocalDataCache(venueId, initLocationState.getMapId(), currentMapCacheUrl);
			}
			
		} catch (NoSuchAlgorithmException e) {			
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps the provider type to "ble" or "wifi"; any other type does nothing. Uses a URL already
	 * in localizationUrls when one exists. Otherwise it refetches that type's list, replacing the
	 * map, and downloads only if the key is then present.
	 */
	public static void fetchLocalDataForProvider(long venueId, long mapId, SdkOptions.LocationProviderType providerType) throws RetrofitError {
	
		final String cacheType;
		switch (providerType) {
		case BLE_LOGGING_PROVIDER:
		case BLE_PROVIDER:
			cacheType = "ble";
			break;
		case WIFI_LOGGING_PROVIDER:
		case WIFI_PROVIDER:
			cacheType = "wifi";
			break;
		default:
			cacheType = null;
		}
		
		if (null != cacheType) {
			final String key = venueId + "_" + mapId + "_" + cacheType;
			if (!localizationUrls.containsKey(key)) {
				final Map<String, String> params = new HashMap<>(1);
				params.put(cacheType, "true");
				final FetchLocalizationResponse result = ServiceProvider.getRest().getVenueService(venueId).fetchLocalization(venueId, params);
				// Clearing drops URLs of the other type, so a later lookup for that type triggers
				// a refetch.
				localizationUrls.clear();
				for (FetchLocalizationResponse.LocalizationData localizationData : result.getData()) {				
					localizationUrls.put(venueId + "_" + localizationData.getMapId() + "_" + cacheType, localizationData.getUrl());
				}
			}
			if (localizationUrls.containsKey(key)) {
				downloadLocalDataCache(venueId, mapId, localizationUrls.get(key));
			}
		}
	}

	/**
	 * Reads the whole response body into memory before handing it to LocatorDataCache.updateCache.
	 * An IOException is printed and not rethrown, and the finally block closes both streams in
	 * either case.
	 */
	private static void downloadLocalDataCache(long venueId, long mapId, String url) throws RetrofitError {
		final Response response = ServiceProvider.getRest().getVenueService(venueId).fetchLocalDataCache(url);
		InputStream in = null;
		ByteArrayOutputStream bos = null;
		try {
			in = response.getBody().in();
			bos = new ByteArrayOutputStream();
			IoUtils.copy(in, bos);
			final byte[] buffer = bos.toByteArray();
			LocatorDataCache.updateCache(venueId, mapId, new ByteArrayInputStream(buffer));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IoUtils.closeQuietly(in);
			IoUtils.closeQuietly(bos);
		}
	}
	
	/**
	 * Uploads each venue's stored analytics as one gzip part named "data.gz", then deletes that
	 * venue's rows up to the newest time sent. Venue ids of zero or less are skipped, so their
	 * rows stay stored. A RetrofitError from a post propagates out of the loop, so that venue and
	 * any later ones are neither deleted nor uploaded.
	 */
	public static void uploadAnalytics() throws RetrofitError {
		final Map<Long, List<AnalyticsEntity>> analyticsMap = Database.getAnalyticsDatabase().getAllGroupedByVenue();
		
		for (Long venueId : analyticsMap.keySet()) {
			final List<AnalyticsEntity> datas = analyticsMap.get(venueId);
			if (venueId > 0) {
				final MultipartTypedOutput mto = new MultipartTypedOutput();
				GZIPOutputStream gzip = null;
				try {
					final ByteArrayOutputStream bout = new ByteArrayOutputStream();
					gzip = new GZIPOutputStream(bout);
					// Newest entity time in this batch; with an empty list it stays 0.
					long lastTimeSent = 0;

					for (AnalyticsEntity data : datas) {
						final String toLog = data.toCsvString();
						Log.d(TAG, "Analytics entity: " + toLog);
						gzip.write(toLog.getBytes("UTF-8"));
						lastTimeSent = Math.max(lastTimeSent, data.getTime());
					}
					// Closing finishes the gzip stream and writes its trailer, which must happen
					// before bout.toByteArray() so the part holds a complete archive.
					gzip.flush();
					IoUtils.closeQuietly(gzip);
					
					mto.addPart("file", new GzipTypedByteArray("application/x-gzip", bout.toByteArray()));
					ServiceProvider.getRest().getVenueService(venueId).postAnalytics(mto);
					// Runs only after postAnalytics returns, so a failed post keeps the rows for
					// the next upload.
					Database.getAnalyticsDatabase().deleteOlderThan(venueId, lastTimeSent);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Closes the stream again in case an IOException left it open.
					IoUtils.closeQuietly(gzip);
				}
			}
		}
	}
	
	/**
	 * Sends the first point as origin and the last as destination, with the inner points as
	 * waypoints, to the directions endpoint from the server config. Then names the start and end
	 * after the building of each point's map. Needs at least one point; with only one, origin and
	 * destination are the same.
	 */
	public static GoogleOutdoorPath fetchGoogleDirections(String name, final OutdoorPath path) throws RetrofitError {
		final List<OutdoorPoint> outdoorPoints = path.getPoints();
		final OutdoorPoint startPoint = outdoorPoints.get(0);
		final OutdoorPoint endPoint = outdoorPoints.get(outdoorPoints.size() - 1);
		
		final StringBuilder waypointsBuilder = new StringBuilder();
		// Inner points become "lat,lng" joined by "|". With points A, B, C, D the string is
		// "B.lat,B.lng|C.lat,C.lng"; with two points it is empty.
		for (int i = 1; i < outdoorPoints.size() - 1; i++) {
			if (waypointsBuilder.length() > 0) waypointsBuilder.append("|");
			waypointsBuilder.append(outdoorPoints.get(i).getLatitude() + "," + outdoorPoints.get(i).getLongitude());
		}
		final GoogleDirectionsResponse googleDirectionsResponse = ServiceProvider.getRest()
				.createService(Endpoints.newFixedEndpoint(ServiceProvider.getOptions().getServerConfig().getDirections()), DirectionsRestService.class)
				.getGoogleDirections(
					path.getMode().value, 
					startPoint.getLatitude() + "," + startPoint.getLongitude(), 
					endPoint.getLatitude() + "," + endPoint.getLongitude(), 
					waypointsBuilder.toString());
		
		String startName = null;
		String endName = null;
		// A map id of 0 or less leaves that end's name null.
		if (0 < startPoint.getMapId()) {
			final long buildingId = Database.getMap(startPoint.getMapId()).getBuildingId();
			startName = Database.getBuilding(buildingId).getName();
		}
		if (0 < endPoint.getMapId()) {
			final long buildingId = Database.getMap(endPoint.getMapId()).getBuildingId();
			endName = Database.getBuilding(buildingId).getName();
		}
		final GoogleOutdoorPath googleOutdoorPath = new GoogleOutdoorPath(name, startName, endName);
		googleOutdoorPath.handleGoogleDirectionsResponse(googleDirectionsResponse);
		return googleOutdoorPath;
	}

	/**
	 * Uses the location server URL stored by initSdk as the base and copies the trace flag. Each
	 * returned locator with a non-null type is appended to the state's list, which is not cleared
	 * first.
	 */
	public static void fetchServerLocators(Context context, @NonNull InitLocationState initLocationState) throws RetrofitError {		
		final String macAddress = getMacAddress(context);
		final LsRestService lsRestService = ServiceProvider.getRest().createService(Endpoints.newFixedEndpoint(RuntimeConfig.getLabel()), LsRestService.class);
		final GetServerLocatorStateResponse slsRes = lsRestService.getServerLocatorState(macAddress, initLocationState.getVenueId(), initLocationState.getBuildingId(), "1.2");
		initLocationState.setTraceEnabled(slsRes.isTrace());
		for (Locator sl : slsRes.getLocationModels()) {
			if (null != sl.type) {
				if (FeatureFlags.enabled) Log.d(TAG, "locator: " + sl.type.name());
				initLocationState.getLocators().add(sl);
			} else {
				Log.w(TAG, "Failed to serialize locator");
			}
		}
		if (FeatureFlags.enabled) Log.d(TAG, "Number of locators: " + initLocationState.getLocators().size());
	}

	/**
	 * Splits initURL into a base endpoint (scheme and authority), a path and query parameters,
	 * calls it, and stores the returned refresh value and session id on the locator.
	 * fetchLocationEntity requires that session id.
	 */
	public static void initServerLocator(Locator serverLocator) throws RetrofitError {
		final Uri uri = Uri.parse(serverLocator.initURL);
		final SessionService service = ServiceProvider.getRest().createService(Endpoints.newFixedEndpoint(uri.getScheme() + "://" + uri.getAuthority()), SessionService.class);

		final String path = uri.getPath().replaceFirst("^/", ""); // the service adds the leading "/"

		final String encodedQuery = uri.getEncodedQuery();
		final Set<String> queryParamNames;
		if (encodedQuery == null) {
			queryParamNames = Collections.emptySet();
		} else {
			// Collects decoded parameter names in first-seen order, one per '&'-separated segment;
			// a name ends at its first '=' or at the end of the segment. Example: "a=1&b&a=2"
			// gives {a, b}.
			final Set<String> names = new LinkedHashSet<>();
			int start = 0;
			do {
				int next = encodedQuery.indexOf('&', start);
				if (next == -1) {
					next = encodedQuery.length();
				}

				int separator = encodedQuery.indexOf('=', start);
				// An '=' beyond the next '&' belongs to a later segment, so the name runs up to
				// the '&'.
				if (separator > next || separator == -1) {
					separator = next;
				}

				final String name = encodedQuery.substring(start, separator);
				names.add(Uri.decode(name));

				// Move start past the next '&'.
				start = next + 1;
			} while (start < encodedQuery.length());
			queryParamNames = Collections.unmodifiableSet(names);
		}

		final Map<String, String> qs = new HashMap<>();
		for (String key : queryParamNames) {
			// Each name keeps one value, the first one getQueryParameter returns, so "a=1&a=2"
			// sends only a=1.
			qs.put(key, uri.getQueryParameter(key));
		}

		final SessionResponse.Session sessionData = service.execute(path, qs).sessionData;
		serverLocator.refresh = sessionData.clientRefresh;
		serverLocator.sid = sessionData.sessionId;
	}

	/**
	 * Requests engine data for the locator's engine, MAC and session, then maps the returned
	 * position to the nearest stored cell on the same map.
	 */
	public static LocationEntity fetchLocationEntity(Locator serverLocator, long venueId) throws RetrofitError {
		// sid is set by initServerLocator, which has to succeed first.
		if (TextUtils.isEmpty(serverLocator.sid)) {
			throw new IllegalStateException("Call initServerLocator(locator) first");
		} else {
			// The venue is the locator's init state's: the global one is stored only after init.
			final EngineDataResponse engineDataResponse = ServiceProvider.getRest().getVenueService(venueId).fetchLocatorData(serverLocator.engineID, serverLocator.macAddress, serverLocator.sid);
			final long closestCell = Database.getClosestCell(engineDataResponse.engineData.posX, engineDataResponse.engineData.posY, engineDataResponse.engineData.mapId);
			return new LocationEntity(closestCell, engineDataResponse.engineData.posX, engineDataResponse.engineData.posY, 1.0f, engineDataResponse.engineData.mapId, 0.0f, 1.0f);
		}
	}

	///// MAC ADDRESS /////
	
	private static String getMacAddress(Context context) {
		// Reads the MAC from the current Wi-Fi connection info; the result goes into the venue
		// init and locator requests.
		final WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifiMan.getConnectionInfo().getMacAddress();
	}
	
	/**
	 * Runnable that downloads one map's cache file on the shared task queue.
	 */
	private static final class CacheTask implements Comparable<CacheTask>, Runnable {
        
		private int order;
		private long mapId;
		private long venueId;
		private String url;
        
        @Override
        public final int compareTo(CacheTask other) {
            // Returns other.order minus this.order, so a higher order ranks first: this at 3
            // against other at 1 gives -2. Returns 1 when other is null.
            return (null == other) ? 1 : other.order - this.order;
        }

		private CacheTask(int order, long venueId, long mapId, String url) {
            this.order = order;
            this.venueId = venueId;
            this.mapId = mapId;
            this.url = url;
		}

		@Override
		public final void run() {
			downloadLocalDataCache(venueId, mapId, url);
		}
    }
}
