package com.bumptech.glide.load.p.h;

import com.bumptech.glide.load.i;
import com.bumptech.glide.load.n.u;

import java.nio.ByteBuffer;

/**
 * An {@link e_2} that converts {@link com.bumptech.glide.load.p.g.c_2}s to
 * bytes.
 */
public class d_2 implements e_2<com.bumptech.glide.load.p.g.c_2, byte[]> {
  /**
   * Options are ignored; the output depends only on the buffer taken from the gif data.
   */
  @Override
  public u<byte[]> a(u<com.bumptech.glide.load.p.g.c_2> toTranscode,
      i options) {
    com.bumptech.glide.load.p.g.c_2 gifData = toTranscode.get();
    ByteBuffer byteBuffer = gifData.c();
    byte[] data = c.b.a.s.a_2.c(byteBuffer);
    return new com.bumptech.glide.load.p.d.b_2(data);
  }
}
