/*
 * Asks a list of image header parsers, in list order, for either an int result or an image type,
 * and returns the first answer that is not the "no answer" value: -1 for ints, UNKNOWN for types.
 * Each public method adapts one input kind (an InputStream, a ByteBuffer or a
 * ParcelFileDescriptorRewinder) into a small callback that queries a single parser. It then hands
 * that callback to d or h, which run the loop. Each callback makes its follow-up calls after every
 * parser, whether the parser returned or threw. A parser exception ends the loop and propagates,
 * so later parsers are not tried.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import q1.b_2;

import w1.e0_2;

public abstract class a_2 {

    /**
     * Queries one parser for an int; d calls it once per parser until one answers.
     */
    @FunctionalInterface
    private interface g_2 {
        int a(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Queries one parser for an image type; h calls it once per parser until one answers.
     */
    @FunctionalInterface
    private interface h_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
    }

    /**
     * A null stream returns -1 without consulting any parser. A stream that cannot mark is first
     * wrapped in e0_2 with the pool, and that single marked stream is shared by all parsers.
     */
    public static int b(List<ImageHeaderParser> parsers, InputStream is, b_2 byteArrayPool) throws IOException {
        if (is == null) {
            return -1;
        }
        InputStream is2 = is;
        if (!is2.markSupported()) {
            is2 = new e0_2(is2, byteArrayPool);
        }
        // The read limit is 5,242,880 bytes (5 × 1024 × 1024). Under the InputStream contract,
        // reset may fail if a parser reads past it.
        is2.mark(5242880);
        final InputStream markedIs = is2;
        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.b(markedIs, byteArrayPool);
                } finally {
                    // Resetting in finally puts the stream back at the mark after every parser,
                    // even one that threw. Without it, the next parser would start where the
                    // previous one stopped.
                    markedIs.reset();
                }
            }
        });
    }

    /**
     * Stops at the first result other than -1. For results -1, 6, 3 it returns 6, and the third
     * parser is never called. An empty list returns -1.
     */
    private static int d(List<ImageHeaderParser> list, g_2 reader) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int orientation = reader.a(list.get(i));
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    /**
     * Same marking scheme as b. Here the pool is used only for the wrapper, because parser.c takes
     * just the stream.
     */
    public static ImageHeaderParser.ImageType f(List<ImageHeaderParser> parsers, InputStream is, b_2 byteArrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        InputStream markedIs = is;
        if (!markedIs.markSupported()) {
            markedIs = new e0_2(markedIs, byteArrayPool);
        }
        markedIs.mark(5242880);
        final InputStream markedIs2 = markedIs;
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.c(markedIs2);
                } finally {
                    markedIs2.reset();
                }
            }
        });
    }

    /**
     * A null buffer gives UNKNOWN. The same buffer object goes to every parser, and h2.a_2.d is
     * called on it after each one, even when the parser throws.
     */
    public static ImageHeaderParser.ImageType g(List<ImageHeaderParser> parsers, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.a(byteBuffer);
                } finally {
                    h2.a_2.d(byteBuffer);
                }
            }
        });
    }

    /**
     * Type counterpart of d: the first result other than UNKNOWN wins, and an empty list gives
     * UNKNOWN.
     */
    private static ImageHeaderParser.ImageType h(List<ImageHeaderParser> list, h_2 reader) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = reader.a(list.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Has no null check. For each parser, a fresh FileInputStream is opened on the descriptor from
     * rewinder.a(), passed through the h_2.b_2.b helper and wrapped in e0_2, so no two parsers
     * share a stream.
     */
    public static int a(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final b_2 byteArrayPool) throws IOException {
        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                e0_2 markedInputStream = null;
                int orientation;
                try {
                    FileDescriptor fileDescriptor = rewinder.a().getFileDescriptor();
                    markedInputStream = new e0_2(io.sentry.instrumentation.file.h_2.b_2.b(new FileInputStream(fileDescriptor), fileDescriptor), byteArrayPool);
                    orientation = parser.b(markedInputStream, byteArrayPool);
                } catch (Throwable th) {
                    if (markedInputStream != null) {
                        markedInputStream.i();
                    }
                    rewinder.a();
                    throw th;
                }
                // The success path makes the same two calls before returning the result.
                markedInputStream.i();
                rewinder.a();
                return orientation;
            }
        });
    }

    /**
     * A null buffer returns -1. Otherwise each parser gets the same buffer and the pool, with
     * h2.a_2.d called after each attempt.
     */
    public static int c(List<ImageHeaderParser> list, final ByteBuffer byteBuffer, final b_2 arrayPool) throws IOException {
        if (byteBuffer == null) {
            return -1;
        }
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.d(byteBuffer, arrayPool);
                } finally {
                    h2.a_2.d(byteBuffer);
                }
            }
        });
    }

    /**
     * Type counterpart of a, with the same per-parser stream construction and the same calls after
     * success or failure.
     */
    public static ImageHeaderParser.ImageType e(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final b_2 byteArrayPool) throws IOException {
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                e0_2 markedInputStream = null;
                ImageHeaderParser.ImageType type;
                try {
                    FileDescriptor fileDescriptor = rewinder.a().getFileDescriptor();
                    markedInputStream = new e0_2(io.sentry.instrumentation.file.h_2.b_2.b(new FileInputStream(fileDescriptor), fileDescriptor), byteArrayPool);
                    type = parser.c(markedInputStream);
                } catch (Throwable th) {
                    if (markedInputStream != null) {
                        markedInputStream.i();
                    }
                    rewinder.a();
                    throw th;
                }
                markedInputStream.i();
                rewinder.a();
                return type;
            }
        });
    }
}
