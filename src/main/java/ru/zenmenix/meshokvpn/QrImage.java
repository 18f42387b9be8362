/*
 * Reads the text of the QR code in a picked image: the bitmap is decoded from the content
 * resolver, turned into luminance and searched with zxing's QR reader. An image that cannot be
 * decoded or holds no code throws, which the callers report as a QR error.
 */
package ru.zenmenix.meshokvpn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.io.InputStream;

final class QrImage {
    static String read(Context context, Uri image) throws Exception {
        Bitmap bitmap;
        try (InputStream input = context.getContentResolver().openInputStream(image)) {
            bitmap = BitmapFactory.decodeStream(input);
        }
        if (bitmap == null) throw new IOException("Not an image");
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
            new RGBLuminanceSource(width, height, pixels)))).getText();
    }
}
