// Stand-in for the app's backend media (generated images and HLS streams), for tests and the start
// command; not the real service.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static java.nio.charset.StandardCharsets.US_ASCII;

/** Solid-colour PNGs, HLS media playlists and MPEG-TS segments carrying silent AAC audio. */
final class Media {
    static final int SEGMENT_SECONDS = 4;
    private static final int LIVE_WINDOW = 4, RATE = 32000, FRAMES_PER_PES = 5;
    private static final int PMT_PID = 0x1000, AUDIO_PID = 0x100;
    private static final int PES_PER_SEGMENT = (SEGMENT_SECONDS * RATE / 1024 + FRAMES_PER_PES - 1) / FRAMES_PER_PES;
    /** PTS start 10 s in, so PCR (100 ms ahead of PTS) never goes below zero. */
    private static final long PTS_OFFSET = 10 * 90000L, PTS_MASK = (1L << 33) - 1;
    /**
     * One ADTS frame: a 7-byte header (MPEG-4 AAC LC, 32 kHz, mono, no CRC, frame length 11) and a
     * 4-byte raw block: a single channel element with global gain 100, a long window, max_sfb 0
     * (so no section, scale factor or spectral data, i.e. silence) and the END element.
     */
    private static final byte[] SILENT_FRAME = {(byte) 0xFF, (byte) 0xF1, 0x54, 0x40, 0x01, 0x7F, (byte) 0xFC,
            0x00, (byte) 0xC8, 0x00, 0x07};

    private Media() {
    }

    static byte[] png(int width, int height, int rgb) {
        int stride = 1 + 3 * width;
        byte[] raw = new byte[height * stride];
        for (int i = 0; i < raw.length; i++) {
            int x = i % stride; // x == 0 is the row's filter byte (0 = none)
            raw[i] = x == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((x - 1) % 3)));
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(US_ASCII));
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes(US_ASCII));
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Sliding window of the last complete segments; the media sequence is wall-clock seconds / 4. */
    static String livePlaylist(int stationId, long now) {
        long current = now / SEGMENT_SECONDS, first = current - LIVE_WINDOW;
        StringBuilder sb = header(first).append("#EXT-X-PROGRAM-DATE-TIME:")
                .append(Instant.ofEpochSecond(first * SEGMENT_SECONDS)).append('\n');
        for (long seq = first; seq < current; seq++) {
            sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".000,\n").append(stationId).append('/').append(seq).append(".ts\n");
        }
        return sb.toString();
    }

    /** VOD playlist for a finished recording; a growing EVENT playlist while it is still recording. */
    static String recordingPlaylist(int id, long start, long end, long now) {
        boolean done = now >= end;
        long length = Math.min(end, now) - start;
        long count = done ? (length + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS : length / SEGMENT_SECONDS;
        StringBuilder sb = header(0).append("#EXT-X-PLAYLIST-TYPE:").append(done ? "VOD" : "EVENT").append('\n');
        for (long i = 0; i < count; i++) {
            sb.append(String.format(java.util.Locale.ROOT, "#EXTINF:%.3f,\n", segmentSeconds(end - start, i))).append(id).append('/').append(i).append(".ts\n");
        }
        return done ? sb.append("#EXT-X-ENDLIST\n").toString() : sb.toString();
    }

    /** Master playlist: one audio variant and an English captions rendition (off unless chosen), both by the given URI plus part=av / part=cc. */
    static String master(String uri) {
        return "#EXTM3U\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"cc\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=NO,AUTOSELECT=NO,URI=\""
                + uri + "&part=cc\"\n#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\",SUBTITLES=\"cc\"\n" + uri + "&part=av\n";
    }

    /** WebVTT segment with one cue over the segment, timed like the MPEG-TS segment of the same number. */
    static String captions(long seq, double seconds) {
        long start = seq * SEGMENT_SECONDS * 1000, end = start + Math.round(seconds * 1000);
        return "WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:" + PTS_OFFSET + ",LOCAL:00:00:00.000\n\n" + vttTime(start) + " --> " + vttTime(end)
                + "\nCaption " + seq + "\n";
    }

    private static String vttTime(long ms) {
        return String.format(java.util.Locale.ROOT, "%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    static double segmentSeconds(long totalSeconds, long index) {
        return Math.min(SEGMENT_SECONDS, totalSeconds - index * SEGMENT_SECONDS);
    }

    private static StringBuilder header(long sequence) {
        return new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS)
                .append("\n#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n');
    }

    /**
     * One segment: PAT, PMT (one AAC/ADTS stream on PID 0x100) and PES packets of five silent frames
     * each, one PES per TS packet. PTS and continuity counters follow from the sequence number, so
     * consecutive segments continue each other.
     */
    static byte[] segment(long seq, double seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int psiCounter = (int) (seq & 15);
        packet(out, 0, psiCounter, psi(0x00, 0x00, 0x01, 0xC1, 0, 0, 0x00, 0x01, 0xE0 | PMT_PID >> 8, PMT_PID & 0xFF), -1, true);
        packet(out, PMT_PID, psiCounter, psi(0x02, 0x00, 0x01, 0xC1, 0, 0, 0xE0 | AUDIO_PID >> 8, AUDIO_PID & 0xFF, 0xF0, 0x00,
                0x0F, 0xE0 | AUDIO_PID >> 8, AUDIO_PID & 0xFF, 0xF0, 0x00), -1, true);
        int frames = (int) Math.round(seconds * RATE / 1024);
        long pts0 = seq * SEGMENT_SECONDS * 90000L + PTS_OFFSET;
        for (int k = 0, f = 0; f < frames; k++, f += FRAMES_PER_PES) {
            int n = Math.min(FRAMES_PER_PES, frames - f);
            long pts = (pts0 + f * 1024L * 90000 / RATE) & PTS_MASK;
            byte[] pes = new byte[14 + n * SILENT_FRAME.length];
            int length = pes.length - 6;
            byte[] head = {0, 0, 1, (byte) 0xC0, (byte) (length >> 8), (byte) length, (byte) 0x80, (byte) 0x80, 5,
                    (byte) (0x21 | (pts >> 29) & 0x0E), (byte) (pts >> 22), (byte) ((pts >> 14) & 0xFE | 1),
                    (byte) (pts >> 7), (byte) ((pts << 1) & 0xFE | 1)};
            System.arraycopy(head, 0, pes, 0, 14);
            for (int i = 0; i < n; i++) System.arraycopy(SILENT_FRAME, 0, pes, 14 + i * SILENT_FRAME.length, SILENT_FRAME.length);
            packet(out, AUDIO_PID, (int) ((seq * PES_PER_SEGMENT + k) & 15), pes, k == 0 ? (pts - 9000) & PTS_MASK : -1, false);
        }
        return out.toByteArray();
    }

    /** Pointer field plus a PSI section (table id, 12-bit length, body, MPEG CRC-32). */
    private static byte[] psi(int tableId, int... body) {
        int length = body.length + 4;
        byte[] s = new byte[4 + length];
        s[1] = (byte) tableId;
        s[2] = (byte) (0xB0 | length >> 8);
        s[3] = (byte) length;
        for (int i = 0; i < body.length; i++) s[4 + i] = (byte) body[i];
        int crc = -1;
        for (int i = 1; i < s.length - 4; i++) {
            crc ^= (s[i] & 0xFF) << 24;
            for (int b = 0; b < 8; b++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        ByteBuffer.wrap(s, s.length - 4, 4).putInt(crc);
        return s;
    }

    /**
     * One 188-byte packet starting a unit (PSI section or PES). PSI is padded with 0xFF after the
     * section; PES is right-aligned behind an adaptation field (random access flag, PCR when given).
     */
    private static void packet(ByteArrayOutputStream out, int pid, int counter, byte[] payload, long pcr, boolean psi) {
        byte[] p = new byte[188];
        java.util.Arrays.fill(p, (byte) 0xFF);
        p[0] = 0x47;
        p[1] = (byte) (0x40 | pid >> 8);
        p[2] = (byte) pid;
        if (psi) {
            p[3] = (byte) (0x10 | counter);
            System.arraycopy(payload, 0, p, 4, payload.length);
        } else {
            p[3] = (byte) (0x30 | counter);
            p[4] = (byte) (183 - payload.length);
            p[5] = (byte) (pcr >= 0 ? 0x50 : 0x40);
            if (pcr >= 0) {
                byte[] b = {(byte) (pcr >> 25), (byte) (pcr >> 17), (byte) (pcr >> 9), (byte) (pcr >> 1), (byte) ((pcr & 1) << 7 | 0x7E), 0};
                System.arraycopy(b, 0, p, 6, 6);
            }
            System.arraycopy(payload, 0, p, 188 - payload.length, payload.length);
        }
        out.writeBytes(p);
    }
}
