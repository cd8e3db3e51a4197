/*
 * Holds a quadtree root covering the given bounds, where each node stores up to ten items before
 * splitting.
 */
package com.weltazo.wflibrary.map;

class QuadTreeIndex<T extends PointProvider> {
    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = QuadTreeIndex.class.getSimpleName();

    final QuadTreeNode<T> root;

    public QuadTreeIndex(Bounds bounds) {
        this.root = new QuadTreeNode<T>(bounds, 10);
    }
}
