package com.weltazo.wflibrary.directions;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import com.weltazo.sdk.FeatureFlags;
import com.weltazo.sdk.Weltazo;
import com.weltazo.sdk.internal.api.ServerSync;
import com.weltazo.wflibrary.content.CellEntity;
import com.weltazo.wflibrary.content.ExitCellEntity;
import com.weltazo.wflibrary.content.WFMapContent;
import com.weltazo.wflibrary.content.WFMapEntity;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.map.IndoorRouteCallback;
import com.weltazo.wflibrary.marker.LocationResult;
import com.weltazo.wflibrary.pathfinder.PathNotFoundException;
import com.weltazo.wflibrary.pathfinder.RawPath;
import com.weltazo.wflibrary.pathfinder.RawPathCalculator;

import java.util.List;

import retrofit.RetrofitError;

/**
 * Defines a path with information about segments (which make up the path) and
 * provides a callback interface for updating the path.
 */
@Keep
public abstract class Path {
	/**
	 * Also used as the log tag and sent with the directions request.
	 */
	private final String id;

	private String title;

	/**
	 * The indoor and outdoor paths currently being built, and the last built results
	 */
	private IndoorPath indoorPath = new IndoorPath();
	private OutdoorPath outdoorPath = new OutdoorPath();
	/**
	 * The getters and getTotalCost read only these; build() replaces them.
	 */
	private IndoorPath resultIndoorPath = new IndoorPath();
	private OutdoorPath resultOutdoorPath = new OutdoorPath();


	/**
	 * Start icon type of the first segment, if that segment is indoors.
	 */
	private final IndoorSegment.DirectionsPointType startIcon;
	/**
	 * The application context is needed for initializing drawables that are
	 * built internally.
	 */
	private final Context context;
	/**
	 * Last point added. Null means the path has no start point, which checkStarted and
	 * checkNotStarted test.
	 */
	private DirectionsPoint previousPoint;

	/**
	 * Last segment added, indoor or outdoor. A map ID of 0 marks it as outdoor.
	 */
	private PathSegment previousSegment;

	/**
	 * Initializes the path parameters needed to run {@link #updatePath(LocationResult)}
	 * or get the segments for a particular map.
	 */
	public Path(Context context, String id, IndoorSegment.DirectionsPointType startIcon) {
		this.id = id;
		// The application context is kept so a long-lived path holds no activity.
		this.context = context.getApplicationContext();
		this.startIcon = startIcon;
	}

	/**
	 * Gets the ID that was specified when this path was created.
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the title of the path, may be null
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title of the path. This is an arbitrary text field.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public abstract void addPathUpdateListener(PathUpdateListener pathUpdateListener);

	public abstract void removePathUpdateListener(PathUpdateListener pathUpdateListener);

	public abstract void updatePath(LocationResult location);

	public abstract void onOutdoorSwitch();

	public abstract void onIndoorSwitch();

	/**
	 * @return The indoor path segments, there will only be more than 1 if you set
	 * multiple start/end points
	 */
	public IndoorPath getIndoorPath() {
		return resultIndoorPath;
	}

	public OutdoorPath getOutdoorPath() {
		return resultOutdoorPath;
	}

	/**
	 * Clears both the results and the working state; the next point added becomes a new start
	 * point.
	 */
	public void clearPath() {
		resultIndoorPath = new IndoorPath();
		resultOutdoorPath = new OutdoorPath();
		indoorPath = new IndoorPath();
		outdoorPath = new OutdoorPath();
		previousPoint = null;
		previousSegment = null;
	}

	/**
	 * Outdoor segments stay; the next point added becomes a new start point.
	 */
	protected void resetIndoorPath() {
		indoorPath = new IndoorPath();
		previousPoint = null;
		previousSegment = null;
	}

	protected void resetOutdoorPath() {
		outdoorPath = new OutdoorPath();
		previousPoint = null;
		previousSegment = null;
	}

	/**
	 * Only the working indoor path is drawn; results built earlier are not touched.
	 */
	protected void createDrawables() {
		if (!indoorPath.getSegments().isEmpty()) {
			for (IndoorSegment segment : indoorPath.getSegments()) {
				segment.createDrawable(context);
			}
		}
	}

	/**
	 * Callers pass a building ID. Returns the exit cell of that building that the route from the
	 * given cell ends on, and throws if no route exists.
	 */
	protected ExitCellEntity getExitCell(CellEntity cellEntity, long newMapId) throws PathNotFoundException {
		List<ExitCellEntity> exitCells = findAllExitCells(newMapId);
		long exitCellId = findClosestExitCell(cellEntity.getCellId(), exitCells);
		return Database.getExitCellEntity(exitCellId);
	}

	/**
	 * Routes to all exits in one search and takes the cell the route ends on as the closest.
	 */
	protected long findClosestExitCell(long startCellId, List<ExitCellEntity> exitCells) throws PathNotFoundException {
		long[] targetCellIds = new long[exitCells.size()];
		for (int i = 0; i < targetCellIds.length; i++)
			targetCellIds[i] = exitCells.get(i).getCellId();

		RawPath path = getRawPath(startCellId, targetCellIds);

		// The path ends at the chosen exit cell
		int lastCell = path.cellIds.length - 1;
		return path.cellIds[lastCell];
	}

	public static RawPath getRawPath(long startCellId, long[] targetCellIds) throws PathNotFoundException {
		RawPath path = RawPathCalculator.calculatePath(startCellId, targetCellIds, Weltazo.getSettings().getExcludedPortalTypes());
		Log.d("Path", "Total cost: " + path.cost);

		return path;
	}

	protected static List<ExitCellEntity> findAllExitCells(long buildingId) {
		return Database.getExitCellsInBuilding(buildingId);
	}

	private void addPoint(DirectionsPoint prevPoint, IndoorPoint point) throws PathNotFoundException {
		// Each pass either routes indoors and stops, or adds an outdoor leg and moves prevPoint to
		// the target building's entrance. The next pass is then indoors within one building, so
		// the loop always ends there.
		while (true) {
			long id = point.getMapId();
			long buildingId = Database.getMap(id).getBuildingId();
			// switch floors if needed
			if (prevPoint instanceof IndoorPoint) { // Indoor
				IndoorPoint prevIndoor = (IndoorPoint) prevPoint;

				// Check if building IDs for the relevant maps are the same
				long prevId = prevIndoor.getMapId();
				long prevBuildingId = Database.getMap(prevId).getBuildingId();

				boolean connectedIndoors = Database.areBuildingsConnectedIndoors(prevBuildingId, buildingId);

				// Same building or buildings linked indoors: one indoor route, split by map.
				if (prevBuildingId == buildingId || connectedIndoors) {
					calculateFloorSwitch(prevIndoor, point);
					break;
				} else {
					// The previous point is indoors, and needs to be converted to an outdoor point
					ExitCellEntity exit = getExitCell(prevIndoor.getCell(), prevBuildingId);
					ExitCellEntity entrance = getExitCell(point.getCell(), buildingId);

					if (FeatureFlags.enabled) {
						Log.d(getId(), "Exit cell: " + exit.toString());
						Log.d(getId(), "Entrance cell: " + entrance.toString());
					}

					// Figure out how to get to the exit cell
					addPoint(prevIndoor, new IndoorPoint(exit.getCellId()));

					// The outdoor leg runs from the exit's coordinates to the entrance's
					// coordinates.
					OutdoorPoint start = new OutdoorPoint(exit.getLatitude(), exit.getLongitude(), prevId);
					OutdoorPoint end = new OutdoorPoint(entrance.getLatitude(), entrance.getLongitude(), id);
					addSegment(new OutdoorSegment(start, end));

					// The next point is inside
					prevPoint = new IndoorPoint(entrance.getCellId());
				}
			} else { // Outdoor
				// Coming from outdoors, add a leg to the target building's entrance, then loop to
				// route indoors from it.
				OutdoorPoint prevOutdoor = (OutdoorPoint) prevPoint;
				ExitCellEntity entrance = getExitCell(point.getCell(), buildingId);
				OutdoorPoint entrancePoint = new OutdoorPoint(
						entrance.getLatitude(),
						entrance.getLongitude(),
						id
				);

				addSegment(new OutdoorSegment(prevOutdoor, entrancePoint));

				prevPoint = new IndoorPoint(entrance.getCellId());
			}
		}
	}

	/**
	 * Adds a point in indoor space to the path. It is connected to the previous point,
	 * going through building exits and entrances if necessary.
	 */
	protected void addPoint(IndoorPoint point) throws PathNotFoundException {
		// The first point only becomes the start; segments appear once a second point is added.
		if (previousPoint != null) {
			addPoint(previousPoint, point);
		}

		previousPoint = point;
	}

	/**
	 * Adds a point in outdoor space to the path. If the previous point was indoors, the
	 * path first leads to the closest exit of its building.
	 */
	protected void addPoint(OutdoorPoint point) throws PathNotFoundException {
		if (previousPoint != null) {
			if (previousPoint.getMapId() > 0) { // previous point was indoors
				IndoorPoint prevIndoor = (IndoorPoint) previousPoint;
				long prevId = prevIndoor.getMapId();
				long prevBuildingId = Database.getMap(prevId).getBuildingId();
				// Leave the building by its closest exit first, then continue outdoors from there.
				ExitCellEntity exit = getExitCell(prevIndoor.getCell(), prevBuildingId);

				addPoint(prevIndoor, new IndoorPoint(exit.getCellId()));

				OutdoorPoint start = new OutdoorPoint(exit.getLatitude(), exit.getLongitude(), prevId);
				addSegment(new OutdoorSegment(start, point));
			} else { // previous point was outdoors
				OutdoorPoint prevOutdoor = (OutdoorPoint) previousPoint;
				addSegment(new OutdoorSegment(prevOutdoor, point));
			}
		}

		previousPoint = point;
	}

	/**
	 * Calculates the indoor route between two points and splits it into one segment
	 * for each map it crosses.
	 */
	private void calculateFloorSwitch(IndoorPoint startPoint, IndoorPoint endPoint) throws PathNotFoundException {
		RawPath path = getRawPath(startPoint.getCell().getCellId(), new long[] {endPoint.getCell().getCellId()});
		// The whole route's cost counts toward the indoor path total.
		indoorPath.addCost(path.cost);

		int pathCellCount = path.mapIds.length;

		float segmentCost = 0;
		IndoorPoint segmentStartPoint = startPoint;
		for (int i = 0; i < pathCellCount; i++) {
			if (path.mapIds[i] != segmentStartPoint.getMapId()) {
				// The cell before i is the last one on the old map.
				IndoorPoint segmentEndPoint = new IndoorPoint(path.cellIds[i - 1]);
				addSegment(new IndoorSegment(segmentStartPoint, segmentEndPoint, segmentCost));

				// Start a new segment on the next map
				segmentStartPoint = (new IndoorPoint(path.cellIds[i]));
				segmentCost = 0;
			}

			segmentCost += path.segmentCost[i];
		}

		// Create the final segment
		addSegment(new IndoorSegment(segmentStartPoint, endPoint, segmentCost));
	}


	/**
	 * The first segment gets the start icon. After an outdoor segment, a new one starts at an
	 * outdoor portal. On the same map the join is a waypoint. On another map both ends take the
	 * portal type of the new segment's start cell.
	 */
	private void addSegment(IndoorSegment segment) {
		if (previousSegment == null) {
			segment.setStartPointType(startIcon);
		} else {
			previousSegment.setNextPoint(segment.getStartPoint());

			if (previousSegment.getMapId() == 0) { // previous segment was outdoor
				segment.setStartPointType(IndoorSegment.DirectionsPointType.OUTDOOR_PORTAL);
			} else if (previousSegment.getMapId() == segment.getMapId()) { // previous segment was on the same floor
				((IndoorSegment) previousSegment).setEndPointType(IndoorSegment.DirectionsPointType.WAYPOINT);
				((IndoorSegment) previousSegment).createDrawable(context);
			} else {
				IndoorSegment.DirectionsPointType portalType = determinePortalType(segment.getStartPoint().getCell());
				((IndoorSegment) previousSegment).setEndPointType(portalType);
				segment.setStartPointType(portalType);
				((IndoorSegment) previousSegment).createDrawable(context);
			}

			segment.setPreviousPoint(previousSegment.getEndPoint());
		}

		// Only the first segment added on each map starts active, and getActiveSegmentOnMap
		// returns that one.
		if (indoorPath.getSegments(segment.getMapId()).isEmpty()) {
			segment.setActive(true);
		}

		addSegment(indoorPath, segment);
		previousSegment = segment;
	}

	/**
	 * Codes 1 to 5 match the PortalType values; any other code yields NOTHING.
	 */
	private static IndoorSegment.DirectionsPointType determinePortalType(CellEntity cell) {
		IndoorSegment.DirectionsPointType portalType;

		switch (cell.getPortalType()) {
			case 1:
				portalType = IndoorSegment.DirectionsPointType.STAIRS;
				break;
			case 2:
				portalType = IndoorSegment.DirectionsPointType.ESCALATOR;
				break;
			case 3:
				portalType = IndoorSegment.DirectionsPointType.ELEVATOR;
				break;
			case 4:
				portalType = IndoorSegment.DirectionsPointType.RAMP;
				break;
			case 5:
				portalType = IndoorSegment.DirectionsPointType.BUILDING_PORTAL;
				break;
			default:
				portalType = IndoorSegment.DirectionsPointType.NOTHING;
				break;
		}

		return portalType;
	}

	/**
	 * The first outdoor segment has no previous point. An indoor segment before an outdoor one
	 * ends at an outdoor portal and is redrawn.
	 */
	private void addSegment(OutdoorSegment segment) {
		if (previousSegment == null) {
			addSegment(outdoorPath, segment);
			previousSegment = segment;
		} else {
			previousSegment.setNextPoint(segment.getStartPoint());

			if (previousSegment.getMapId() != 0) { // previous segment was indoor
				((IndoorSegment) previousSegment).setEndPointType(IndoorSegment.DirectionsPointType.OUTDOOR_PORTAL);
				((IndoorSegment) previousSegment).createDrawable(context);
			}

			segment.setPreviousPoint(previousSegment.getEndPoint());

			if (FeatureFlags.enabled) {
				Log.d(id, "Outdoor segment Start " + segment.getStartPoint().getLatitude() + "/" + segment.getStartPoint().getLongitude());
				Log.d(id, "Outdoor segment End " + segment.getEndPoint().getLatitude() + "/" + segment.getEndPoint().getLongitude());
			}

			addSegment(outdoorPath, segment);
			previousSegment = segment;
		}
	}

	protected boolean addSegment(OutdoorPath path, OutdoorSegment segment) {
		outdoorPath.addSegment(segment);
		return true;
	}

	protected boolean addSegment(IndoorPath path, IndoorSegment segment) {
		indoorPath.addSegment(segment);
		return true;
	}

	/**
	 * The content's point. Content with no valid position has no point to route to or from.
	 */
	protected static IndoorPoint pointOf(WFMapContent content) throws PathNotFoundException {
		IndoorPoint point = IndoorPoint.create(content);
		if (point == null) {
			throw new PathNotFoundException();
		}
		return point;
	}

	protected void checkStarted() {
		if (previousPoint == null) {
			throw new IllegalStateException("You must call setStartPoint first");
		}
	}

	protected void checkNotStarted() {
		if (previousPoint != null) {
			throw new IllegalStateException("You cannot set the start point multiple times");
		}
	}

	/**
	 * Expects at least one segment. Only an indoor last segment gets the end icon; a path ending
	 * outdoors has none.
	 */
	protected void createEndOfPathIcon() {
		if (previousSegment.getMapId() > 0) { // previous segment was indoor
			IndoorSegment indoorSegment = (IndoorSegment) previousSegment;

			indoorSegment.setEndPointType(IndoorSegment.DirectionsPointType.END_ICON);
			indoorSegment.createDrawable(context);
		}
	}

	/**
	 * The outdoor cost counts only once directions were fetched into a GoogleOutdoorPath; before
	 * that only the indoor cost is returned.
	 */
	public float getTotalCost() {
		float cost=0f;
		if(resultOutdoorPath instanceof GoogleOutdoorPath) {
			cost+=((GoogleOutdoorPath) resultOutdoorPath).getCost();
		}

		cost+=resultIndoorPath.getCost();
		return cost;
	}

	/**
	 * Provides {@link IndoorSegment}s for the specified map.
	 */
	public List<IndoorSegment> getSegmentsOnMap(WFMapEntity map) {
		return getSegmentsOnMap(map.getId());
	}

	/**
	 * Provides {@link IndoorSegment}s for the map with the specified ID.
	 */
	public List<IndoorSegment> getSegmentsOnMap(long mapId) {
		return resultIndoorPath.getSegments(mapId);
	}

	/**
	 * Returns null when no segment on the map is active.
	 */
	public IndoorSegment getActiveSegmentOnMap(WFMapEntity map) {
		List<IndoorSegment> segments = getSegmentsOnMap(map);

		for (IndoorSegment segment : segments) {
			if (segment.isActive())
				return segment;
		}

		return null;
	}

	/**
	 * Handles display click events for this path's segments. You can simply pass
	 * click events through to this function whenever appropriate and it will call
	 * the callback if a segment was touched.
	 * @param touch The location of the touch event
	 * @param mapId The map ID the event originated on
	 * @param callback The callback will receive notifications as events take place
	 * @return <code>true</code> if a segment was touched, or <code>false</code> otherwise
	 */
	public boolean onClick(final Point touch, long mapId, final IndoorRouteCallback callback) {
		// Uses the built result path and only segments on mapId. The first segment whose drawable
		// handles the tap ends the search.
		List<IndoorSegment> segments = getIndoorPath().getSegments();
		PathListener indoorListener = new PathListener() {
			@Override
			public boolean onSegmentTap(IndoorSegment segment) {
				return callback.canUseSegment(segment);
			}

			@Override
			public void onOutdoorPortal() {
				callback.onPathFound(Path.this);
			}

			@Override
			public void onPortalSelected(IndoorSegment prevSegment, IndoorPoint endPoint) {
				callback.onSegmentSelected(prevSegment, endPoint);
			}
		};

		for (IndoorSegment segment : segments) {
			if (segment.getMapId() == mapId && segment.getDrawable().handleTap(touch, indoorListener)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Publishes the working paths as the results and keeps the outdoor mode of the previous
	 * result. Afterwards both refer to the same objects until a reset or clearPath replaces the
	 * working ones.
	 */
	protected void build()
	{
		resultIndoorPath=indoorPath;
		outdoorPath.setMode(resultOutdoorPath.getMode());
		resultOutdoorPath=outdoorPath;
	}

	/**
	 * With no outdoor segments, success is reported at once on the calling thread, without
	 * onBuildStarted. Otherwise directions are fetched on a background thread and the listener is
	 * called from the AsyncTask callbacks.
	 */
	public void build(final PathBuildStatusListener listener) {
		build();
		// Captured so the callback can tell whether outdoorPath was replaced while directions were
		// being fetched.
		final OutdoorPath pathToBuild = outdoorPath;

		if (pathToBuild.getSegments().isEmpty()) {
			if (listener != null)
				listener.onBuildSuccess(this);

			return;
		}

		new AsyncTask<Void, Void, GoogleOutdoorPath>() {
			@Override
			protected void onPreExecute() {
				if (listener != null)
					listener.onBuildStarted(Path.this);
			}

			@Override
			protected GoogleOutdoorPath doInBackground(Void... params) {
				return fetchDirections();
			}


			@Override
			protected void onPostExecute(GoogleOutdoorPath googleOutdoorPath) {
				super.onPostExecute(googleOutdoorPath);
				if (googleOutdoorPath == null) {
					if (listener != null)
						listener.onBuildError(Path.this);

					return;
				}

				// A reset during the fetch replaces outdoorPath. In that case only the result is
				// updated and the new working path is kept.
				if (pathToBuild == outdoorPath) {
					outdoorPath = googleOutdoorPath;
				}
				resultOutdoorPath = googleOutdoorPath;

				if (listener != null) {
					listener.onBuildSuccess(Path.this);
				}
			}

			private GoogleOutdoorPath fetchDirections() {
				GoogleOutdoorPath googleOutdoorPath = null;

				try {
					// A RetrofitError is only logged. The null result then makes onPostExecute
					// report onBuildError.
					googleOutdoorPath = ServerSync.fetchGoogleDirections(id, pathToBuild);
				} catch (RetrofitError retrofitError) {
					retrofitError.printStackTrace();
				}

				return googleOutdoorPath;
			}

		}.execute();
	}

	@Keep
	public interface PathBuildStatusListener {
		void onBuildStarted(Path path);

		void onBuildSuccess(Path path);

		void onBuildError(Path path);
	}

	/**
	 * Values match the portal codes read by determinePortalType.
	 */
	public enum PortalType {
		STAIRS(1),
		ESCALATOR(2),
		ELEVATOR(3),
		RAMP(4),
		BUILDING_PORTAL(5);

		public final int portalType;

		PortalType(int portalType) {
			this.portalType = portalType;
		}
	}
}
