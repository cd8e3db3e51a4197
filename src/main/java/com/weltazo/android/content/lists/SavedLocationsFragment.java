/*
 * Lists the active venue's saved locations as one group with a blank header, and lets the user
 * open, rename or delete them. The provider's prepare fills a single NoCategory.NULL group from
 * WFContentProvider. Clicking an item opens MapActivity with that location as the destination. A
 * long press on an item opens a context menu. Delete removes the location and restarts the loader.
 * Rename shows a SaveLocationDialogFragment, and onRenameSaveLocation then either restarts the
 * loader or reports the name clash and reopens the dialog.
 */
package com.weltazo.android.content.lists;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.SparseArrayCompat;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.Toast;

import com.weltazo.android.MapActivity;
import com.weltazo.android.R;
import com.weltazo.android.locate.LocationEntity;
import com.weltazo.android.navigation.MapArguments;
import com.weltazo.lib.ui.content.base.BaseCategorizedContentFragment;
import com.weltazo.lib.ui.content.base.NoCategory;
import com.weltazo.lib.ui.content.base.adapter.BaseViewHolder;
import com.weltazo.lib.ui.content.base.adapter.CategorizedContentAdapter;
import com.weltazo.lib.ui.content.base.provider.BaseCategorizedContentProvider;
import com.weltazo.lib.ui.content.base.provider.CategorizedContentProvider;
import com.weltazo.lib.ui.dialog.SaveLocationDialogFragment;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.content.WFCategory;
import com.weltazo.wflibrary.content.WFContentProvider;
import com.weltazo.wflibrary.content.WFSavedLocation;
import com.weltazo.wflibrary.content.WFSubContent;
import com.weltazo.wflibrary.database.Database;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is capable of displaying the list of all saved locations belonging
 * to the active venue. The locations are not associated with any category, therefore
 * the fragment set them under the default no category 
 * ({@link com.weltazo.lib.ui.content.base.NoCategory}).
 * 
 * @see com.weltazo.wflibrary.content.WFSavedLocation
 */
public class SavedLocationsFragment
	extends BaseCategorizedContentFragment
	implements SaveLocationDialogFragment.OnSaveLocationDialogListener
{
	/** the simple class name of this fragment */
	public static final String TAG = SavedLocationsFragment.class.getSimpleName();

	/** the saved location content provider */
	private SavedLocationProvider provider = new SavedLocationProvider();

	/** The saved location content provider */
	private final class SavedLocationProvider
		extends BaseCategorizedContentProvider<NoCategory, WFSavedLocation>
	{
		/** @see com.weltazo.lib.ui.content.base.provider.BaseCategorizedContentProvider#prepare() */
		@Override
		public final void prepare()
		{
			// New collections are made on each run, so a location deleted or renamed since the
			// last prepare does not linger.
			categories = new ArrayList<>();
			content = new SparseArrayCompat<>();

			List<WFSavedLocation> savedLocations = WFContentProvider
				.getAllSavedLocationsForVenue(Weltazo.getActiveState().getVenueId());

			// An empty result adds no group, leaving the adapter with nothing to show.
			if (!savedLocations.isEmpty())
			{
				// The list is stored as returned, under the int form of NoCategory.NULL's id, as
				// the only group's children.
				content.put((int) NoCategory.NULL.getId(), savedLocations);
				categories.add(NoCategory.NULL);
			}
		}
	}

	@Override
	public void onContentClick(WFSubContent content)
	{
		// The cast relies on prepare filling the only group with WFSavedLocation items.
		WFSavedLocation savedLocation = (WFSavedLocation) content;

		// launch the MapActivity with the saved location as destination
		Intent launcher = new Intent(getActivity(), MapActivity.class);

		// Collects the destination and, when known, the starting map, then passes both to
		// MapActivity as intent extras through toBundle.
		MapArguments mapArgs = new MapArguments();

		// the user's last known location
		LocationEntity userWFLocation = ServiceProvider.getLocationProvider().getLastResult();

		// LocationEntity.NULL is a sentinel compared by identity. Without a usable last result,
		// mapArgs.mapEntity is left unset.
		if (userWFLocation != null && userWFLocation != LocationEntity.NULL)
		{
			// start on the map of the user's last known location
			mapArgs.mapEntity = Database.getMap(userWFLocation.mapId);
		}

		mapArgs.destination = savedLocation;
		launcher.putExtras(mapArgs.toBundle());
		// CLEAR_TOP means that if a MapActivity is already in the task, the activities above it
		// are closed instead of another copy being stacked on top.
		launcher.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getActivity().startActivity(launcher);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// text shown when there are no saved locations
		setEmptyText(R.string.no_saved_location);
	}

	@NonNull
	@Override
	public CategorizedContentAdapter<NoCategory, WFSavedLocation, ?, ?> getAdapter()
	{
		return new BaseContentAdapter(getActivity())
		{
			// This replaces the base adapter's binding, which would set the category title, so the
			// NoCategory header stays blank.
			@Override
			public final void updateCategoryView(WFCategory category, BaseViewHolder holder)
			{
				// leave the category view empty
			}

			@Override
			public final void updateContentView(WFSubContent content, BaseViewHolder holder)
			{
				WFSavedLocation savedLocation = (WFSavedLocation) content;

				holder.text.setText(savedLocation.getTitle());
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Returns the base fragment's view unchanged.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// After this, long presses on the list's rows call onCreateContextMenu below.
		registerForContextMenu(getListView());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Group rows and child rows both get this menu, so onContextItemSelected filters out the
		// group rows.
		getActivity().getMenuInflater().inflate(R.menu.saved_locations_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean success;

		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
		// Only child rows, which are the saved locations, are handled here. A long press on the
		// group header is passed to the base class.
		if (ExpandableListView.getPackedPositionType(info.packedPosition)
			!= ExpandableListView.PACKED_POSITION_TYPE_CHILD)
			return super.onContextItemSelected(item);
		// Example: the third location in the single group unpacks to group 0, child 2.
		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

		// The unchecked cast assumes the list's adapter holds WFSavedLocation children.
		CategorizedContentAdapter<NoCategory, WFSavedLocation, ?, ?> adapter =
			(CategorizedContentAdapter<NoCategory, WFSavedLocation, ?, ?>) getListView()
				.getExpandableListAdapter();

		final WFSavedLocation savedLocation = adapter.getChild(group, child);

		switch (item.getItemId())
		{
			case R.id.menu_rename:
				// Shows the rename prompt filled with the current title. The dialog's outcome
				// comes back through this fragment's listener methods.
				SaveLocationDialogFragment
						.newInstance(R.string.rename_saved_location_prompt, savedLocation.getTitle())
						.show(getChildFragmentManager(), SaveLocationDialogFragment.TAG);
				success = true;
				break;
			case R.id.menu_delete:
				// The loader is restarted only when the deletion reports success, but the item
				// counts as handled either way.
				if (WFContentProvider.deleteSavedLocation(savedLocation))
					getLoaderManager().restartLoader(LOADER_ID, null, this);
				success = true;
				break;
			default:
				// Menu ids other than rename and delete go to the base class.
				success = super.onContextItemSelected(item);
				break;
		}

		return success;
	}

	/** @see com.weltazo.lib.ui.content.base.BaseCategorizedContentFragment#getProvider() */
	@NonNull
	@Override
	public CategorizedContentProvider<NoCategory, WFSavedLocation> getProvider()
	{
		return provider;
	}

	/** @see com.weltazo.lib.ui.dialog.SaveLocationDialogFragment.OnSaveLocationDialogListener#onSaveLocationCanceled(com.weltazo.lib.ui.dialog.SaveLocationDialogFragment) */
	@Override
	public void onSaveLocationCanceled(SaveLocationDialogFragment dialogFragment)
	{
		// Cancelling only dismisses the dialog and changes nothing.
		dialogFragment.dismiss();
	}

	/** @see com.weltazo.lib.ui.dialog.SaveLocationDialogFragment.OnSaveLocationDialogListener#onSaveLocation(com.weltazo.lib.ui.dialog.SaveLocationDialogFragment, String) */
	@Override
	public void onSaveLocation(SaveLocationDialogFragment dialogFragment, String name)
	{
		// Only dismisses the dialog, and the given name is not stored here.
		dialogFragment.dismiss();
	}


	@Override
	public void onRenameSaveLocation(SaveLocationDialogFragment dialogFragment, String oldName,
									 String newName)
	{
		// The current dialog is closed first, and on failure a new one is shown below.
		dialogFragment.dismiss();

		// The location is found by its old name. A false result is reported as a name that must be
		// unique.
		boolean result = WFContentProvider.renameSavedLocation(oldName, newName);

		// On success the loader under LOADER_ID is restarted with this fragment as callbacks, so
		// the list is built again with the new title.
		if (result)
			getLoaderManager().restartLoader(LOADER_ID, null, this);
		else
		{
			Toast.makeText(getActivity().getApplicationContext(),
				R.string.wf_error_save_location_unique_name, Toast.LENGTH_LONG).show();

			// restart the dialog so that the user can be able to provide a new name
			SaveLocationDialogFragment.newInstance(R.string.rename_saved_location_prompt, oldName)
				.show(getChildFragmentManager(), SaveLocationDialogFragment.TAG);
		}
	}
}
