/*
 * Closes at once, handing a fixed result code back to whichever activity started it for a result.
 */
package dk.prilemex.smartplaces;

import android.app.Activity;
import android.os.Bundle;

public class RestartActivity extends Activity {
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(1231230908);
		finish();
	}
}
