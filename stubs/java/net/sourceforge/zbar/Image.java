/*
 * Stand-in for ZBar (net.sourceforge.zbar): the served aar holds only device-native libraries,
 * which cannot load here. Only the members GetQRFragment calls; decoding hands on to ZXing core.
 */
package net.sourceforge.zbar;

/** A camera frame: only the "Y800" format (the grey luminance plane) is read. */
public class Image {

    final int width;
    final int height;
    final String format;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
