/*
 * Turns a drawable resource into bytes by checking the drawable's runtime type and handing it to
 * one of two injected byte transcoders. A bitmap-backed drawable is rewrapped as a bitmap resource
 * tied to the injected pool before it is passed on. A gif drawable is passed on as the same
 * resource under a narrower generic type. Any other drawable yields null, so that result reaches
 * callers unchanged.
 */
package com.bumptech.glide.load.resource.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

/**
 * An {@link ResourceTranscoder} that can transcode Drawables that are backed by Bitmaps
 * or {@link GifDrawable} drawables to byte arrays.
 */
public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
  /**
   * Used only with BitmapResource.obtain, which receives it together with each unwrapped bitmap.
   */
  private final BitmapPool bitmapPool;
  private final ResourceTranscoder<Bitmap, byte[]> bitmapBytesTranscoder;
  private final ResourceTranscoder<GifDrawable, byte[]> gifDrawableBytesTranscoder;

  public DrawableBytesTranscoder(
      BitmapPool bitmapPool,
      ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder,
      ResourceTranscoder<GifDrawable, byte[]> gifTranscoder) {
    this.bitmapPool = bitmapPool;
    this.bitmapBytesTranscoder = bitmapTranscoder;
    this.gifDrawableBytesTranscoder = gifTranscoder;
  }

  /**
   * Returns null for any Drawable that is neither a BitmapDrawable nor the gif type, so callers
   * must handle a null result.
   */
  @Override
  public Resource<byte[]> transcode(Resource<Drawable> toTranscode, Options options) {
    // Read once, so both instanceof checks and the unwrap see the same drawable.
    Drawable drawable = toTranscode.get();
    // A BitmapDrawable is unwrapped to its Bitmap, which goes to the bitmap transcoder together
    // with the stored pool.
    if (drawable instanceof BitmapDrawable) {
      return bitmapBytesTranscoder.transcode(
          BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), bitmapPool), options);
    } else if (drawable instanceof GifDrawable) {
      // The same resource object is passed on under the narrower type, so the gif transcoder
      // receives it unchanged.
      return gifDrawableBytesTranscoder.transcode(toGifDrawableResource(toTranscode), options);
    } else {
      // Not a drawable type that can be transcoded to bytes.
      return null;
    }
  }

  /**
   * The double cast through the raw type is needed because Java will not cast Resource<Drawable>
   * straight to Resource<GifDrawable>; the annotation silences the unchecked warning this causes.
   */
  @SuppressWarnings("unchecked")
  private static Resource<GifDrawable> toGifDrawableResource(
      Resource<Drawable> toTranscode) {
    // The drawable was already checked to be a GifDrawable, so this is only a cast.
    return (Resource<GifDrawable>) (Resource) toTranscode;
  }
}
