/*
 * Lifecycle of a data source: prepare or reload its data, filter it, then apply the result.
 */
package com.weltazo.lib.ui.content.base.provider;

public interface Provider {

    void prepare();

    void reload();

    void applyFilter();

    void filter(CharSequence constraint);
}
