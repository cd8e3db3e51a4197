package com.weltazo.lib.ui.content.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import com.weltazo.lib.ui.content.base.provider.Provider;

/**
 * A Loader that obtains a provider from its ContentManager and reloads it in the background.
 */
public class ContentListLoader<P extends Provider> extends AsyncTaskLoader<P>
{
  /**
   * Supplies the provider each background load reloads. Implemented by the content fragments.
   */
  public interface ContentManager<P extends Provider>
  {
    @NonNull
    P getProvider();
  }

  private ContentManager<P> manager;
  private P provider;

  public ContentListLoader(Context context, ContentManager<P> manager)
  {
    super(context);
    this.manager = manager;
  }

  /**
   * Called on a worker thread to load the content.
   * Here we get the provider from the ContentManager and reload it.
   *
   * @return provider that was reloaded.
   */
  @Override
  public P loadInBackground()
  {
    // Runs on the loader's worker thread, so getProvider and reload must tolerate being called off
    // the main thread.
    P provider = manager.getProvider();
    provider.reload();
    return provider;
  }

  /*
   * Called when there is new data to deliver to the client.  The
   * super class will take care of delivering it; the implementation
   * here just adds a little more logic.
   */
  @Override
  public void deliverResult(P data)
  {
    if (isReset() && data != null)
    {
      // An async query came in while the loader is stopped.  We
      // don't need the result.
      onReleaseResources(data);
    }
    // If getProvider returns the same instance each time, oldApps and data are one object. An
    // onReleaseResources override must allow for that.
    P oldApps = this.provider;
    this.provider = data;

    if (isStarted())
    {
      // If the Loader is currently started, we can immediately
      // deliver its results.
      super.deliverResult(data);
    }

    // At this point we can release the resources associated with
    // 'oldApps' if needed; now that the new result is delivered we
    // know that it is no longer in use.
    if (oldApps != null)
    {
      onReleaseResources(oldApps);
    }
  }

  /**
   * Handles a request to start the Loader.
   */
  @Override
  protected void onStartLoading()
  {
    if (provider != null)
    {
      // If we currently have a result available, deliver it
      // immediately.
      deliverResult(provider);
    }

    // takeContentChanged also clears the changed flag, so one change triggers one reload.
    if (takeContentChanged() || provider == null)
    {
      // If the data has changed since the last time it was loaded
      // or is not currently available, start a load.
      forceLoad();
    }
  }

  /**
   * Handles a request to stop the Loader.
   */
  @Override
  protected void onStopLoading()
  {
    // Attempt to cancel the current load task if possible.
    cancelLoad();
  }

  /**
   * Handles a request to cancel a load.
   */
  @Override
  public void onCanceled(P data)
  {
    super.onCanceled(data);

    // At this point we can release the resources associated with 'data'
    // if needed.
    onReleaseResources(data);
  }

  /**
   * Handles a request to completely reset the Loader.
   */
  @Override
  protected void onReset()
  {
    super.onReset();

    // Ensure the loader is stopped
    onStopLoading();

    // At this point we can release the resources associated with the
    // provider if needed.
    if (provider != null)
    {
      onReleaseResources(provider);
      // Dropping the cached provider makes the next onStartLoading force a fresh load.
      provider = null;
    }
  }

  /**
   * Helper function to take care of releasing resources associated
   * with an actively loaded data set.
   */
  protected void onReleaseResources(P content)
  {
    // Nothing to release by default.
  }
}
