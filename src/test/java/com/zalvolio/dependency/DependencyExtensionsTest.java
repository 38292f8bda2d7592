/*
 * Loads each listed initializer class by name and checks the context lifecycle every one must
 * follow: createContext publishes its context in a public static AS3_CONTEXT, the context's
 * "command" function answers "init" with null, and dispose clears the field again.
 */
package com.zalvolio.dependency;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DependencyExtensionsTest {

    /**
     * Fully qualified names, so each class needs a public no-argument constructor and a public
     * static AS3_CONTEXT field for the reflection below.
     */
    private static final String[] INITIALIZERS = {
            "com.zalvolio.dependency.drive.MyExtension",
            "com.zalvolio.dependency.firebase.analytics.impl.MyExtension",
            "com.zalvolio.dependency.firebase.auth.MyExtension",
            "com.zalvolio.dependency.firebase.database.MyExtension",
            "com.zalvolio.dependency.firebase.database.collection.MyExtension",
            "com.zalvolio.dependency.firebase.measurement.connectorImpl.MyExtension",
            "com.zalvolio.dependency.flags.MyExtension",
            "com.zalvolio.dependency.games.MyExtension",
    };

    @Test
    public void eachExtensionLoadsAndAnswersItsCommand() throws Exception {
        for (String initializer : INITIALIZERS) {
            Class<?> type = Class.forName(initializer);
            FREExtension extension = (FREExtension) type.getDeclaredConstructor().newInstance();
            extension.initialize();
            FREContext context = extension.createContext("");
            // The class name is the failure message, so a failing pass through the loop names the
            // initializer it was testing.
            assertSame(initializer, context, type.getField("AS3_CONTEXT").get(null));

            FREFunction command = context.getFunctions().get("command");
            assertNotNull(initializer, command);
            // A one-element argument array holding the string "init"; the call must return null
            // rather than a value.
            assertNull(command.call(context, new FREObject[] {FREObject.newObject("init")}));

            extension.dispose();
            assertNull(initializer, type.getField("AS3_CONTEXT").get(null));
        }
    }
}
