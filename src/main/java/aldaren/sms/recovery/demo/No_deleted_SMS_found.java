/*
 * Shown when the deleted list has no backed-up messages; it only sets its layout.
 */
package aldaren.sms.recovery.demo;

import android.app.Activity;
import android.os.Bundle;

public class No_deleted_SMS_found extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_deleted__sms_found);
	}

}
