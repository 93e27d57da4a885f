/*
 * Picks an H.264 encoder on the device and an input color format it supports. listAvcEncoders
 * collects each encoder that lists video/avc, selectEncoder prunes that list and takes the first
 * survivor, and getColorFormat and getCapabilities query the chosen encoder for mimeType. Each
 * public call rescans the codec list; nothing is cached.
 */
package com.torvivio.lib.ratchet.recorder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public final class AvcCodecSelector {

    /**
     * Returns semi-planar for the named Qualcomm encoder without querying it. Otherwise the first
     * semi-planar variant in the encoder's list wins at once; failing that, planar beats packed
     * planar, which beats packed semi-planar. Example: a list of packed planar then planar returns
     * planar. With no match, or no capabilities, the semi-planar default stands.
     */
    public static int getColorFormat(String mimeType) {
        int result = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

        MediaCodecInfo codecInfo = AvcCodecSelector.selectEncoder(mimeType);
        if ("OMX.qcom.video.encoder.avc".equals(codecInfo.getName())) {
            result = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }
        else {
            boolean foundPackedPlanar = false;
            boolean foundPackedSemiPlanar = false;
            boolean foundYUV420Planar = false;
            MediaCodecInfo.CodecCapabilities codecCapabilities = getCapabilities(mimeType);

            if (codecCapabilities != null) {
                for (int colorFormat : codecCapabilities.colorFormats) {
                    switch (colorFormat) {
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                        foundYUV420Planar = true;
                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                        foundPackedPlanar = true;
                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                        foundPackedSemiPlanar = true;
                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                    case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                        return colorFormat;
                    }
                }
            }

            if (foundYUV420Planar) {
                result = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            }
            else if (foundPackedPlanar) {
                result = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
            }
            else if (foundPackedSemiPlanar) {
                result = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
            }
        }
        return result;
    }

    /**
     * Keeps codecs in MediaCodecList order; a codec that lists video/avc twice is added twice.
     */
    private static List<MediaCodecInfo> listAvcEncoders() {
        List<MediaCodecInfo> infos = new ArrayList<MediaCodecInfo>();
        int numCodecs = MediaCodecList.getCodecCount();

        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            String[] types = codecInfo.getSupportedTypes();

            if (types != null) {
                for (String type : types) {
                    if (codecInfo.isEncoder() && "video/avc".equals(type)) {
                        infos.add(codecInfo);
                    }
                }
            }
        }
        return infos;
    }


    /**
     * mimeType is only used to probe capabilities; the candidates are always the video/avc
     * encoders. Pruning runs only with two or more candidates and walks backward, so removing
     * index i never shifts an entry not yet visited. Example: with a Google encoder at 0 and the
     * Qualcomm one at 1, the Qualcomm one is kept and the Google one removed, so index 0 then
     * holds the Qualcomm encoder.
     */
    private static MediaCodecInfo selectEncoder(String mimeType) {
        List<MediaCodecInfo> list = listAvcEncoders();

        if (list.size() > 1) {
            for (int i = list.size() - 1; i >= 0; i--) {
                MediaCodecInfo codecInfo = list.get(i);
                try {
                    String codecName = codecInfo.getName().toLowerCase();

                    // indexOf above 0 only matches google after the first character, as in
                    // omx.google.h264.encoder.
                    if (codecName.indexOf("google") > 0) {
                        Log.w("ColorFormat", "skip : " + codecName + "(" + codecInfo.getName() + ")");
                        list.remove(i);
                    }
                    else if ("OMX.qcom.video.encoder.avc".equals(codecInfo.getName())) {
                        // the Qualcomm encoder is kept without probing its capabilities
                    }
                    else {
                        Log.w("ColorFormat", "[+] getCapabilitiesForType");
                        // The result is discarded; this only tests that the query succeeds, and an
                        // encoder that throws is removed below.
                        codecInfo.getCapabilitiesForType(mimeType);
                        Log.w("ColorFormat", "[-] getCapabilitiesForType");
                    }
                }
                catch (Exception e) {
                    list.remove(i);
                    Log.e("ColorFormat", "getCapabilitiesForType() : " + codecInfo.getName() + " " + e.getMessage());
                }
            }
        }

        MediaCodecInfo selected = null;
        try {
            // With no candidates left, get throws and null is returned.
            selected = list.get(0);
        } catch (IndexOutOfBoundsException e) {
            Log.e("ColorFormat", "getCapabilitiesForType() : " + e.getMessage(), e);
        }

        return selected;
    }

    /**
     * When no encoder is found, selectEncoder returns null and getName throws;
     * Encoder.getDefaultCodecName catches this.
     */
    public static String getCodecName(String mimeType) {
        return selectEncoder(mimeType).getName();
    }

    /**
     * Any failure, including a null encoder, is logged and gives null, which getColorFormat treats
     * as no formats found.
     */
    private static MediaCodecInfo.CodecCapabilities getCapabilities(String mimeType) {
        MediaCodecInfo.CodecCapabilities capabilities = null;

        try {
            MediaCodecInfo codecInfo = selectEncoder(mimeType);
            capabilities = codecInfo.getCapabilitiesForType(mimeType);
        } catch (Exception e) {
            Log.w("ColorFormat", "getCapabilitiesForType() : " + e.getMessage());
        }
        return capabilities;
    }
}
