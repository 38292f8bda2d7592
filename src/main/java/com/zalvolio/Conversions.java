/*
 * Converts values between Java and the AIR runtime's FREObject types, between Android Bitmaps and
 * AS3 BitmapData, and from org.json trees into plain Maps and Lists. The FRE converters catch the
 * runtime exceptions they list and return a fallback instead of throwing. The fallback is null for
 * strings, Integers, objects and BitmapData, 0 for doubles, false for booleans, and a partly
 * filled list or array for the array converters. Both bitmap converters use swapRedAndBlue to
 * reorder pixel bytes in place between the two layouts. The JSON converters recurse through toMap
 * and toList and pass string leaves to AirCommand.checkForServerValue.
 */
package com.zalvolio;

import android.graphics.Bitmap;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.zalvolio.firebase.realtimeDB.AirCommand;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conversions {
    /**
     * Returns null when newObject throws FREWrongThreadException, that is, when it is called from
     * the wrong thread. The boolean, int and double converters below work the same way.
     */
    public static FREObject JavaToAir_String(String input) {
        FREObject object = null;
        try {
            object = FREObject.newObject(input);
        } catch (FREWrongThreadException e) {
        }

        return object;
    }

    public static FREObject JavaToAir_Boolean(Boolean input) {
        FREObject object = null;
        try {
            object = FREObject.newObject(input);
        } catch (FREWrongThreadException e) {
        }

        return object;
    }

    public static FREObject JavaToAir_Integer(int input) {
        FREObject object = null;
        try {
            object = FREObject.newObject(input);
        } catch (FREWrongThreadException e) {
        }

        return object;
    }

    public static FREObject JavaToAir_Double(double input) {
        FREObject object = null;
        try {
            object = FREObject.newObject(input);
        } catch (FREWrongThreadException e) {
        }

        return object;
    }

    /**
     * AS3 has no 64-bit integer, so the long goes over as a Number.
     */
    public static FREObject JavaToAir_Long(long input) {
        FREObject object = null;
        try {
            // The cast keeps integers exact only up to 2^53 in magnitude. For example,
            // 9007199254740993 arrives as 9007199254740992.
            object = FREObject.newObject((double) input);
        } catch (FREWrongThreadException e) {
        }

        return object;
    }

    /**
     * Builds an AS3 Array of the list's length and fills it index by index. If setObjectAt fails
     * for an element, that slot is left unset and the loop goes on. If creating an element or the
     * array fails, the work stops and whatever exists is returned, which is null if newArray
     * itself failed.
     */
    public static FREArray JavaToAir_Array_Type_String(ArrayList<String> input) {
        FREArray arr = null;
        int i = 0;
        int lng = input.size();
        try {
            arr = FREArray.newArray(lng);

            for (i = 0; i < lng; i++) {
                FREObject currStr = FREObject.newObject(input.get(i));
                try {
                    arr.setObjectAt(i, currStr);
                } catch (FREInvalidObjectException e) {
                } catch (FRETypeMismatchException e) {
                }
            }

        } catch (IllegalStateException e) {
        } catch (FREASErrorException e) {
        } catch (FREWrongThreadException e) {
        }

        return arr;
    }

    /**
     * Returns null when the value cannot be read as a String, for example an AS3 Number, an
     * invalid object or a call from the wrong thread.
     */
    public static String AirToJava_String(FREObject input) {
        String msg = null;
        try {
            msg = input.getAsString();
        } catch (IllegalStateException e) {
        } catch (FRETypeMismatchException e) {
        } catch (FREInvalidObjectException e) {
        } catch (FREWrongThreadException e) {
        }
        return msg;
    }

    /**
     * The int is boxed so that null can mark a failed read. AirToJava_Double below cannot tell a
     * failure from 0.
     */
    public static Integer AirToJava_Integer(FREObject input) {
        Integer value = null;
        try {
            value = input.getAsInt();
        } catch (IllegalStateException e) {
        } catch (FRETypeMismatchException e) {
        } catch (FREInvalidObjectException e) {
        } catch (FREWrongThreadException e) {
        }
        return value;
    }

    /**
     * Starts as 0, so a value that cannot be read as a Number looks the same as an AS3 0.
     */
    public static double AirToJava_Double(FREObject input) {
        double value = 0;
        try {
            value = input.getAsDouble();
        } catch (IllegalStateException e) {
        } catch (FRETypeMismatchException e) {
        } catch (FREInvalidObjectException e) {
        } catch (FREWrongThreadException e) {
        }
        return value;
    }

    /**
     * Starts as false, so a value that cannot be read comes back as AS3 false.
     */
    public static Boolean AirToJava_Boolean(FREObject input) {
        Boolean result = false;
        try {
            result = input.getAsBool();
        } catch (IllegalStateException e) {
        } catch (FRETypeMismatchException e) {
        } catch (FREInvalidObjectException e) {
        } catch (FREWrongThreadException e) {
        }
        return result;
    }

    /**
     * Converts each element through AirToJava_String, so an element that is not a String becomes a
     * null entry. If reading the array throws one of the caught exceptions, the elements read
     * before it are returned.
     */
    public static ArrayList<String> AirToJava_Array_Type_String(FREObject input) {
        FREArray array = (FREArray) input;
        ArrayList<String> arr = new ArrayList<String>();
        int i = 0;
        try {
            for (i = 0; i < array.getLength(); i++) {
                FREObject obj = array.getObjectAt(i);
                String str = AirToJava_String(obj);
                arr.add(str);
            }

        } catch (FREInvalidObjectException e) {
        } catch (FREWrongThreadException e) {
        }

        return arr;
    }

    /**
     * Works like the String version. Elements that are not ints become null entries, so a caller
     * that unboxes them must allow for null.
     */
    public static ArrayList<Integer> AirToJava_Array_Type_Integer(FREObject input) {
        FREArray array = (FREArray) input;
        ArrayList<Integer> arr = new ArrayList<Integer>();
        int i = 0;
        try {
            for (i = 0; i < array.getLength(); i++) {
                FREObject obj = array.getObjectAt(i);
                Integer value = AirToJava_Integer(obj);
                arr.add(value);
            }

        } catch (FREInvalidObjectException e) {
        } catch (FREWrongThreadException e) {
        }

        return arr;
    }

    public static FREBitmapData javaToAs3Bitmap(Bitmap bitmap) {
        FREBitmapData freBitmapData = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Byte[] fillColor = {15, 15, 15, 15};
            // Creates transparent BitmapData with the Bitmap's width and height, and the pixel
            // copy below writes into it.
            freBitmapData = FREBitmapData.newBitmapData(bitmap.getWidth(), bitmap.getHeight(), true, fillColor);
            // getBits is only valid between acquire and release. The Bitmap's R, G, B, A bytes
            // are copied and turned into AS3's B, G, R, A, and any exception returns whatever was
            // built so far, possibly null.
            freBitmapData.acquire();
            bitmap.copyPixelsToBuffer(freBitmapData.getBits());
            swapRedAndBlue(freBitmapData.getBits());
            freBitmapData.release();
        } catch (Exception e) {
        }

        return freBitmapData;
    }

    /**
     * AS3's B, G, R, A pixels are copied as R, G, B, A into an ARGB_8888 Bitmap, so the buffer
     * needs width*height*4 bytes; for 100x40 that is 16000 bytes. A failure before createBitmap
     * returns null.
     */
    public static Bitmap AirToJava_Bitmap(FREObject input) {
        Bitmap result = null;
        try {
            FREBitmapData inputValue = (FREBitmapData) input;
            inputValue.acquire();
            // Width and height are read under one acquire/release pair and the pixels under a
            // second one, because getBits is also only valid while acquired.
            int srcWidth = inputValue.getWidth();
            int srcHeight = inputValue.getHeight();
            inputValue.release();
            inputValue.acquire();
            ByteBuffer inPixels = inputValue.getBits();
            result = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
            // The pixels are copied into a new heap buffer before swapping, so the AS3
            // BitmapData's own bytes keep their order. The put leaves the copy's position at its
            // end, and swapRedAndBlue rewinds it so copyPixelsFromBuffer reads from byte 0.
            result.copyPixelsFromBuffer(swapRedAndBlue(ByteBuffer.allocate(inPixels.capacity()).put(inPixels)));
            inputValue.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (FREInvalidObjectException e) {
            e.printStackTrace();
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * AS3 keeps a pixel as a 32-bit ARGB value in little-endian order, B, G, R, A, where a Bitmap
     * keeps R, G, B, A: this swaps the first and third byte of each pixel, in place.
     */
    private static ByteBuffer swapRedAndBlue(ByteBuffer pixels) {
        // Uses absolute get and put, so the loop does not move the position. The i + 2 bound skips
        // a trailing partial pixel: with capacity 10, the pixels at 0 and 4 are swapped and bytes
        // 8 and 9 are left as they are.
        for (int i = 0; i + 2 < pixels.capacity(); i += 4) {
            byte first = pixels.get(i);
            pixels.put(i, pixels.get(i + 2));
            pixels.put(i + 2, first);
        }
        // Resets the position to 0 for the caller, which matters when a bulk put has left it at
        // the end.
        pixels.rewind();
        return pixels;
    }

    /**
     * A null array gives an empty list instead of throwing.
     */
    public static List<Object> jsonToList(JSONArray json) throws JSONException {
        List<Object> retList = new ArrayList<Object>();
        if (json != null) {
            retList = toList(json);
        }
        return retList;
    }

    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        // Compared against the JSONObject.NULL sentinel, so a JSON null gives an empty map.
        if (json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Recurses through nested objects and arrays, turning a JSON tree into nested Maps and Lists.
     * Numbers, booleans and JSONObject.NULL are stored exactly as org.json returned them.
     */
    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object o = object.get(key);

            if (o instanceof JSONArray) {
                o = toList((JSONArray) o);
            } else if (o instanceof JSONObject) {
                o = toMap((JSONObject) o);
            } else if (o instanceof String) {
                String value = (String) o;
                // Inside objects an empty string is stored as null, so {"a": ""} gives a map with
                // key a mapped to null. toList does not do this.
                if (value.length() < 1) {
                    o = null;
                } else {
                    o = AirCommand.checkForServerValue(value);
                }
            }
            map.put(key, o);
        }
        return map;
    }

    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();

        for (int i = 0; i < array.length(); i++) {
            Object o = array.get(i);

            if (o instanceof JSONArray) {
                o = toList((JSONArray) o);
            } else if (o instanceof JSONObject) {
                o = toMap((JSONObject) o);
            } else if (o instanceof String) {
                String value = (String) o;
                // Every string here goes to checkForServerValue, empty ones included, unlike in
                // toMap.
                o = AirCommand.checkForServerValue(value);
            }
            list.add(o);
        }
        return list;
    }
}
