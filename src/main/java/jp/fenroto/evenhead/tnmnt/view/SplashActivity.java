/*
 * Launcher step that forwards the incoming intent's action and data to TranslucentActivity in a
 * new task, then finishes so it does not stay on the back stack.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        Intent i = new Intent(this, TranslucentActivity.class);
        i.setAction(intent.getAction());
        i.setData(intent.getData());
        final int flags = intent.getFlags();
        // Of the incoming flags, only the URI read and write grants are copied, so the target can
        // still open the passed data.
        i.addFlags(flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
