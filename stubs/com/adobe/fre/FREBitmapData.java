/*
 * Stand-in for the AIR runtime's FREBitmapData: an ActionScript BitmapData, 4 bytes a pixel (a
 * 32-bit ARGB value in little-endian order: B, G, R, A), whose bits may be read only between
 * acquire and release.
 */
package com.adobe.fre;

import java.nio.ByteBuffer;

public class FREBitmapData extends FREObject {

    private final int width;
    private final int height;
    private final ByteBuffer bits;
    private boolean acquired;

    private FREBitmapData(int width, int height) {
        super(null);
        this.width = width;
        this.height = height;
        this.bits = ByteBuffer.allocate(width * height * 4);
    }

    /**
     * The transparent argument is ignored here, so the fill bytes, alpha included, are stored
     * exactly as given; in AIR, a bitmap made with transparent false is opaque.
     */
    public static FREBitmapData newBitmapData(int width, int height, boolean transparent, Byte[] fillColor)
            throws FREASErrorException, FREWrongThreadException {
        if (width < 1 || height < 1) {
            throw new FREASErrorException("invalid size " + width + "x" + height);
        }
        FREBitmapData data = new FREBitmapData(width, height);
        for (int i = 0; i < width * height * 4; i++) {
            data.bits.put(i, fillColor[i % 4]);
        }
        return data;
    }

    public void acquire() throws FREInvalidObjectException, FREWrongThreadException {
        acquired = true;
    }

    public void release() throws FREInvalidObjectException, FREWrongThreadException {
        acquired = false;
    }

    public int getWidth() throws FREInvalidObjectException, FREWrongThreadException {
        return width;
    }

    public int getHeight() throws FREInvalidObjectException, FREWrongThreadException {
        return height;
    }

    public ByteBuffer getBits() throws FREInvalidObjectException, FREWrongThreadException {
        if (!acquired) {
            throw new IllegalStateException("getBits outside acquire / release");
        }
        bits.rewind();
        return bits;
    }
}
