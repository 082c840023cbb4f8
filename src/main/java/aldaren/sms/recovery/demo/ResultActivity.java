/*
 * Empty activity that adds nothing to the behaviour AppCompatActivity provides.
 */
package aldaren.sms.recovery.demo;

import android.support.v7.app.AppCompatActivity;

public class ResultActivity extends AppCompatActivity {

}
