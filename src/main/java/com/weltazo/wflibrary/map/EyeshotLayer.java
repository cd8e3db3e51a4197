package com.weltazo.wflibrary.map;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.weltazo.sdk.FeatureFlags;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.wflibrary.content.CellEntity;
import com.weltazo.wflibrary.content.CellEyeshotItem;
import com.weltazo.wflibrary.content.EyeshotItem;
import com.weltazo.wflibrary.content.EyeshotViewCreator;
import com.weltazo.wflibrary.content.MapEntity;
import com.weltazo.wflibrary.content.WFMapContent;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.marker.LocationResult;
import com.weltazo.wflibrary.marker.LocationResultConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects visible markers from the spatial index.
 */
public class EyeshotLayer implements LocationResultConsumer {

    private final static String TAG = EyeshotLayer.class.getSimpleName();

    /**
     * The selected eyeshot.
     */
    EyeshotItem selectedItem;

    /**
     * Set of pinned eyeshot markers.
     */
    final Set<EyeshotItem> allItems = new HashSet<>();

    /**
     * List of visible eyeshot markers.
     */
    final List<EyeshotItem> visibleItems = new CopyOnWriteArrayList<>();

    /**
     * Viewable rectangle.
     */
    final Rect visibleRect = new Rect(0, 0, 0, 0);

    /**
     * The previous viewable rectangle.
     */
    private final Rect previousRect = new Rect(0, 0, 0, 0);

    /**
     * The source of view for each content item.
     */
    private final EyeshotViewCreator contentSource;

    /**
     * Updated from each location result. Unpinned eyeshots show only when their map id matches
     * that of the latest result, so none show before a result arrives.
     */
    private long mapId = 0L;

    /**
     * Set to true if eyeshots that are not pinned are to be displayed.
     */
    boolean showAll = true;

    /**
     * Eyeshot scale factors.
     */
    float scaleX = 1.0f;
    float scaleY = 1.0f;

    /**
     * Padding around the location that defines the viewable rectangle, in map units.
     */
    int gridSize;

    final EyeshotRenderer renderer;

    /**
     * The map must exist in the database, and its eyeshot configuration must hold at least two
     * scale factors. The spatial index covers the whole map size.
     */
    public EyeshotLayer(final EyeshotViewCreator contentSource,
                        long mapId, IndoorMapView mapView) {
        if (FeatureFlags.enabled) {
            Log.d(TAG, "New eyeshot for mapId = " + mapId);
        }

        this.contentSource = contentSource;

        // Cache eyeshot map dimension
        MapEntity entity = Database.getMap(mapId);

        renderer = new EyeshotRenderer(mapView);

        // Initialize the spatial index
        int dataWidth = entity.getWidth();
        int dataHeight = entity.getHeight();
        renderer.spatialIndex = new QuadTreeIndex<>(new Bounds(0, 0, dataWidth, dataHeight));

        // Initialize the scale factor
        float[] scaleFactors = Database.getEyeshotConfiguration(mapId);
        scaleX = scaleFactors[0];
        scaleY = scaleFactors[1];

        // Initialize the eyeshot catchment
        gridSize = Math.round(scaleY / scaleX);

        // Add all facilities
        addContents(Database.getFacilitiesIn(Database.Granularity.MAP, mapId));
    }

    @Override
    public void consume(LocationResult result) {
        mapId = result.mapId;
        updateBounds(result.coordinates.x, result.coordinates.y);
    }

    /**
     * Adds an eyeshot for each content item to the spatial index.
     *
     * @param contents the map contents
     */
    private void addContents(List<? extends WFMapContent> contents) {
        for (WFMapContent content : contents) {
            // Content that is not itself a cell is resolved to its cell by id.
            CellEntity cell = content instanceof CellEntity ? (CellEntity) content
                    : Database.getCellEntity(content.getCellId());
            Point coordinates = content.getCoordinates();
            EyeshotItem item = new EyeshotItem(cell, coordinates.x, coordinates.y);
            item.attachView(contentSource);
            // Items go only into the spatial index; the pinned set allItems is not changed.
            renderer.spatialIndex.root.insert(item);
        }
    }

    /**
     * Collects the overlays for the specified bounding rectangle.
     *
     * @param visibleRect the visible rectangle
     * @param output the output list of overlays
     */
    public final List<Overlay> collectVisible(Rect visibleRect, List<Overlay> output) {
        if (showAll || allItems != null) {
            // Holding visibleRect keeps updateBounds from moving the catchment mid-iteration. An
            // item must pass both the location catchment and the passed rectangle, and pinned
            // items pass both.
            synchronized (this.visibleRect) {
                // Update the view for each visible eyeshot
                for (EyeshotItem marker : visibleItems) {
                    boolean pinned = isPinned(marker);
                    boolean visible = (showAll || pinned) &&
                            (pinned || isVisibleIn(marker, this.visibleRect));

                    // Collect the overlay for the marker
                    if (visible && isVisibleIn(marker, visibleRect)) {
                        // Fetch the new content view
                        marker.attachView(contentSource);

                        // Add the drawable to the target list
                        output.add(marker);
                    }
                }
            }
        }

        return output;
    }

    public final EyeshotItem findAt(android.graphics.Point point) {
        EyeshotItem retVal = null;

        if (showAll || allItems != null) {
            synchronized (this.visibleRect) {
                // Test each visible eyeshot
                for (EyeshotItem marker : visibleItems) {
                    boolean pinned = isPinned(marker);
                    boolean visible = (showAll || pinned) &&
                            (pinned || isVisibleIn(marker, this.visibleRect));

                    // Test hit
                    if (visible) {
                        // Only items with a view can be hit, and the first match in visibleItems
                        // order wins.
                        EyeshotItem obj = marker.view != null ? marker : null;

                        if (obj != null && !obj.getBounds().contains(point.x, point.y)) {
                            obj = null;
                        }

                        if (obj != null) {
                            retVal = marker;
                            break;
                        }
                    }
                }
            }
        }

        return retVal;
    }

    final boolean isVisibleIn(EyeshotItem eyeshot, Rect area) {
        // Locks on the given rectangle. Callers that pass visibleRect already hold that lock,
        // which is reentrant.
        synchronized (area) {
            if (isPinned(eyeshot)) {
                return true;
            } else if (showAll && mapId == eyeshot.getMapId()) {
                android.graphics.Point coordinates = eyeshot.getPoint();
                return area.contains(coordinates.x, coordinates.y);
            } else {
                return false;
            }
        }
    }

    final void updateBounds(int x, int y) {
        // The area of interest, in map coordinates
        synchronized (visibleRect) {
            // The old catchment is kept so that refresh can tell whether it changed.
            previousRect.set(
                    visibleRect.left,
                    visibleRect.top,
                    visibleRect.right,
                    visibleRect.bottom
            );
            // A square of side 2 * gridSize around the location: gridSize 2 at (10, 10) gives (8,
            // 8, 12, 12).
            int left = x - gridSize;
            int top = y - gridSize;
            int right = left + gridSize + gridSize;
            int bottom = top + gridSize + gridSize;
            visibleRect.set(left, top, right, bottom);
            refresh();
        }
    }

    /**
     * Refreshes the visible markers. May be called after the eyeshot catchment
     * or the matrix changed.
     */
    public final void refresh() {
        EyeshotRenderer renderer = this.renderer;

        // Update the matrix of each marker
        Matrix viewMatrix = renderer.mapView.getViewMatrix();

        if (ServiceProvider.getOptions().isShowingContent()) {
            // Skip if neither the matrix nor the viewable rectangle changed
            if (renderer.lastViewMatrix == null || !renderer.lastViewMatrix.equals(viewMatrix)
                    || !previousRect.equals(visibleRect)) {
                renderer.lastViewMatrix = viewMatrix;

                // Cancel any ongoing tasks
                if (renderer.clusterTask != null) {
                    // cancel(false) lets a running task finish, but AsyncTask then skips
                    // onPostExecute, and buildClusters returns null once cancelled.
                    renderer.clusterTask.cancel(false);
                }

                // Start the clustering task
                renderer.clusterTask = renderer.new ClusterTask(viewMatrix, renderer.spatialIndex);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    renderer.clusterTask.execute();
                } else {
                    // Tasks run one at a time on the serial executor. The cancel above keeps a
                    // replaced task from publishing if it has not already done so.
                    renderer.clusterTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            }
        } else {
            // With content hidden no clustering runs; only pinned eyeshots with visible content
            // are shown.
            if (renderer.clusterTask != null) {
                renderer.clusterTask.cancel(false);
                renderer.clusterTask = null;
            }
            renderer.lastViewMatrix = null;
            visibleItems.clear();
            for (EyeshotItem eyeshot : allItems) {
                if (eyeshot.isContentVisible()) {
                    eyeshot.applyMatrix(viewMatrix);
                    eyeshot.attachView(contentSource);
                    visibleItems.add(eyeshot);
                }
            }
        }
    }

    /**
     * Checks if this is a marker that should be displayed regardless
     * of the viewable rectangle.
     *
     * @param eyeshot the eyeshot marker
     * @return true if the marker is pinned or is a displayed cluster
     */
    private boolean isPinned(EyeshotItem eyeshot) {
        boolean selected = allItems != null && allItems.contains(eyeshot);
        // Clusters count as pinned when highlighted or when all eyeshots are shown.
        boolean cluster = eyeshot instanceof EyeshotCluster
                && (((EyeshotCluster) eyeshot).highlighted || showAll);
        return selected || cluster;
    }

    public final class EyeshotRenderer {

        final IndoorMapView mapView;

        QuadTreeIndex<EyeshotItem> spatialIndex;

        Matrix lastViewMatrix;
        ClusterTask clusterTask;

        public EyeshotRenderer(IndoorMapView mapView) {
            this.mapView = mapView;
        }

        /**
         * The task which clusters the eyeshot markers.
         */
        final class ClusterTask extends AsyncTask<Void, Void, Set<EyeshotItem>> {

            private final Matrix viewMatrix;
            private final QuadTreeIndex<EyeshotItem> spatialIndex;

            ClusterTask(Matrix viewMatrix, QuadTreeIndex<EyeshotItem> spatialIndex) {
                this.viewMatrix = viewMatrix;
                this.spatialIndex = spatialIndex;
            }

            @Override
            protected final Set<EyeshotItem> doInBackground(Void... params) {
                return buildClusters();
            }

            @Override
            protected final void onPostExecute(Set<EyeshotItem> result) {
                // Skip if the task was canceled
                if (result != null) {
                    // Runs on the main thread. visibleItems is copy-on-write, so readers already
                    // iterating keep their snapshot, though a read between clear and addAll sees
                    // an empty list.
                    visibleItems.clear();
                    visibleItems.addAll(result);
                }
            }

            /**
             * Builds the eyeshot clusters by iterating through the spatial index.
             */
            private Set<EyeshotItem> buildClusters() {
                // Use a copy of the marker set to avoid concurrent modifications
                final Set<EyeshotItem> markers;
                synchronized (allItems) {
                    // The copy is made under the allItems lock; only code that locks the same set
                    // is held off while copying.
                    markers = new HashSet<>(allItems);
                }

                final Set<EyeshotItem> underlying = new HashSet<>();

                // Limit the search for those in the bounding rectangle
                Bounds searchBounds = new Bounds(
                        visibleRect.left,
                        visibleRect.top,
                        visibleRect.right,
                        visibleRect.bottom
                );

                // Collect all eyeshots in the area
                ArrayList<EyeshotItem> areaItems = new ArrayList<>();
                spatialIndex.root.queryRange(searchBounds, areaItems);

                // Pinned items are always considered; area items are added only when the options
                // show eyeshots.
                underlying.addAll(markers);
                if (ServiceProvider.getOptions().isShowEyeshots()) {
                    underlying.addAll(areaItems);
                }

                Set<EyeshotCluster> clusters = new HashSet<>();

                // Search for existing clusters
                for (EyeshotItem item : underlying) {
                    // Update the size and position of the eyeshot
                    item.applyMatrix(viewMatrix);
                    item.attachView(contentSource);

                    // Cell eyeshots never start a new cluster
                    boolean absorbed = item instanceof CellEyeshotItem;

                    // Items outside the pinned set are skipped unless all are shown
                    boolean pinned = markers.contains(item);
                    // Unpinned items still get the matrix applied above. Without showAll they join
                    // no cluster and stay in underlying as single items.
                    if (!pinned && !showAll) {
                        continue;
                    }

                    // Find any eyeshot cluster that intersects with
                    // the eyeshot's screen rectangle; if one exists,
                    // add the item to it
                    for (EyeshotCluster cluster : clusters) {
                        // The item joins the first intersecting cluster found. HashSet order is
                        // unspecified, so grouping can differ between runs. A cell eyeshot that
                        // meets no cluster stays a single item.
                        if (Rect.intersects(item.getBounds(), cluster.bounds2)) {
                            cluster.addItem(item, pinned);
                            absorbed = true;
                            break;
                        }
                    }

                    // If no cluster is found, create a new one
                    if (!absorbed) {
                        clusters.add(new EyeshotCluster(item, pinned));
                    }
                }

                // Count the number of items in each cluster
                for (EyeshotCluster cluster : clusters) {
                    // Single-item clusters are dropped and their item stays as is; larger clusters
                    // replace their members in the result.
                    boolean absorb = cluster.items.size() > 1;
                    if (absorb) {
                        // Create a new content view
                        cluster.attachView(contentSource);
                        // Add the marker to the target collection
                        underlying.add(cluster);
                        // Remove the underlying markers
                        for (EyeshotItem item : cluster.items) {
                            underlying.remove(item);
                        }
                    }
                }

                // A null result tells onPostExecute to keep the current visible items.
                return isCancelled() ? null : underlying;
            }
        }
    }

}
