/*
 * Builds a small JPEG thumbnail of an image file in two decode passes over the same file
 * descriptor. A bounds-only pass reads the size, and computeSampleSize turns that size into a
 * subsampling factor. A second pass then decodes the reduced pixels. The bitmap is turned to match
 * the file's EXIF orientation and compressed at quality 80. A missing file, a cancelled or
 * unreadable header, or a failed pixel decode gives null.
 */
package com.brivelor.cloud.storage.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageThumbnailUtil {
    /**
     * Target edge length in pixels; together with the 512*200 pixel cap it decides how coarse the
     * subsampling is.
     */
    public final static int TARGET_SIZE_MINI_THUMBNAIL = 320;

    public static byte[] createImageThumbnail(String filePath) throws IOException {
        File image = new File(filePath);
        byte[] thumbBytes = null;

        if (!image.exists()) {
            return thumbBytes;
        }

        FileInputStream stream = null;
        ByteArrayOutputStream outstream = null;
        Bitmap bitmap = null;
        try {
            stream = new FileInputStream(image);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, BitmapFactory fills outWidth and outHeight without
            // allocating pixels, leaving them -1 when the header can't be decoded.
            options.inJustDecodeBounds = true;

            FileDescriptor fd = stream.getFD();
            BitmapManager.instance().decodeFileDescriptor(fd, options);

            if (!options.mCancel && options.outWidth != -1 && options.outHeight != -1) {
                // 102400 pixels is the cap on the sampled bitmap's area; computeRawSampleSize
                // turns it into a lower bound on the factor.
                final int maxPixels = 512 * 200;

                options.inSampleSize = computeSampleSize(options,
                        TARGET_SIZE_MINI_THUMBNAIL, maxPixels);
                // Must be cleared before the second pass, or that decode would again return only
                // the bounds.
                options.inJustDecodeBounds = false;

                options.inDither = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapManager.instance().decodeFileDescriptor(fd, options);
                if (bitmap == null) {
                    // The pixel decode was cancelled or failed: no thumbnail.
                    return null;
                }

                int orientation = getExifOrientation(filePath);
                bitmap = rotateBitmap(bitmap, orientation);

                outstream = new ByteArrayOutputStream();
                // Quality is 80 of 100; only the compressed bytes are returned, not the bitmap.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outstream);
                thumbBytes = outstream.toByteArray();
            }
        } finally {
            closeQuietly(stream);
            closeQuietly(outstream);
        }
        return thumbBytes;
    }

    /**
     * Rounds the raw factor up to a power of two when it is at most 8, otherwise up to a multiple
     * of 8: a 1600x1200 image has raw factor 5, giving 8, and a 4000x3000 image has 11, giving 16.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int targetSize, int maxPixels) {
        int initialSize = computeRawSampleSize(options, targetSize, maxPixels);
        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    /**
     * lowerBound is the smallest factor keeping w*h/factor² at most maxPixels, and upperBound the
     * largest keeping both sides at least targetSize; when they conflict the pixel cap wins. For
     * 1600x1200, lowerBound is ceil(sqrt(1920000/102400)) = 5 and upperBound is min(5, 3) = 3, so
     * 5 is returned. Under 320 on a side, upperBound is 0 and 1 is returned.
     */
    private static int computeRawSampleSize(BitmapFactory.Options options, int targetSize, int maxPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h
                / maxPixels));
        int upperBound = (targetSize == -1) ? 128 : (int) Math.min(Math.floor(w / targetSize),
                Math.floor(h / targetSize));

        if (upperBound < lowerBound) {
            return lowerBound;
        }

        // -1 means no limit on that side; createImageThumbnail always passes 320 and 102400.
        if ((maxPixels == -1) && (targetSize == -1)) {
            return 1;
        } else if (targetSize == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    private static Bitmap rotateBitmap(Bitmap source, int orientation) {
        int rotate = exifOrientationToDegrees(orientation);
        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                    matrix, false);
            // The unrotated bitmap is recycled once the rotated copy exists, so callers must use
            // only the returned bitmap.
            source.recycle();
            source = rotated;
        }
        return source;
    }

    // Returns the raw EXIF orientation value, or 0 if the file cannot be read.
    private static int getExifOrientation(String filepath) {
        int orientation = 0;

        try {
            // A missing tag gives ORIENTATION_NORMAL and a read error gives 0; neither rotates.
            orientation = new ExifInterface(filepath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ex) {
        }

        return orientation;
    }

    /**
     * Only the three pure rotations map to degrees; mirrored orientations and all other values
     * give 0.
     */
    private static int exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Swallows any exception from close, so a failing close in finally cannot replace the caller's
     * result or its own exception.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }
}
