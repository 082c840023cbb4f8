/*
 * Activity with no behaviour of its own beyond what Activity provides.
 */
package aldaren.sms.recovery.demo;

import android.app.Activity;

public class ComposeSmsActivity extends Activity
{
}
