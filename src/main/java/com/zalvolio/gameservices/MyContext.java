package com.zalvolio.gameservices;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * AS3 reaches every game services call through the single "command" function registered here.
 */
public class MyContext extends FREContext {

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        // The AirCommand registers itself with AndroidActivityWrapper for results and state changes.
        functions.put("command", new AirCommand());
        return functions;
    }

    @Override
    public void dispose() {

    }

}
