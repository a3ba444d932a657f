package com.bumptech.glide.load.p.h;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import c.b.a.s.i;

import com.bumptech.glide.load.n.u;
import com.bumptech.glide.load.p.c.q;

/**
 * An {@link e_2} that converts {@link Bitmap}s into {@link BitmapDrawable}s.
 */
public class b_2 implements e_2<Bitmap, BitmapDrawable> {
  private final Resources a;

  public b_2(Resources resources) {
    i.d(resources);
    this.a = resources;
  }

  @Override
  public u<BitmapDrawable> a(u<Bitmap> toTranscode, com.bumptech.glide.load.i options) {
    // Options are ignored; the result depends only on the stored Resources and the incoming bitmap
    // resource.
    return q.b(a, toTranscode);
  }
}
