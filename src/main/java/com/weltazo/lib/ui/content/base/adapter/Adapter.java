/*
 * Contract for list adapters that hold a swappable provider and refresh themselves once that
 * provider's filter results are published.
 */
package com.weltazo.lib.ui.content.base.adapter;

import android.support.annotation.Nullable;
import android.widget.Filterable;

import com.weltazo.lib.ui.content.base.provider.Provider;

public interface Adapter<P extends Provider> extends Filterable {

    @Nullable
    P getProvider();

    void setProvider(P provider);

    void applyFilter();
}
