/* Native side of com.weltazo.wflibrary.pathfinder.RawPathCalculator: the routing graph and Dijkstra. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

typedef struct { jlong id; jint level; jfloat cost; } Map;
typedef struct { jlong id; jint x, y; jlong mapId; jint portalType; } Cell;
typedef struct { jlong from, to; jfloat cost; } Conn;
typedef struct { int to; float weight; } Edge;

static pthread_rwlock_t lock = PTHREAD_RWLOCK_INITIALIZER;
static Map *maps; static int nMaps;
static Cell *cells; static int nCells;   /* sorted by id */
static Conn *conns; static int nConns;
static int *edgeStart; static Edge *edges; /* edges of cell i: edges[edgeStart[i] .. edgeStart[i+1]) */

static int cmpMap(const void *a, const void *b) {
  jlong x = ((const Map *) a)->id, y = ((const Map *) b)->id; return x < y ? -1 : x > y;
}
static int cmpCell(const void *a, const void *b) {
  jlong x = ((const Cell *) a)->id, y = ((const Cell *) b)->id; return x < y ? -1 : x > y;
}
static int cellIndex(jlong id) {
  int lo = 0, hi = nCells - 1;
  while (lo <= hi) {
    int mid = (lo + hi) / 2;
    if (cells[mid].id == id) return mid;
    if (cells[mid].id < id) lo = mid + 1; else hi = mid - 1;
  }
  return -1;
}
static const Map *findMap(jlong id) {
  Map key = { id, 0, 0 };
  return nMaps ? bsearch(&key, maps, nMaps, sizeof(Map), cmpMap) : NULL;
}

/* Cost in metres: the connection's cost (pixels) times the from-cell map's scaling factor (m/px). */
static float edgeWeight(const Conn *c, const Cell *from) {
  const Map *m = findMap(from->mapId);
  return c->cost * (m ? m->cost : 1.0f);
}

static jsize len(JNIEnv *env, jarray a) { return a ? (*env)->GetArrayLength(env, a) : 0; }
static jsize min(jsize a, jsize b) { return a < b ? a : b; }

/* Rebuilds the adjacency lists from cells and connections; caller holds the write lock. */
static int rebuildEdges(void) {
  free(edgeStart); free(edges); edgeStart = NULL; edges = NULL;
  int *from = malloc(sizeof(int) * (nConns + 1)), *to = malloc(sizeof(int) * (nConns + 1));
  edgeStart = calloc(nCells + 1, sizeof(int));
  edges = malloc(sizeof(Edge) * (nConns + 1));
  int *fill = malloc(sizeof(int) * (nCells + 1));
  if (!from || !to || !edgeStart || !edges || !fill) {
    free(from); free(to); free(fill); free(edgeStart); free(edges); edgeStart = NULL; edges = NULL;
    return 1;
  }
  for (int i = 0; i < nConns; i++) {
    from[i] = cellIndex(conns[i].from); to[i] = cellIndex(conns[i].to);
    if (from[i] >= 0 && to[i] >= 0) edgeStart[from[i] + 1]++;
  }
  for (int i = 0; i < nCells; i++) edgeStart[i + 1] += edgeStart[i];
  memcpy(fill, edgeStart, sizeof(int) * (nCells + 1));
  for (int i = 0; i < nConns; i++) {
    if (from[i] < 0 || to[i] < 0) continue;
    Edge e = { to[i], edgeWeight(&conns[i], &cells[from[i]]) };
    edges[fill[from[i]]++] = e;
  }
  free(fill); free(from); free(to);
  return 0;
}

JNIEXPORT jint JNICALL Java_com_weltazo_wflibrary_pathfinder_RawPathCalculator_initMaps(
    JNIEnv *env, jclass cls, jlongArray ids, jintArray levels, jfloatArray costs) {
  jsize n = min(len(env, ids), min(len(env, levels), len(env, costs)));
  Map *m = malloc(sizeof(Map) * (n + 1));
  jlong *a = malloc(sizeof(jlong) * (n + 1)); jint *b = malloc(sizeof(jint) * (n + 1));
  jfloat *c = malloc(sizeof(jfloat) * (n + 1));
  if (!m || !a || !b || !c) { free(m); free(a); free(b); free(c); return 1; }
  if (n) {
    (*env)->GetLongArrayRegion(env, ids, 0, n, a);
    (*env)->GetIntArrayRegion(env, levels, 0, n, b);
    (*env)->GetFloatArrayRegion(env, costs, 0, n, c);
  }
  for (int i = 0; i < n; i++) { m[i].id = a[i]; m[i].level = b[i]; m[i].cost = c[i]; }
  free(a); free(b); free(c);
  qsort(m, n, sizeof(Map), cmpMap);
  pthread_rwlock_wrlock(&lock);
  free(maps); maps = m; nMaps = n;
  int r = rebuildEdges();
  pthread_rwlock_unlock(&lock);
  return r;
}

JNIEXPORT jint JNICALL Java_com_weltazo_wflibrary_pathfinder_RawPathCalculator_initCells(
    JNIEnv *env, jclass cls, jlongArray ids, jintArray xs, jintArray ys, jlongArray mapIds, jintArray types) {
  jsize n = min(min(len(env, ids), len(env, xs)), min(min(len(env, ys), len(env, mapIds)), len(env, types)));
  Cell *c = malloc(sizeof(Cell) * (n + 1));
  jlong *a = malloc(sizeof(jlong) * (n + 1)), *d = malloc(sizeof(jlong) * (n + 1));
  jint *x = malloc(sizeof(jint) * (n + 1)), *y = malloc(sizeof(jint) * (n + 1)), *t = malloc(sizeof(jint) * (n + 1));
  int r = 1;
  if (c && a && d && x && y && t) {
    if (n) {
      (*env)->GetLongArrayRegion(env, ids, 0, n, a);
      (*env)->GetIntArrayRegion(env, xs, 0, n, x);
      (*env)->GetIntArrayRegion(env, ys, 0, n, y);
      (*env)->GetLongArrayRegion(env, mapIds, 0, n, d);
      (*env)->GetIntArrayRegion(env, types, 0, n, t);
    }
    for (int i = 0; i < n; i++) { c[i].id = a[i]; c[i].x = x[i]; c[i].y = y[i]; c[i].mapId = d[i]; c[i].portalType = t[i]; }
    qsort(c, n, sizeof(Cell), cmpCell);
    pthread_rwlock_wrlock(&lock);
    free(cells); cells = c; nCells = n; c = NULL;
    r = rebuildEdges();
    pthread_rwlock_unlock(&lock);
  }
  free(c); free(a); free(d); free(x); free(y); free(t);
  return r;
}

JNIEXPORT jint JNICALL Java_com_weltazo_wflibrary_pathfinder_RawPathCalculator_initConnections(
    JNIEnv *env, jclass cls, jlongArray froms, jlongArray tos, jfloatArray costs) {
  jsize n = min(len(env, froms), min(len(env, tos), len(env, costs)));
  Conn *c = malloc(sizeof(Conn) * (n + 1));
  jlong *a = malloc(sizeof(jlong) * (n + 1)), *b = malloc(sizeof(jlong) * (n + 1));
  jfloat *w = malloc(sizeof(jfloat) * (n + 1));
  if (!c || !a || !b || !w) { free(c); free(a); free(b); free(w); return 1; }
  if (n) {
    (*env)->GetLongArrayRegion(env, froms, 0, n, a);
    (*env)->GetLongArrayRegion(env, tos, 0, n, b);
    (*env)->GetFloatArrayRegion(env, costs, 0, n, w);
  }
  for (int i = 0; i < n; i++) { c[i].from = a[i]; c[i].to = b[i]; c[i].cost = w[i]; }
  free(a); free(b); free(w);
  pthread_rwlock_wrlock(&lock);
  free(conns); conns = c; nConns = n;
  int r = rebuildEdges();
  pthread_rwlock_unlock(&lock);
  return r;
}

typedef struct { double dist; int node; } HeapItem;

static void heapPush(HeapItem *h, int *n, HeapItem it) {
  int i = (*n)++;
  while (i > 0 && h[(i - 1) / 2].dist > it.dist) { h[i] = h[(i - 1) / 2]; i = (i - 1) / 2; }
  h[i] = it;
}
static HeapItem heapPop(HeapItem *h, int *n) {
  HeapItem top = h[0], last = h[--(*n)];
  int i = 0;
  for (;;) {
    int c = 2 * i + 1;
    if (c >= *n) break;
    if (c + 1 < *n && h[c + 1].dist < h[c].dist) c++;
    if (h[c].dist >= last.dist) break;
    h[i] = h[c]; i = c;
  }
  h[i] = last;
  return top;
}

/* Fills path with n cells (n may be 0), in order from order[0]; weights[i] is the step into cell i. */
static void setPath(JNIEnv *env, jobject path, const int *order, const float *weights, int n) {
  jclass cls = (*env)->GetObjectClass(env, path);
  jlongArray ids = (*env)->NewLongArray(env, n), mapIds = (*env)->NewLongArray(env, n);
  jintArray xs = (*env)->NewIntArray(env, n), ys = (*env)->NewIntArray(env, n);
  jfloatArray seg = (*env)->NewFloatArray(env, n);
  if (!ids || !mapIds || !xs || !ys || !seg) return;
  float total = 0;
  for (int i = 0; i < n; i++) {
    const Cell *c = &cells[order[i]];
    jlong id = c->id, map = c->mapId; jint x = c->x, y = c->y; jfloat w = weights[i];
    total += w;
    (*env)->SetLongArrayRegion(env, ids, i, 1, &id);
    (*env)->SetLongArrayRegion(env, mapIds, i, 1, &map);
    (*env)->SetIntArrayRegion(env, xs, i, 1, &x);
    (*env)->SetIntArrayRegion(env, ys, i, 1, &y);
    (*env)->SetFloatArrayRegion(env, seg, i, 1, &w);
  }
  (*env)->SetObjectField(env, path, (*env)->GetFieldID(env, cls, "cellIds", "[J"), ids);
  (*env)->SetObjectField(env, path, (*env)->GetFieldID(env, cls, "mapIds", "[J"), mapIds);
  (*env)->SetObjectField(env, path, (*env)->GetFieldID(env, cls, "xCoordinates", "[I"), xs);
  (*env)->SetObjectField(env, path, (*env)->GetFieldID(env, cls, "yCoordinates", "[I"), ys);
  (*env)->SetObjectField(env, path, (*env)->GetFieldID(env, cls, "segmentCost", "[F"), seg);
  (*env)->SetFloatField(env, path, (*env)->GetFieldID(env, cls, "cost", "F"), total);
}

/* Returns 0 when a path was found, 1 when none (the path's arrays are then empty). */
JNIEXPORT jint JNICALL Java_com_weltazo_wflibrary_pathfinder_RawPathCalculator_calculatePath(
    JNIEnv *env, jclass cls, jlong startId, jlongArray endIds, jlongArray closedIds,
    jintArray excludedTypes, jobject path) {
  jsize nEnd = len(env, endIds), nClosed = len(env, closedIds), nTypes = len(env, excludedTypes);
  jlong *ends = malloc(sizeof(jlong) * (nEnd + 1)), *closed = malloc(sizeof(jlong) * (nClosed + 1));
  jint *types = malloc(sizeof(jint) * (nTypes + 1));
  if (nEnd && ends) (*env)->GetLongArrayRegion(env, endIds, 0, nEnd, ends);
  if (nClosed && closed) (*env)->GetLongArrayRegion(env, closedIds, 0, nClosed, closed);
  if (nTypes && types) (*env)->GetIntArrayRegion(env, excludedTypes, 0, nTypes, types);

  pthread_rwlock_rdlock(&lock);
  int start = cellIndex(startId), found = -1, n = nCells, count = 0;
  /* state: 0 open, 1 target, 2 closed (not entered) */
  char *state = calloc(n + 1, 1), *done = calloc(n + 1, 1);
  double *dist = malloc(sizeof(double) * (n + 1));
  int *prev = malloc(sizeof(int) * (n + 1)), *order = NULL, heapSize = 0;
  float *prevWeight = malloc(sizeof(float) * (n + 1)), *weights = NULL;
  HeapItem *heap = malloc(sizeof(HeapItem) * (edgeStart ? edgeStart[n] + 2 : 2));
  if (start >= 0 && edgeStart && ends && closed && types && state && done && dist && prev && prevWeight && heap) {
    for (int i = 0; i < n; i++) {
      for (int k = 0; k < nTypes; k++) if (cells[i].portalType == types[k]) state[i] = 2;
      dist[i] = -1;
    }
    for (int k = 0; k < nClosed; k++) { int i = cellIndex(closed[k]); if (i >= 0) state[i] = 2; }
    for (int k = 0; k < nEnd; k++) { int i = cellIndex(ends[k]); if (i >= 0) state[i] = 1; }
    dist[start] = 0; prev[start] = -1; prevWeight[start] = 0;
    heapPush(heap, &heapSize, (HeapItem) { 0, start });
    while (heapSize > 0) {
      HeapItem it = heapPop(heap, &heapSize);
      int u = it.node;
      if (done[u]) continue;
      done[u] = 1;
      if (state[u] == 1) { found = u; break; }
      for (int e = edgeStart[u]; e < edgeStart[u + 1]; e++) {
        int v = edges[e].to;
        double d = dist[u] + edges[e].weight;
        if (done[v] || state[v] == 2 || (dist[v] >= 0 && dist[v] <= d)) continue;
        dist[v] = d; prev[v] = u; prevWeight[v] = edges[e].weight;
        heapPush(heap, &heapSize, (HeapItem) { d, v });
      }
    }
  }
  if (found >= 0) {
    for (int v = found; v >= 0; v = prev[v]) count++;
    order = malloc(sizeof(int) * count); weights = malloc(sizeof(float) * count);
    if (order && weights) {
      int i = count;
      for (int v = found; v >= 0; v = prev[v]) { i--; order[i] = v; weights[i] = prevWeight[v]; }
    } else count = 0;
  }
  setPath(env, path, order, weights, count);
  pthread_rwlock_unlock(&lock);
  free(ends); free(closed); free(types); free(state); free(done); free(dist); free(prev);
  free(prevWeight); free(heap); free(order); free(weights);
  return count > 0 ? 0 : 1;
}
