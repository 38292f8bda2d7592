/*
 * Entry point of an AIR native extension: each createContext call ignores its type, stores a new
 * MyContext in static AS3_CONTEXT, and dispose disposes then clears it.
 */
package com.zalvolio.dependency.firebase.analytics.impl;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MyExtension implements FREExtension {

    public static FREContext AS3_CONTEXT;

    @Override
    public void initialize() {

    }

    @Override
    public FREContext createContext(String contextType) {
        AS3_CONTEXT = new MyContext();
        return AS3_CONTEXT;
    }

    @Override
    public void dispose() {
        AS3_CONTEXT.dispose();
    	AS3_CONTEXT = null;
    }

}
