package com.brivelor.cloud.storage.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Decodes bitmaps for the thumbnail code; one shared instance.
 */
public class BitmapManager {

    private static final BitmapManager INSTANCE = new BitmapManager();

    private BitmapManager() {
    }

    public static BitmapManager instance() {
        return INSTANCE;
    }

    /**
     * Decodes from the descriptor and leaves its read position where it was, so the same
     * descriptor can be decoded again (bounds first, then pixels).
     */
    public Bitmap decodeFileDescriptor(FileDescriptor fd, BitmapFactory.Options options)
            throws IOException {
        // Not closed: closing this stream would close fd.
        FileInputStream in = new FileInputStream(fd);
        // Channel position and stream position are the same, so saving one saves where the decoder
        // starts.
        FileChannel channel = in.getChannel();
        // Saved before decoding, because decodeStream reads ahead. The next decode of fd then
        // starts at the same place.
        long position = channel.position();
        try {
            // Decodes from a stream over fd rather than with BitmapFactory.decodeFileDescriptor,
            // which under Robolectric's legacy graphics closes the descriptor.
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // Restored even when decoding throws. If restoring the position fails, its IOException
            // replaces the decoding error.
            channel.position(position);
        }
    }
}
