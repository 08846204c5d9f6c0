package microphone;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the microphone, a device these machines lack. Under Robolectric it feeds every
 * AudioRecord, through ShadowAudioRecord's source provider, the samples of a 16-bit mono
 * 44.1 kHz PCM WAV file (its data chunk) as a real microphone would: a blocking read lasts as
 * long as the samples it returns, and the file loops. Without a file it hears silence.
 */
public final class WavMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private static final int SAMPLE_RATE = 44100;

    /** Little-endian 16-bit samples; empty for silence. */
    private final byte[] pcm;
    private int position;

    private WavMicrophone(byte[] pcm) {
        this.pcm = pcm;
    }

    /** Plugs the microphone in, fed from the WAV file at path, or silent when path is null or empty. */
    public static void plugIn(String path) throws IOException {
        byte[] pcm = path == null || path.isEmpty() ? new byte[0] : dataChunk(Files.readAllBytes(Paths.get(path)));
        WavMicrophone microphone = new WavMicrophone(pcm);
        ShadowAudioRecord.setSourceProvider(audioRecord -> microphone);
    }

    private static byte[] dataChunk(byte[] wav) {
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        for (int offset = 12; offset + 8 <= wav.length; ) {
            String id = new String(wav, offset, 4, StandardCharsets.US_ASCII);
            int size = header.getInt(offset + 4);
            if (id.equals("fmt ") && (header.getShort(offset + 8) != 1 || header.getShort(offset + 10) != 1
                    || header.getInt(offset + 12) != SAMPLE_RATE || header.getShort(offset + 22) != 16)) {
                throw new IllegalArgumentException("not a 16-bit mono 44.1 kHz PCM WAV file");
            }
            if (id.equals("data")) {
                return Arrays.copyOfRange(wav, offset + 8, Math.min(wav.length, offset + 8 + (size & ~1)));
            }
            offset += 8 + size + (size & 1);
        }
        throw new IllegalArgumentException("no data chunk in the WAV file");
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        if (pcm.length == 0) {
            Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
        } else {
            synchronized (this) {
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = pcm[position];
                    position = (position + 1) % pcm.length;
                }
            }
        }
        if (isBlocking) {
            try {
                Thread.sleep(sizeInBytes / 2 * 1000L / SAMPLE_RATE);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return sizeInBytes;
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        byte[] bytes = new byte[2 * sizeInShorts];
        int read = readInByteArray(bytes, 0, bytes.length, isBlocking);
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audioData, offsetInShorts, sizeInShorts);
        return read / 2;
    }
}
