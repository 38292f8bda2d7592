/*
 * Keeps the live context in the static AS3_CONTEXT, which ImageLoader dispatches through;
 * createContext replaces it and dispose clears it, so dispose needs a context first.
 */
package com.zalvolio.gameservices;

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
