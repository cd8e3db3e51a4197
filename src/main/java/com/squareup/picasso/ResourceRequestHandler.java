/*
 * Decodes bitmaps from Android resources. canHandleRequest accepts a request with a non-zero
 * resourceId or an android.resource URI. load finds the Resources and id, then decodes with
 * options built by createOptions. When the request has a target size, it decodes twice: a
 * bounds-only pass and then the real decode.
 */
package com.squareup.picasso;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

final class ResourceRequestHandler extends RequestHandler {
  private final Context context;

  ResourceRequestHandler(Context context) {
    this.context = context;
  }

  @Override
  public final boolean canHandleRequest(Request data) {
    if (data.resourceId != 0) {
      return true;
    }

    return ContentResolver.SCHEME_ANDROID_RESOURCE.equals(data.uri.getScheme());
  }

  @Override
  public final Result load(Request data) throws IOException {
    Resources res = Utils.getResources(context, data);
    int id = Utils.getResourceId(res, data);

    final BitmapFactory.Options options = createOptions(data);
    // Options are non-null with inJustDecodeBounds set only when a target size was requested. For
    // example, a 1000x800 resource with a 200x200 target and no centerInside gets inSampleSize
    // min(5,4)=4. calculateSampleSize also clears the bounds flag, so the next decode returns
    // pixels.
    if (requiresSize(options)) {
      BitmapFactory.decodeResource(res, id, options);
      calculateSampleSize(data.targetWidth, data.targetHeight, options, data);
    }

    Bitmap bitmap = BitmapFactory.decodeResource(res, id, options);
    return new Result(bitmap, Picasso.LoadedFrom.DISK);
  }
}
