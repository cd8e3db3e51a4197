/*
 * Shows a flat list of content items filled by a background loader, and hands item clicks to the
 * subclass. onViewCreated takes the adapter from getAdapter and wires it to the list.
 * onActivityCreated shows a progress bar and starts a ContentListLoader with CONTENT_LOADER_ID.
 * That loader calls getProvider on a worker thread and reloads it. onLoadFinished passes the
 * provider to the adapter and reveals the list, or the empty text if there are no items.
 */
package com.weltazo.lib.ui.content.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltazo.lib.R;
import com.weltazo.lib.ui.content.base.adapter.ContentAdapter;
import com.weltazo.lib.ui.content.base.filter.ContentFilter;
import com.weltazo.lib.ui.content.base.provider.ContentProvider;
import com.weltazo.wflibrary.content.WFSubContent;

/**
 * Implements the raw LoaderCallbacks type, so loader results arrive as Object and must be cast in
 * onLoadFinished.
 */
public abstract class BaseContentFragment<Content extends WFSubContent> extends Fragment
    implements LoaderManager.LoaderCallbacks,
    AdapterView.OnItemClickListener,
    ContentListLoader.ContentManager<ContentProvider<Content>>,
    ContentFilter.OnFilterListener
{
  /**
   * Has the same value as LOADER_ID in BaseCategorizedContentFragment.
   */
  protected static final int CONTENT_LOADER_ID = 2000;

  @Nullable
  private ListView listView;
  @Nullable
  private TextView emptyView;
  @Nullable
  private ProgressBar progressLoading;

  private ContentAdapter<Content, ?> adapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.wf_content_list, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // The adapter and filter listener are set up even when no ListView is found, so filter() and
    // setProvider still work.
    adapter = getAdapter();
    adapter.getFilter().setOnFilterListener(this);
    emptyView = (TextView) view.findViewById(android.R.id.empty);
    progressLoading = (ProgressBar) view.findViewById(android.R.id.progress);
    View v = view.findViewById(android.R.id.list);
    // The list is wired only if the view with android.R.id.list really is a ListView; otherwise
    // listView stays null and the visibility changes skip it.
    if (v instanceof ListView)
    {
      listView = (ListView) v;
      listView.setOnItemClickListener(this);
      listView.setEmptyView(emptyView);
      listView.setAdapter(adapter);
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    setEmptyText(R.string.no_content);
    setListShown(false);
    getLoaderManager().initLoader(CONTENT_LOADER_ID, null, this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    onContentClick(adapter.getItem(position));
  }

  @NonNull
  public abstract ContentAdapter<Content, ?> getAdapter();

  /**
   * Re-runs the filter with the constraint it currently holds, which refreshes the results without
   * the caller supplying it again.
   */
  public void filter()
  {
    ContentFilter filter = adapter.getFilter();
    filter.filter(filter.getConstraint());
  }

  public void filter(CharSequence constraint)
  {
    adapter.getFilter().filter(constraint);
  }

  /**
   * Intentionally empty; subclasses may override it to react once filtering has finished.
   */
  @Override
  public void onFilterDone(CharSequence constraint)
  {
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args)
  {
    // Returns null for any id other than CONTENT_LOADER_ID.
    return id == CONTENT_LOADER_ID
                        ? new ContentListLoader<>(getActivity(), this)
                        : null;
  }

  @Override
  public void onLoadFinished(Loader loader, Object data)
  {
    if (loader.getId() == CONTENT_LOADER_ID)
    {
      // Unchecked cast, which relies on the loader created for this id producing a
      // ContentProvider.
      setProvider((ContentProvider<Content>)data);
    }
  }

  @Override
  public void onLoaderReset(Loader loader)
  {
    // Clears the adapter whichever loader was reset.
    setProvider(null);
  }

  private void setProvider(ContentProvider<Content> provider)
  {
    adapter.setProvider(provider);
    adapter.notifyDataSetChanged();

    if (isAdded())
    {
      setListShown(true);
    }
  }

  /**
   * Control whether the list is being displayed.  You can make it not
   * displayed if you are waiting for the initial data to show in it.  During
   * this time an indeterminant progress indicator will be shown instead.
   *
   */
  public void setListShown(boolean shown)
  {
    if (shown)
    {
      // Checks the adapter directly, so the result does not depend on whether a ListView was
      // found.
      boolean empty = adapter.isEmpty();
      if (emptyView != null)
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
      if (listView != null)
        listView.setVisibility(View.VISIBLE);
      if (progressLoading != null)
        progressLoading.setVisibility(View.GONE);
    }
    else
    {
      if (emptyView != null)
        emptyView.setVisibility(View.GONE);
      if (listView != null)
        listView.setVisibility(View.GONE);
      if (progressLoading != null)
        progressLoading.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Provide default implementation to set the empty text to this.
   */
  @SuppressWarnings("SameParameterValue")
  public void setEmptyText(int emptyResId)
  {
    if (emptyView != null)
      emptyView.setText(emptyResId);
  }

  @NonNull
  @Override
  public abstract ContentProvider<Content> getProvider();

  public abstract void onContentClick(Content item);
}
