/*
 * Finds an image's orientation or type by asking each ImageHeaderParser in a list in order and
 * returning the first answer other than -1 or UNKNOWN. Each public method wraps one source (a
 * rewindable file descriptor, an InputStream or a ByteBuffer) in a callback that d or h runs per
 * parser, and the callback returns the source to its start after each parser, even if that parser
 * throws.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import pool.ByteArrayPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import stream.BufferedStreamWrapper;

public abstract class a_2 {

    public static int a(List list, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final ByteArrayPool byteArrayPool) throws IOException {
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                BufferedStreamWrapper bufferedStreamWrapper = null;
                try {
                    // Each parser gets a fresh stream over the rewound descriptor. It is assigned
                    // inside try, so if opening fails it stays null and release is skipped.
                    bufferedStreamWrapper = new BufferedStreamWrapper(new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return imageHeaderParser.getOrientation(bufferedStreamWrapper, byteArrayPool);
                } finally {
                    if (bufferedStreamWrapper != null) {
                        bufferedStreamWrapper.release();
                    }
                    // Rewinds again so the descriptor is left at its start for the next parser and
                    // for the caller.
                    parcelFileDescriptorRewinder.rewindAndGet();
                }
            }
        });
    }

    public static int b(List list, InputStream inputStream, final ByteArrayPool byteArrayPool) throws IOException {
        if (inputStream == null) {
            return -1;
        }
        // reset() below needs mark support, so streams without it are wrapped, and the wrapper is
        // then used for every parser.
        if (!inputStream.markSupported()) {
            inputStream = new BufferedStreamWrapper(inputStream, byteArrayPool);
        }
        // The read limit is 5242880 bytes (5 MiB); the InputStream contract only guarantees a
        // reset to this mark within that many bytes read.
        inputStream.mark(5242880);
        // A final copy for the anonymous callback, since inputStream may have been reassigned
        // above.
        final InputStream markedStream = inputStream;
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(markedStream, byteArrayPool);
                } finally {
                    // Runs even when the parser throws, but the exception still propagates and
                    // ends the search.
                    markedStream.reset();
                }
            }
        });
    }

    public static int c(List list, final ByteBuffer byteBuffer, final ByteArrayPool byteArrayPool) throws IOException {
        if (byteBuffer == null) {
            return -1;
        }
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(byteBuffer, byteArrayPool);
                } finally {
                    // Puts the buffer back via ByteBufferUtil.rewind so the next parser starts
                    // from the same place.
                    buffer.ByteBufferUtil.rewind(byteBuffer);
                }
            }
        });
    }

    /**
     * Calls the callback on each parser in list order and returns the first result other than -1.
     * An empty list, or no parser with an answer, gives -1; results of -1 then 6 give 6, and later
     * parsers are skipped. Elements are cast to ImageHeaderParser, and any IOException ends the
     * loop.
     */
    private static int d(List list, g_2 intOperation) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int apply = intOperation.a((ImageHeaderParser) list.get(i));
            if (apply != -1) {
                return apply;
            }
        }
        return -1;
    }

    /**
     * The same search as d, with UNKNOWN as the no-answer value.
     */
    private static ImageHeaderParser.ImageType h(List list, h_2 typeOperation) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType imageTypeApply = typeOperation.a((ImageHeaderParser) list.get(i));
            if (imageTypeApply != ImageHeaderParser.ImageType.UNKNOWN) {
                return imageTypeApply;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * The type counterpart of a, with the same per-parser open and rewind; the pool is only passed
     * to the wrapper stream.
     */
    public static ImageHeaderParser.ImageType e(List list, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final ByteArrayPool byteArrayPool) throws IOException {
        return h(list, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                BufferedStreamWrapper bufferedStreamWrapper = null;
                try {
                    bufferedStreamWrapper = new BufferedStreamWrapper(new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return imageHeaderParser.getType(bufferedStreamWrapper);
                } finally {
                    if (bufferedStreamWrapper != null) {
                        bufferedStreamWrapper.release();
                    }
                    parcelFileDescriptorRewinder.rewindAndGet();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType f(List list, InputStream inputStream, final ByteArrayPool byteArrayPool) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!inputStream.markSupported()) {
            inputStream = new BufferedStreamWrapper(inputStream, byteArrayPool);
        }
        inputStream.mark(5242880);
        final InputStream markedStream = inputStream;
        return h(list, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(markedStream);
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * A null buffer gives UNKNOWN. Unlike c, no pool is taken, since getType receives only the
     * buffer.
     */
    public static ImageHeaderParser.ImageType g(List list, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return h(list, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(byteBuffer);
                } finally {
                    buffer.ByteBufferUtil.rewind(byteBuffer);
                }
            }
        });
    }

    private interface g_2 {
        int a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    private interface h_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException;
    }
}
