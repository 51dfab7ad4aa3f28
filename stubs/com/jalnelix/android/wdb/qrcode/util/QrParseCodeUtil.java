// Stands in for the company QR helper QrParseCodeUtil (decodes with zxing core).
package com.jalnelix.android.wdb.qrcode.util;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the image (file path, file:// or http url) on a background thread, decodes the QR code
 * with zxing and calls back on the main thread: onParseSuccess(text) or onParseFail(), then
 * onComplete(). The pixels are read with javax.imageio, since this stand-in runs on the JVM host.
 */
public class QrParseCodeUtil {
    public interface OnParseCodeCallBack {
        void onParseSuccess(String text);

        void onParseFail();

        void onComplete();
    }

    public static void parseCodeByNetUrl(String url, OnParseCodeCallBack callBack) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String text = null;
            try (InputStream in = url.contains("://") ? new URL(url).openStream()
                    : new java.io.FileInputStream(new File(url))) {
                BufferedImage image = javax.imageio.ImageIO.read(in);
                int w = image.getWidth();
                int h = image.getHeight();
                int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
                text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(w, h, pixels)))).getText();
            } catch (Exception e) {
                text = null;
            }
            String found = text;
            main.post(() -> {
                if (found != null) {
                    callBack.onParseSuccess(found);
                } else {
                    callBack.onParseFail();
                }
                callBack.onComplete();
            });
        }, "qr-parse").start();
    }
}
