/*
 * Wraps a bitmap resource in a drawable resource bound to the Resources given at construction, so
 * the same Resources serve every transcode call. The wrapping is handed to
 * LazyBitmapDrawableResource.obtain, which receives the incoming resource itself rather than its
 * bitmap.
 */
package com.bumptech.glide.load.resource.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;
import com.bumptech.glide.util.Preconditions;

/**
 * An {@link ResourceTranscoder} that converts {@link Bitmap}s into {@link BitmapDrawable}s.
 */
public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
  private final Resources resources;

  public BitmapDrawableTranscoder(Resources resources) {
    // Fails at construction, rather than at the first transcode, when no Resources are supplied.
    Preconditions.checkNotNull(resources);
    this.resources = resources;
  }

  @Override
  public Resource<BitmapDrawable> transcode(Resource<Bitmap> toTranscode, Options options) {
    // Options are ignored; the result depends only on the stored Resources and the incoming bitmap
    // resource.
    return LazyBitmapDrawableResource.obtain(resources, toTranscode);
  }
}
