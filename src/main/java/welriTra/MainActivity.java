/*
 * An Activity whose onCreate only calls the superclass, with no layout or state.
 */
package welriTra;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
