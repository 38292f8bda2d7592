/*
 * Stand-in for the AIR runtime's FREExtension: the initializer class that the runtime loads by
 * name and asks for contexts.
 */
package com.adobe.fre;

public interface FREExtension {

    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
