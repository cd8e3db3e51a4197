/*
 * Groups map items into one cluster item. Its bounds are the union of its members' bounds, and its
 * point is the center of that union. Each added item's facilities, coupons and media are merged
 * in. Equality depends on the union bounds alone.
 */
package com.weltazo.wflibrary.map;

import android.graphics.Point;
import android.graphics.Rect;

import com.weltazo.wflibrary.content.EyeshotItem;

import java.util.ArrayList;
import java.util.List;

public class EyeshotCluster extends EyeshotItem {

  private static final String TAG2;

  static {
    TAG2 = EyeshotCluster.class.getSimpleName();
  }

  final List<EyeshotItem> items = new ArrayList<>();
  final Rect bounds2 = new Rect();
  private final Point center = new Point();
  boolean highlighted = false;
  private long timestamp;

  public EyeshotCluster(EyeshotItem item, boolean highlighted) {
    super(item.getMatrix());
    this.addItem(item, highlighted);
  }

  public final void addItem(EyeshotItem item, boolean highlighted) {
    // Once any added item is highlighted, the cluster stays highlighted.
    this.highlighted |= highlighted;

    this.items.add(item);
    Rect itemBounds = item.getBounds();
    // bounds2 starts empty, so the first union sets it to that item's bounds.
    this.bounds2.union(itemBounds);
    this.center.set(this.bounds2.centerX(), this.bounds2.centerY());
    // getMapId therefore reports the map id of the most recently added item.
    this.timestamp = item.getMapId();
    this.facilities.addAll(item.facilities);
    this.coupons.addAll(item.coupons);
    this.mediaList.addAll(item.mediaList);
  }

  @Override
  public final Point getPoint() {
    return this.center;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof EyeshotCluster)) return false;

    EyeshotCluster that = (EyeshotCluster) o;

    // Only bounds2 is compared. hashCode also mixes in center, but center is always derived from
    // bounds2, so equal clusters hash equally.
    return this.bounds2.equals(that.bounds2);

  }

  @Override
  public int hashCode() {
    int result = center != null ? center.hashCode() : 0;
    result = 31 * result + this.bounds2.hashCode();
    return result;
  }

  @Override
  public final long getMapId() {
    return this.timestamp;
  }
}
