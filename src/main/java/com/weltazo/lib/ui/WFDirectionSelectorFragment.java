/*
 * Hides the host's action bar while it exists, loads a DestinationsProvider through the fragment's
 * LoaderManager, and fills two endpoint text fields with adapters over that content. Control runs
 * from onActivityCreated, which starts the loader, to onLoadFinished, which calls setEndpoints to
 * build and wire both adapters. A row picked in either field is shown as text and stored as that
 * view's tag, and the picked item becomes disabled in the other field's adapter. Once both tags
 * are set, the parent fragment, or else the activity, is told the start and end through
 * OnDestinationSelectedListener.
 */
package com.weltazo.lib.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.weltazo.lib.AppResources;
import com.weltazo.lib.ui.content.base.ContentListLoader;
import com.weltazo.lib.ui.content.base.adapter.BaseViewHolder;
import com.weltazo.lib.ui.content.base.adapter.ContentAdapter;
import com.weltazo.lib.ui.content.base.provider.DestinationsProvider;
import com.weltazo.wflibrary.content.FacilityEntity;
import com.weltazo.wflibrary.content.TagEntity;
import com.weltazo.wflibrary.content.WFMapContent;
import com.weltazo.wflibrary.content.WFSavedLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes itself to the loader as its ContentManager, so getProvider supplies the
 * DestinationsProvider object for each load.
 */
public class WFDirectionSelectorFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<DestinationsProvider>,
        ContentListLoader.ContentManager<DestinationsProvider> {
    /**
     * onCreateLoader and onLoadFinished act only on this id; any other id gets a null loader and
     * its results are ignored.
     */
    private static final int DESTINATIONS_LOADER_ID = 2001;
    /**
     * The tags of these two views hold the chosen WFMapContent, and getFromEndpoint, checkRoute
     * and notifyListener all read the selection from those tags.
     */
    private WFDestinationTextView fromEndpoint;
    private WFDestinationTextView toEndpoint;
    /**
     * Created on the first setEndpoints call and reused on later loads, so their disabled items
     * carry over between loads.
     */
    private EndpointsAdapter fromAdapter;
    private EndpointsAdapter toAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(AppResources.LayoutIds.wf_destination_selector, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The layout must have WFDestinationTextView views at these ids; anything else fails this
        // cast.
        fromEndpoint = (WFDestinationTextView) v.findViewById(AppResources.ResourceIds.wf_destination_from);
        toEndpoint = (WFDestinationTextView) v.findViewById(AppResources.ResourceIds.wf_destination_to);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final LoaderManager loaderManager = getLoaderManager();
        // forceLoad asks for a fresh load each time the activity is created, even when initLoader
        // hands back a loader that already exists.
        loaderManager.initLoader(DESTINATIONS_LOADER_ID, null, this)
                .forceLoad();
    }

    /**
     * Called from onLoadFinished. The provider's content must hold at least one item, because
     * get(0) below throws on an empty list.
     */
    public void setEndpoints(DestinationsProvider destinationsProvider) {
        final Context context = getActivity();
        if (fromAdapter == null) {
            fromAdapter = new EndpointsAdapter(context);
        }
        // The first content item is kept disabled in the to-adapter, so it can be picked as a
        // start but not as a destination.
        final WFMapContent wfMapContent = destinationsProvider.getContent().get(0);
        // The from field gets its provider, adapter and click listener only on API 11 and above;
        // below that only its tags are set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fromAdapter.setProvider(destinationsProvider);
            fromEndpoint.setAdapter(fromAdapter);
            fromEndpoint.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final WFMapContent item = fromAdapter.getItem(position);
                    fromEndpoint.setText(EndpointsAdapter.getEndpointName(context, item));
                    fromEndpoint.setTag(item);

                    // Clearing first stops earlier starts from piling up: pick A, then B, as start
                    // and the to list ends with B and the first content item disabled, while A is
                    // enabled again.
                    toAdapter.clearDisabledItems();
                    toAdapter.addDisabledItem(item);
                    toAdapter.addDisabledItem(wfMapContent);
                    // The listener hears about a route only once both fields hold a tag.
                    if (checkRoute()) notifyListener();
                }
            });
        }
        fromAdapter.setTags(destinationsProvider.getTags());

        if (toAdapter == null) {
            toAdapter = new EndpointsAdapter(context);
        }
        // The provider is set on every load, so the to list always shows the latest content.
        toAdapter.setProvider(destinationsProvider);
        toAdapter.addDisabledItem(wfMapContent);
        toEndpoint.setAdapter(toAdapter);
        toEndpoint.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final WFMapContent item = toAdapter.getItem(position);
                toEndpoint.setText(EndpointsAdapter.getEndpointName(context, item));
                toEndpoint.setTag(item);

                // Only the chosen destination is disabled for the start side; the first content
                // item stays selectable there.
                fromAdapter.clearDisabledItems();
                fromAdapter.addDisabledItem(item);

                // Runs the subclass hook for destination picks only, before the route check and
                // listener call.
                WFDirectionSelectorFragment.this.onItemClick(item);
                if (checkRoute()) notifyListener();
            }
        });
        toAdapter.setTags(destinationsProvider.getTags());
    }

    /**
     * Empty hook that subclasses can override to react to a destination pick.
     */
    protected void onItemClick(WFMapContent item) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hidden in onCreate and shown again in onDestroy, so the action bar is hidden for the
        // whole life of the fragment.
        setActionBarShown(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setActionBarShown(true);
    }

    @NonNull
    @Override
    public DestinationsProvider getProvider() {
        // Returns a new, empty provider on every call.
        final DestinationsProvider destinationsProvider = new DestinationsProvider();
        return destinationsProvider;
    }

    @Override
    public Loader<DestinationsProvider> onCreateLoader(int id, Bundle args) {
        Loader<DestinationsProvider> loader = null;
        switch (id) {
            case DESTINATIONS_LOADER_ID:
                loader = new ContentListLoader<>(getActivity(), this);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<DestinationsProvider> loader, DestinationsProvider destinationsProvider) {
        switch (loader.getId()) {
            case DESTINATIONS_LOADER_ID:
                setEndpoints(destinationsProvider);
                break;
        }
    }

    /**
     * Nothing is released here; the adapters keep the last provider they were given.
     */
    @Override
    public void onLoaderReset(Loader<DestinationsProvider> loader) {
    }

    /**
     * Null until the user picks a start or setFromEndpoint is called.
     */
    @Nullable
    public WFMapContent getFromEndpoint() {
        return (WFMapContent) fromEndpoint.getTag();
    }

    @Nullable
    public WFMapContent getToEndpoint() {
        return (WFMapContent) toEndpoint.getTag();
    }

    /**
     * Unlike a click, these setters neither change either adapter's disabled items nor call
     * notifyListener.
     */
    public void setFromEndpoint(WFMapContent wfMapContent) {
        fromEndpoint.setText(EndpointsAdapter.getEndpointName(getActivity(), wfMapContent));
        fromEndpoint.setTag(wfMapContent);
    }

    public void setToEndpoint(WFMapContent wfMapContent) {
        toEndpoint.setText(EndpointsAdapter.getEndpointName(getActivity(), wfMapContent));
        toEndpoint.setTag(wfMapContent);
    }

    private void setActionBarShown(boolean shown) {
        // The host must be an AppCompatActivity or this cast fails; a missing support action bar
        // is simply skipped.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            if (shown) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Only checks that both ends are set; the same item on both sides would still pass. Subclasses
     * can override this to add rules.
     */
    protected boolean checkRoute() {
        final WFMapContent start = (WFMapContent) fromEndpoint.getTag();
        final WFMapContent end = (WFMapContent) toEndpoint.getTag();

        boolean routeOK = false;
        if (start != null && end != null) {
            routeOK = true;
        }
        return routeOK;
    }

    /**
     * A parent fragment that implements the interface wins over the activity; if neither
     * implements it, the selection goes nowhere.
     */
    protected void notifyListener() {
        final FragmentActivity activity = getActivity();
        OnDestinationSelectedListener listener = null;
        final Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof OnDestinationSelectedListener) {
            listener = (OnDestinationSelectedListener) parentFragment;
        } else if (activity instanceof OnDestinationSelectedListener) {
            listener = (OnDestinationSelectedListener) activity;
        }

        if (listener != null) {
            // Inside this class this is reached only after checkRoute returned true, which matches
            // the @NonNull parameters.
            listener.onDestinationSelected((WFMapContent) fromEndpoint.getTag(), (WFMapContent) toEndpoint.getTag());
        }
    }

    /**
     * Adds the section header that updateContentView shows above the first saved-location row.
     */
    private static class SavedLocationViewHolder extends BaseViewHolder {
        private View header;
        private TextView date;

        private SavedLocationViewHolder(View v) {
            super(v);
            header = v.findViewById(AppResources.ResourceIds.wf_li_endpoint_header);
            date = (TextView) v.findViewById(AppResources.ResourceIds.wf_li_endpoint_date);
        }
    }

    /**
     * Picks one of three row types from the item's class and renders rows found in disabledItems
     * dimmed and as not enabled.
     */
    private static class EndpointsAdapter extends ContentAdapter<WFMapContent, BaseViewHolder> {
        private static final int TYPES_COUNT = 3;
        private static final int TYPE_CURRENT_LOCATION = 0;
        private static final int TYPE_FACILITY = 1;
        private static final int TYPE_SAVED_LOCATION = 2;
        private final Context context;
        private final List<WFMapContent> disabledItems;
        /**
         * Tag entities keyed by id, used to find facility icons; empty until setTags, which
         * replaces the map rather than merging it.
         */
        private Map<Long, TagEntity> tags = new HashMap<>();

        private EndpointsAdapter(Context context) {
            super(context);
            this.context = context;
            this.disabledItems = new ArrayList<>();
        }

        @Override
        public int getViewTypeCount() {
            return TYPES_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // Any item that is neither a CurrentLocation nor a WFSavedLocation counts as a
            // facility and is later cast to FacilityEntity.
            int type = TYPE_FACILITY;
            final WFMapContent content = getItem(position);
            if (content instanceof DestinationsProvider.CurrentLocation) {
                type = TYPE_CURRENT_LOCATION;
            } else if (content instanceof WFSavedLocation) {
                type = TYPE_SAVED_LOCATION;
            }
            return type;
        }

        private void setTags(Map<Long, TagEntity> tags) {
            this.tags = tags;
        }

        @Override
        public void updateContentView(WFMapContent content, int position, @NonNull BaseViewHolder viewHolder) {
            final int type = getItemViewType(position);
            viewHolder.text.setText(getEndpointName(context, content));
            if (isEnabled(position)) {
                viewHolder.text.setEnabled(true);
                // setImageAlpha needs API 16, so on older devices only the text is dimmed. A
                // disabled row's icon uses alpha 128, about half of full 255.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    viewHolder.icon.setImageAlpha(255);
                }
            } else {
                viewHolder.text.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    viewHolder.icon.setImageAlpha(128);
                }
            }

            switch (type) {
                case TYPE_SAVED_LOCATION:
                    final SavedLocationViewHolder savedLocationViewHolder = (SavedLocationViewHolder) viewHolder;
                    // The position check also keeps getItemViewType from being asked for position
                    // -1.
                    if (position <= 0 || getItemViewType(position - 1) == TYPE_SAVED_LOCATION) {
                        // First item, or the item above us is a saved location as well. Hide the header
                        savedLocationViewHolder.header.setVisibility(View.GONE);
                    } else {
                        // The previous item is not a saved location. Show the header as this is the
                        // first saved location
                        savedLocationViewHolder.header.setVisibility(View.VISIBLE);
                    }
                    break;
                case TYPE_CURRENT_LOCATION:
                    break;
                default: // TYPE_FACILITY
                    final FacilityEntity facilityEntity = (FacilityEntity) content;
                    // The view holder may be reused from another row, so any pending Picasso load
                    // into this icon is cancelled and the old bitmap cleared, so a stale image
                    // cannot land here.
                    Picasso.with(context).cancelRequest(viewHolder.icon);
                    viewHolder.icon.setImageBitmap(null);
                    // A facility with no tags keeps a blank icon.
                    if (facilityEntity.getTags().size() == 0) {
                        break;
                    }
                    // Only the facility's first tag id is looked up; if that id is not in the map,
                    // the icon stays blank.
                    final TagEntity tagEntity = tags.get(facilityEntity.getTags().get(0));
                    if (tagEntity != null) {
                        final String iconUrl = tagEntity.getIconUrl();
                        if (!TextUtils.isEmpty(iconUrl)) {
                            Picasso.with(context)
                                    .load(iconUrl)
                                    .into(viewHolder.icon, null);
                        }
                    }
                    break;
            }
        }

        @Override
        public int getContentLayoutId(int position) {
            final int type = getItemViewType(position);
            // Facility layout is the default; the switch only replaces it for the other two types.
            int layoutId = AppResources.LayoutIds.wf_li_endpoint_facility;
            switch (type) {
                case TYPE_CURRENT_LOCATION:
                    layoutId = AppResources.LayoutIds.wf_li_endpoint_current_position;
                    break;
                case TYPE_SAVED_LOCATION:
                    layoutId = AppResources.LayoutIds.wf_li_endpoint_saved_location;
                    break;
            }
            return layoutId;
        }

        @Override
        public BaseViewHolder createViewHolder(View v, int position) {
            // getItemViewType only returns the three types handled here.
            BaseViewHolder viewHolder = null;
            final int type = getItemViewType(position);
            switch (type) {
                case TYPE_CURRENT_LOCATION:
                case TYPE_FACILITY:
                    viewHolder = new BaseViewHolder(v);
                    break;
                case TYPE_SAVED_LOCATION:
                    viewHolder = new SavedLocationViewHolder(v);
                    break;
            }

            return viewHolder;
        }

        /**
         * Duplicates are allowed; isEnabled only tests whether the list contains the item.
         */
        public void addDisabledItem(WFMapContent wfMapContent) {
            disabledItems.add(wfMapContent);
        }

        public void clearDisabledItems() {
            disabledItems.clear();
        }

        /**
         * Returns false as soon as the list holds anything, even an item not in the current
         * content, so each row is then checked with isEnabled.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return disabledItems.isEmpty();
        }

        @Override
        public boolean isEnabled(int position) {
            // contains compares with WFMapContent.equals, so equal items count as disabled even
            // when they are different instances.
            return !disabledItems.contains(getItem(position));
        }

        /**
         * Null in gives null out; a CurrentLocation gets the localized string resource, and every
         * other item gives its title.
         */
        public static String getEndpointName(Context context, WFMapContent wfMapContent) {
            String name;
            if (wfMapContent == null) {
                name = null;
            } else if (wfMapContent instanceof DestinationsProvider.CurrentLocation) {
                name = context.getString(AppResources.ResourceStrings.wf_destination_current_location);
            } else {
                name = wfMapContent.getTitle();
            }
            return name;
        }
    }

    /**
     * Implemented by the parent fragment or host activity to receive the start and end once both
     * are chosen.
     */
    public interface OnDestinationSelectedListener {
        void onDestinationSelected(@NonNull WFMapContent from, @NonNull WFMapContent to);
    }
}
