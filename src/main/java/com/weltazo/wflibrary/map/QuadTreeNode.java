/*
 * Stores PointProvider items in a point quadtree. A node keeps items until it holds capacity of
 * them, then creates four quarter-size children and passes later items down, keeping any that no
 * child strictly contains. queryRange walks every node whose area touches the query and collects
 * the items strictly inside it. All access to a node's item list is synchronized on that list.
 */
package com.weltazo.wflibrary.map;

import com.weltazo.wflibrary.content.EyeshotItem;

import java.util.ArrayList;
import java.util.List;

final class QuadTreeNode<T extends PointProvider> {

    private final Bounds bounds;
    private final ArrayList<T> items;
    private final int capacity;

    private QuadTreeNode<T> northWest;
    private QuadTreeNode<T> northEast;
    private QuadTreeNode<T> southWest;
    private QuadTreeNode<T> southEast;

    public QuadTreeNode(Bounds bounds, int capacity) {
        this.bounds = bounds;
        this.items = new ArrayList<T>(capacity);
        this.capacity = capacity;
    }

    /**
     * Returns false only when the item is not strictly inside this node. Every other item is
     * stored here or in a descendant, so a node can hold more than capacity items.
     */
    public final boolean insert(T item) {
        //Ignore items outside the boundaries
        if (!this.bounds.contains(item)) return false;

        // If we can still fit items in our list, add to current node
        if (this.size() < this.capacity) {
            synchronized (this.items) {
                this.items.add(item);
            }

            return true;
        }

        //Create node if non-existent
        if (this.northWest == null) {
            final Bounds parent = this.bounds;
            // Integer midpoint, truncated: bounds 0..101 give 50, and the children share the lines
            // x = 50 and y = 50 as edges.
            final int centerX = (parent.maxX + parent.minX) / 2;
            final int centerY = (parent.maxY + parent.minY) / 2;

            // Smaller y counts as north, so the north children span minY to centerY.
            Bounds bounds1 = new Bounds(parent.minX, parent.minY, centerX, centerY);
            this.northWest = new QuadTreeNode<T>(bounds1, this.capacity);
            bounds1 = new Bounds(centerX, parent.minY, parent.maxX, centerY);
            this.northEast = new QuadTreeNode<T>(bounds1, this.capacity);
            bounds1 = new Bounds(parent.minX, centerY, centerX, parent.maxY);
            this.southWest = new QuadTreeNode<T>(bounds1, this.capacity);
            bounds1 = new Bounds(centerX, centerY, parent.maxX, parent.maxY);
            this.southEast = new QuadTreeNode<T>(bounds1, this.capacity);
        }

        //Traverse nodes
        if (this.northWest.insert(item)
                || this.northEast.insert(item)
                || this.southWest.insert(item)
                || this.southEast.insert(item)) {
            // At most one child can accept, because strict containment keeps their interiors
            // apart; || stops at the first that does.
            return true;
        }

        // Item lies on a centre line; keep it in this node
        synchronized (this.items) {
            this.items.add(item);
        }

        return true;
    }

    /**
     * The overlap test is inclusive, so a node that touches the query only along an edge is still
     * visited, but items count only when strictly inside queryArea. Each match is cast to
     * EyeshotItem, so a non-null result requires the tree to hold such items.
     */
    public final void queryRange(Bounds queryArea, List<EyeshotItem> result) {
        QuadTreeNode<T> currentNode = this;

        while(true) {
            boolean contains = true;
            if (null != currentNode.bounds) {
                final Bounds nodeArea = currentNode.bounds;
                contains = nodeArea.minX <= queryArea.maxX
                    && nodeArea.maxX >= queryArea.minX
                    && nodeArea.minY <= queryArea.maxY
                    && nodeArea.maxY >= queryArea.minY;
            }

            if (contains) {
                // A null result skips collecting but still walks the tree.
                if (null != result) {
                    synchronized (currentNode.items) {
                        for(final T i: currentNode.items) {
                            if(queryArea.contains(i)) {
                                result.add((EyeshotItem) i);
                            }
                        }
                    }
                }

                if (null != currentNode.northWest) {
                    currentNode.northWest.queryRange(queryArea, result);
                    currentNode.northEast.queryRange(queryArea, result);
                    currentNode.southWest.queryRange(queryArea, result);
                    // The fourth child is handled by looping on it instead of by another recursive
                    // call.
                    currentNode = currentNode.southEast;
                    continue;
                }
            }

            return;
        }
    }

    private int size() {
        synchronized (this.items) {
            return this.items.size();
        }
    }
}
