/*
 * Stand-in for ZBar (net.sourceforge.zbar): the served aar holds only device-native libraries,
 * which cannot load here. Only the members GetQRFragment calls; decoding hands on to ZXing core.
 */
package net.sourceforge.zbar;

public class Config {
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
