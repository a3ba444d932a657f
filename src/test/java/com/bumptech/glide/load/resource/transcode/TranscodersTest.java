/*
 * Runs Glide transcoders on real pixels. A bitmap is first wrapped as a BitmapDrawable.
 * DrawableBytesTranscoder then turns drawables into bytes by type: bitmap drawables go through
 * BitmapBytesTranscoder and GIF drawables through GifDrawableBytesTranscoder. Any other drawable
 * gives null.
 */
package com.bumptech.glide.load.resource.transcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.UnitTransformation;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TranscodersTest {
    /** A 1x1 GIF. */
    private static final byte[] GIF = Base64.decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==", Base64.DEFAULT);

    @Test
    public void bitmapToDrawableAndDrawablesToBytes() {
        Application app = RuntimeEnvironment.getApplication();
        // A pool that keeps nothing, which is enough for resources created and dropped within this
        // test.
        BitmapPoolAdapter pool = new BitmapPoolAdapter();
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        BitmapDrawable drawable = new BitmapDrawableTranscoder(app.getResources())
                .transcode(BitmapResource.obtain(bitmap, pool), new Options()).get();
        // The drawable wraps the same bitmap, not a copy.
        assertSame(bitmap, drawable.getBitmap());

        DrawableBytesTranscoder toBytes = new DrawableBytesTranscoder(pool, new BitmapBytesTranscoder(), new GifDrawableBytesTranscoder());
        // With default options the bytes are a JPEG, which is lossy. The check below therefore
        // reads one inner pixel and allows a margin, red above 200 and green below 50, rather than
        // exact values.
        byte[] jpeg = toBytes.transcode(new SimpleResource<Drawable>(drawable), new Options()).get();
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(3, decoded.getWidth());
        assertEquals(2, decoded.getHeight());
        int pixel = decoded.getPixel(1, 1);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50);

        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(pool));
        // Parses the GIF bytes so the drawable's decoder holds them.
        decoder.read(GIF);
        // A 1x1 target and a blank first frame are enough, because the GIF path returns the
        // decoder's data, not rendered frames.
        GifDrawable gif = new GifDrawable(app, decoder, UnitTransformation.<Bitmap>get(), 1, 1,
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // The GIF path gives back the original bytes unchanged.
        assertArrayEquals(GIF, toBytes.transcode(new SimpleResource<Drawable>(gif), new Options()).get());

        // A ColorDrawable is neither kind, so the transcoder returns null instead of a resource.
        assertNull(toBytes.transcode(new SimpleResource<Drawable>(new ColorDrawable(Color.RED)), new Options()));
    }
}
