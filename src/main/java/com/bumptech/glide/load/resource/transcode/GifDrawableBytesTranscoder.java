/*
 * Produces a byte-array resource from a gif drawable by converting the buffer that holds its gif
 * data to an array and wrapping it in a BytesResource.
 */
package com.bumptech.glide.load.resource.transcode;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bytes.BytesResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.ByteBufferUtil;

import java.nio.ByteBuffer;

/**
 * An {@link ResourceTranscoder} that converts {@link GifDrawable}s to
 * bytes.
 */
public class GifDrawableBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {
  /**
   * Options are ignored; the output depends only on the buffer taken from the gif data.
   */
  @Override
  public Resource<byte[]> transcode(Resource<GifDrawable> toTranscode,
      Options options) {
    GifDrawable gifData = toTranscode.get();
    // The bytes come from the drawable's buffer, not from its rendered frames, so nothing is
    // re-encoded here.
    ByteBuffer byteBuffer = gifData.getBuffer();
    byte[] data = ByteBufferUtil.toBytes(byteBuffer);
    // A new resource is created on each call; the incoming resource is neither recycled nor kept.
    return new BytesResource(data);
  }
}
