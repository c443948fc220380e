/*
 * Stand-in for ZBar (net.sourceforge.zbar): the served aar holds only device-native libraries,
 * which cannot load here. Only the members GetQRFragment calls; decoding hands on to ZXing core.
 */
package net.sourceforge.zbar;

public class Symbol {

    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
