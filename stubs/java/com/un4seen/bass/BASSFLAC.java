/*
 * Stand-in for the BASSFLAC add-on of BASS, written for this project (pure Java). It hands FLAC
 * files to the served jflac decoder, which decodes them whole into memory (8, 16 or 24-bit PCM)
 * when the stream is opened; the Vorbis comments go to TAGS. Anything else fails with a format
 * error (the caller then tries BASS_StreamCreateFile).
 */
package com.un4seen.bass;

import org.jflac.FLACDecoder;
import org.jflac.PCMProcessor;
import org.jflac.metadata.Metadata;
import org.jflac.metadata.StreamInfo;
import org.jflac.metadata.VorbisComment;
import org.jflac.util.ByteData;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BASSFLAC {
    /** The whole file is decoded (offset and length are not used). */
    public static int BASS_FLAC_StreamCreateFile(String file, long offset, long length, int flags) {
        if (!BASS.initialised()) return BASS.fail(BASS.ERROR_INIT);
        BASS.Channel ch = new BASS.Channel();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamInfo info;
        try (InputStream in = new FileInputStream(file)) {
            FLACDecoder d = new FLACDecoder(in);
            for (Metadata m : d.readMetadata()) {
                if (!(m instanceof VorbisComment)) continue;
                VorbisComment c = (VorbisComment) m;
                for (int i = 0; i < c.getNumComments(); i++) BASS.vorbisComment(c.getComment(i).toString(), ch.tags);
            }
            info = d.getStreamInfo();
            if (info == null) return BASS.fail(BASS.ERROR_FILEFORM);
            d.addPCMProcessor(new PCMProcessor() {
                @Override public void processStreamInfo(StreamInfo streamInfo) { }

                @Override public void processPCM(ByteData pcm) { out.write(pcm.getData(), 0, pcm.getLen()); }
            });
            d.decodeFrames();
        } catch (IOException e) {
            return BASS.fail(BASS.ERROR_FILEFORM);
        }
        return BASS.decoded(ch, out.toByteArray(), info.getSampleRate(), info.getChannels(), info.getBitsPerSample(), file, flags);
    }
}
