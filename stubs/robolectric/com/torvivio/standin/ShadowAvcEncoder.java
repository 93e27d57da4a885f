// Device stand-in: the phone's hardware H.264 encoder (replaces the platform's "video/avc" MediaCodec, which Robolectric lacks).
package com.torvivio.standin;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaCrypto;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

/**
 * Listed in MediaCodecList as an AVC encoder taking YUV420SemiPlanar input. Like a device encoder
 * its first output is the codec config (SPS and PPS, Annex-B start codes), then one NAL unit per
 * input frame: an IDR every I-frame interval, slices between. The output buffer flags tell config
 * and key frames apart, as MediaCodec reports them.
 */
@Implements(MediaCodec.class)
public class ShadowAvcEncoder extends ShadowMediaCodec {
	public static final String NAME = "OMX.standin.video.encoder.avc";
	static final byte[] CONFIG = {0, 0, 0, 1, 0x67, 0x42, (byte) 0x80, 0x1e, (byte) 0xda, 0x02, (byte) 0x80,
			(byte) 0xf6, (byte) 0x80, 0x6d, 0x0a, 0x13, 0x50, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x06, (byte) 0xe2};

	/** Registers the encoder with MediaCodecList and MediaCodec. */
	public static void install() {
		MediaCodecInfo.CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
				.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080)).setIsEncoder(true)
				.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build();
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(true)
				.setCapabilities(caps).build());
		ShadowMediaCodec.addEncoder("video/avc", new CodecConfig(1920 * 1080 * 3 / 2, 64 * 1024, new Stream()));
	}

	@Implementation
	protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
		int index = super.native_dequeueOutputBuffer(info, timeoutUs);
		if (index >= 0 && info.size > 4) {
			int nalType = getBuffers(false)[index].get(info.offset + 4) & 0x1f;
			info.flags = nalType == 7 ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG
					: nalType == 5 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
		}
		return index;
	}

	/** Turns each input frame into one NAL unit whose payload depends on the picture. */
	static class Stream implements CodecConfig.Codec {
		private int frames;
		private int gop = 30;

		@Override
		public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
			frames = 0;
			gop = Math.max(1, format.getInteger(MediaFormat.KEY_FRAME_RATE)
					* format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
		}

		@Override
		public void process(ByteBuffer in, ByteBuffer out) {
			// The first input frame yields only the config and is never encoded, so the second
			// frame is the first IDR; a device encoder sends the config, then the first frame
			// itself as an IDR.
			if (frames++ == 0) {
				out.put(CONFIG);
				return;
			}
			int sum = 0;
			while (in.hasRemaining()) sum += in.get() & 0xff;
			out.put(new byte[] {0, 0, 0, 1, (byte) ((frames - 2) % gop == 0 ? 0x65 : 0x41)});
			for (int i = 0; i < 64; i++) out.put((byte) (sum >> (i % 24) | 1));
		}
	}
}
