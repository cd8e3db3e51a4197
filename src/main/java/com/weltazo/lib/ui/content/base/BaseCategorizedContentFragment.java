/*
 * Shows categorized content in an expandable list, one group per category with its items as
 * children, filled by a background loader. onViewCreated wires the list, empty view and the
 * subclass's adapter, then onActivityCreated shows a progress bar and starts a ContentListLoader.
 * That loader asks this fragment for its provider through getProvider, reloads it off the main
 * thread and returns it to onLoadFinished. onLoadFinished hands the provider to the adapter and
 * reveals the list. Group clicks and filter results decide which groups are expanded.
 */
package com.weltazo.lib.ui.content.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltazo.lib.R;
import com.weltazo.lib.ui.content.base.adapter.CategorizedContentAdapter;
import com.weltazo.lib.ui.content.base.filter.ContentFilter;
import com.weltazo.lib.ui.content.base.provider.CategorizedContentProvider;
import com.weltazo.wflibrary.content.WFCategory;
import com.weltazo.wflibrary.content.WFSubContent;

public abstract class BaseCategorizedContentFragment<Category extends WFCategory, Content extends WFSubContent>
    extends Fragment
        implements LoaderManager.LoaderCallbacks<CategorizedContentProvider<Category, Content>>,
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener,
        ContentListLoader.ContentManager<CategorizedContentProvider<Category, Content>>,
        ContentFilter.OnFilterListener
{
  /**
   * Id passed to initLoader; it is static and not final, so it is shared by every instance and can
   * be reassigned.
   */
  protected static int LOADER_ID = 2000;

  @Nullable
  private ExpandableListView listView;
  @Nullable
  private TextView emptyView;
  @Nullable
  private ProgressBar progressLoading;

  /**
   * Assigned in onViewCreated from getAdapter(); click, filter and loader callbacks dereference it
   * without a null check, so they rely on the view having been created.
   */
  private CategorizedContentAdapter<Category, Content, ?, ?> adapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.wf_categorized_content_list, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Used at once without a null check, so the inflated layout must contain an ExpandableListView
    // with android.R.id.list.
    listView = (ExpandableListView)view.findViewById(android.R.id.list);
    listView.setOnChildClickListener(this);
    listView.setOnGroupClickListener(this);
    emptyView = (TextView) view.findViewById(android.R.id.empty);
    // Lets the list itself swap in emptyView whenever the adapter reports no items.
    listView.setEmptyView(emptyView);
    adapter = getAdapter();
    // Registers this fragment so that filter results come back through onFilterDone.
    adapter.getFilter().setOnFilterListener(this);
    listView.setAdapter(adapter);
    progressLoading = (ProgressBar) view.findViewById(android.R.id.progress);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    setEmptyText(R.string.no_content);
    // Hides the list and shows the progress bar until onLoadFinished calls setProvider.
    setListShown(false);
    getLoaderManager().initLoader(LOADER_ID, null, this);
  }

  @Override
  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                              int childPosition, long id)
  {
    onContentClick(adapter.getChild(groupPosition, childPosition));
    // Returning true marks the click as handled.
    return true;
  }

  @Override
  public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
  {
    boolean consumed = false;
    if (listView != null)
    {
      consumed = true;
      // True when the clicked group is currently collapsed, so it means "should expand".
      boolean isExpanded = !listView.isGroupExpanded(groupPosition);

      int count = adapter.getGroupCount();
      // Collapses every group first, so a click leaves at most the clicked group open. For
      // example, with group 2 open, clicking 2 closes everything, while clicking 1 closes 2 and
      // opens 1.
      for (int i = 0; i < count; ++i)
      {
        listView.collapseGroup(i);
      }

      if (isExpanded)
      {
        listView.expandGroup(groupPosition);
        // Scrolls the list so the newly expanded group's header is in view.
        listView.setSelectedGroup(groupPosition);
      }
    }
    // False only when there is no list, which leaves the click to default handling.
    return consumed;
  }

  @NonNull
  public abstract CategorizedContentAdapter<Category, Content, ?, ?> getAdapter();

  public void filter(CharSequence constraint)
  {
    // The result arrives in onFilterDone, which was registered in onViewCreated.
    adapter.getFilter().filter(constraint);
  }

  @Override
  public void onFilterDone(CharSequence constraint)
  {
    if (listView != null)
    {
      // A non-empty constraint expands every group so all matches are visible. When the constraint
      // is cleared, a single group is expanded and two or more are all collapsed.
      if (!TextUtils.isEmpty(constraint))
      {
        int count = adapter.getGroupCount();
        for (int i = 0; i < count; ++i)
        {
          listView.expandGroup(i);
        }
      }
      else
      {
        int count = adapter.getGroupCount();

        if (count == 1)
        {
          listView.expandGroup(0);
        }
        else
        {
          for (int i = 0; i < count; ++i)
          {
            listView.collapseGroup(i);
          }
        }
      }
    }
  }

  @Override
  public Loader<CategorizedContentProvider<Category, Content>> onCreateLoader(int id, Bundle args)
  {
    // The loader calls getProvider() and reload() on a worker thread.
    return new ContentListLoader<>(getActivity(), this);
  }

  @Override
  public void onLoadFinished(Loader<CategorizedContentProvider<Category, Content>> loader,
                             CategorizedContentProvider<Category, Content> data)
  {
    setProvider(data);

    // The list should now be shown.
    if (adapter.getGroupCount() == 1 && listView != null)
    {
      listView.expandGroup(0);
    }
  }

  @Override
  public void onLoaderReset(Loader<CategorizedContentProvider<Category, Content>> loader)
  {
    // A null provider clears the adapter's data when the loader is reset.
    setProvider(null);
  }

  private void setProvider(CategorizedContentProvider<Category, Content> provider)
  {
    adapter.setProvider(provider);
    adapter.notifyDataSetChanged();

    // Views are only toggled while the fragment is attached to its activity.
    if (isAdded())
    {
      setListShown(true);
    }
  }

  /**
   * Get the ListView associated with this Fragment.
   *
   */
  @Nullable
  public ExpandableListView getListView()
  {
    return listView;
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
      // A missing list or adapter counts as empty, so the empty text is shown.
      boolean empty = listView == null || listView.getAdapter() == null || listView.getAdapter().isEmpty();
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
  public void setEmptyText(int emptyResId)
  {
    // Has no effect before onViewCreated, because emptyView is still null then.
    if (emptyView != null)
      emptyView.setText(emptyResId);
  }

  /**
   * Called by ContentListLoader on a worker thread, which calls reload() on the result, so it must
   * never return null.
   */
  @Override
  @NonNull
  public abstract CategorizedContentProvider<Category, Content> getProvider();

  public abstract void onContentClick(Content item);
}
