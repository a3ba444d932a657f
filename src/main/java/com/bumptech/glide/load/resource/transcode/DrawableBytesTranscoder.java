package com.bumptech.glide.load.p.h;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * An {@link ResourceTranscoder} that can transcode Drawables that are backed by Bitmaps
 * or {@link GifDrawable} drawables to byte arrays.
 */
public final class c_2 implements ResourceTranscoder<Drawable, byte[]> {
  private final BitmapPool a;
  private final ResourceTranscoder<Bitmap, byte[]> b;
  private final ResourceTranscoder<GifDrawable, byte[]> c;

  public c_2(
      BitmapPool bitmapPool,
      ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder,
      ResourceTranscoder<GifDrawable, byte[]> gifTranscoder) {
    this.a = bitmapPool;
    this.b = bitmapTranscoder;
    this.c = gifTranscoder;
  }

  /**
   * Returns null for any Drawable that is neither a BitmapDrawable nor the gif type, so callers
   * must handle a null result.
   */
  @Override
  public Resource<byte[]> transcode(Resource<Drawable> toTranscode, Options options) {
    Drawable drawable = toTranscode.get();
    // A BitmapDrawable is unwrapped to its Bitmap, which goes to the bitmap transcoder together
    // with the stored pool.
    if (drawable instanceof BitmapDrawable) {
      return b.transcode(
          BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), a), options);
    } else if (drawable instanceof GifDrawable) {
      // The same resource object is passed on under the narrower type, so the gif transcoder
      // receives it unchanged.
      return c.transcode(b(toTranscode), options);
    } else {
      // Not a drawable type that can be transcoded to bytes.
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  private static Resource<GifDrawable> b(
      Resource<Drawable> toTranscode) {
    // The drawable was already checked to be a GifDrawable, so this is only a cast.
    return (Resource<GifDrawable>) (Resource) toTranscode;
  }
}
