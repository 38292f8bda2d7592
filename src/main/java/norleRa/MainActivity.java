/*
 * Declares an empty Activity subclass that adds nothing to Activity.
 */
package norleRa;

import android.app.Activity;

public class MainActivity extends Activity {

}
