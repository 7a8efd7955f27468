/*
 * Requests the permissions passed in the "permissions" extra and, once any one of them is granted,
 * registers MiPush again and closes. Below API level M, or when every permission is already held,
 * it requests nothing.
 */
package cn.vellara.driverapp.push.lib.mi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class PermissionActivity extends Activity {

	private static final int PERMISSION_REQUEST = 1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent intent = getIntent();
			String[] permissions = intent.getStringArrayExtra("permissions");
			for (int i = 0; i < permissions.length; i++) {
				if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
					// On the first ungranted entry the whole array is requested, not only the
					// missing one.
					requestPermissions(permissions, PERMISSION_REQUEST);
					return;
				}
			}
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (requestCode == PERMISSION_REQUEST) {
			boolean isgranted = false;
			// A single granted entry is enough: results {DENIED, GRANTED} still register again.
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					isgranted = true;
				}
			}
			if (isgranted) {
				Log.w("PermissionActivity", "Permissions granted:");
				MiPushService.reInitPush(this);
			}
			this.finish();
		}
	}

}
