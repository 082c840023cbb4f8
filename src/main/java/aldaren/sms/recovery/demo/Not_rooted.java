/*
 * Shown by Main.start_recovery on unrooted devices; it only sets its layout.
 */
package aldaren.sms.recovery.demo;

import android.app.Activity;
import android.os.Bundle;

public class Not_rooted extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_not_rooted);
	}

}
