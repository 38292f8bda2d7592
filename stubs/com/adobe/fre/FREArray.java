/*
 * Stand-in for the AIR runtime's FREArray: an ActionScript Array of FREObjects.
 */
package com.adobe.fre;

public class FREArray extends FREObject {

    private final FREObject[] items;

    private FREArray(int length) {
        super(null);
        items = new FREObject[length];
    }

    public static FREArray newArray(int length) throws FREASErrorException, FREWrongThreadException {
        if (length < 0) {
            throw new FREASErrorException("negative array length: " + length);
        }
        return new FREArray(length);
    }

    public long getLength() throws FREInvalidObjectException, FREWrongThreadException {
        return items.length;
    }

    public FREObject getObjectAt(long index) throws FREInvalidObjectException, FREWrongThreadException {
        return items[(int) index];
    }

    public void setObjectAt(long index, FREObject value) throws FREInvalidObjectException, FRETypeMismatchException, FREWrongThreadException {
        items[(int) index] = value;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(items);
    }
}
