/*
 * Stand-in for the AIR runtime's FREFunction: a native function the AIR app calls through its
 * extension context.
 */
package com.adobe.fre;

public interface FREFunction {

    FREObject call(FREContext context, FREObject[] args);
}
