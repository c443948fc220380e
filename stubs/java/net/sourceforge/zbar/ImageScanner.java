/*
 * Stand-in for ZBar (net.sourceforge.zbar): the served aar holds only device-native libraries,
 * which cannot load here. Only the members GetQRFragment calls; decoding hands on to ZXing core.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {

    private final List<Symbol> results = new ArrayList<>();

    /** ZXing scans every row and column, whatever density is asked for. */
    public void setConfig(int symbol, int config, int value) {
    }

    /** Decodes the QR code of the frame; returns how many symbols were found (0 or 1). */
    public int scanImage(Image image) {
        results.clear();
        // Every format is read as a Y800 grey plane, and only QR codes are found, where ZBar also
        // reads linear barcodes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                0, 0, image.width, image.height, false);
        try {
            results.add(new Symbol(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText()));
        } catch (ReaderException e) {
            // no QR code in this frame
        }
        return results.size();
    }

    public List<Symbol> getResults() {
        return results;
    }
}
