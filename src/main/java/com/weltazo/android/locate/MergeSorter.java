/*
 * A reusable recursive merge sort over a pair of parallel arrays. The scratch buffers are fields
 * sized once at construction, so inputs must not be longer than n, and one instance cannot serve
 * two sorts at the same time.
 */
package com.weltazo.android.locate;

// Sorts values in descending order, permuting the indices alongside them.
final class MergeSorter {
    private double[] values;
    private final int[] tmpIndices;
    private final double[] tmpValues;
    private int[] indices;

    public MergeSorter(final int n) {
        this.tmpValues = new double[n];
        this.tmpIndices = new int[n];
    }

    /**
     * Sorts both arrays in place, and indices must be at least as long as values. An empty array
     * gives high -1, so nothing is done.
     */
    public final void sort(final double[] values, final int[] indices) {
        this.values = values;
        this.indices = indices;
        this.mergeSort(0, values.length - 1);
        // Drops the references so the sorter does not keep the caller's arrays.
        this.values = null;
        this.indices = null;
    }

    private void mergeSort(int low, int high) {
        if (low < high) {
            final int middle = (low + high) / 2;
            this.mergeSort(low, middle);
            this.mergeSort(middle + 1, high);
            for (int j = low; j <= middle; ++j) {
                this.tmpIndices[j] = this.indices[j];
                this.tmpValues[j] = this.values[j];
            }
            // The second half is copied in reverse so both halves can be merged from the outer ends.
            final int start = middle + 1;
            for (int k = 0; k < high - middle; ++k) {
                this.tmpIndices[start + k] = this.indices[high - k];
                this.tmpValues[start + k] = this.values[high - k];
            }
            // The scratch range now peaks at both ends, so each step takes the larger end value
            // until the two pointers cross. Example: halves 3, 1 and 2 give scratch 3, 1, 2, and
            // the merge takes 3, then 2, then 1.
            int left = low;
            while (left <= high) {
                if (this.tmpValues[left] >= this.tmpValues[high]) {
                    this.indices[low] = this.tmpIndices[left];
                    this.values[low] = this.tmpValues[left];
                    ++left;
                } else {
                    this.indices[low] = this.tmpIndices[high];
                    this.values[low] = this.tmpValues[high];
                    --high;
                }
                ++low;
            }
        }
    }
}
