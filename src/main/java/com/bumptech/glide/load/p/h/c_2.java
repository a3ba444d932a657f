package com.bumptech.glide.load.p.h;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.i;
import com.bumptech.glide.load.n.u;

/**
 * An {@link e_2} that can transcode Drawables that are backed by Bitmaps
 * or {@link com.bumptech.glide.load.p.g.c_2} drawables to byte arrays.
 */
public final class c_2 implements e_2<Drawable, byte[]> {
  private final com.bumptech.glide.load.n.z.e_2 a;
  private final e_2<Bitmap, byte[]> b;
  private final e_2<com.bumptech.glide.load.p.g.c_2, byte[]> c;

  public c_2(
      com.bumptech.glide.load.n.z.e_2 bitmapPool,
      e_2<Bitmap, byte[]> bitmapTranscoder,
      e_2<com.bumptech.glide.load.p.g.c_2, byte[]> gifTranscoder) {
    this.a = bitmapPool;
    this.b = bitmapTranscoder;
    this.c = gifTranscoder;
  }

  /**
   * Returns null for any Drawable that is neither a BitmapDrawable nor the gif type, so callers
   * must handle a null result.
   */
  @Override
  public u<byte[]> a(u<Drawable> toTranscode, i options) {
    Drawable drawable = toTranscode.get();
    // A BitmapDrawable is unwrapped to its Bitmap, which goes to the bitmap transcoder together
    // with the stored pool.
    if (drawable instanceof BitmapDrawable) {
      return b.a(
          com.bumptech.glide.load.p.c.d_2.b(((BitmapDrawable) drawable).getBitmap(), a), options);
    } else if (drawable instanceof com.bumptech.glide.load.p.g.c_2) {
      // The same resource object is passed on under the narrower type, so the gif transcoder
      // receives it unchanged.
      return c.a(b(toTranscode), options);
    } else {
      // Not a drawable type that can be transcoded to bytes.
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  private static u<com.bumptech.glide.load.p.g.c_2> b(
      u<Drawable> toTranscode) {
    // The drawable was already checked to be a com.bumptech.glide.load.p.g.c_2, so this is only a cast.
    return (u<com.bumptech.glide.load.p.g.c_2>) (u) toTranscode;
  }
}
