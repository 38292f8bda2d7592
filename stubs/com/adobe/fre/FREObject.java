/*
 * Stand-in for the AIR runtime's FREObject: holds the Java value of an ActionScript value.
 * Reading it as another type throws FRETypeMismatchException, as the runtime does.
 */
package com.adobe.fre;

public class FREObject {

    private final Object value;

    protected FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(double value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (value != null && !(value instanceof String)) {
            throw new FRETypeMismatchException("not a String: " + value);
        }
        return (String) value;
    }

    /** An AS3 Number converts when it holds a whole value that fits an int. */
    public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof Double && (Double) value == ((Double) value).intValue()) {
            return ((Double) value).intValue();
        }
        throw new FRETypeMismatchException("not an int: " + value);
    }

    public double getAsDouble() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (!(value instanceof Number)) {
            throw new FRETypeMismatchException("not a Number: " + value);
        }
        return ((Number) value).doubleValue();
    }

    public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (!(value instanceof Boolean)) {
            throw new FRETypeMismatchException("not a Boolean: " + value);
        }
        return (Boolean) value;
    }

    /** What the host prints of a returned value. */
    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
