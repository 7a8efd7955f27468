/*
 * Builds the about screen: once the layout is set, it fills in the version text from PackageUtils
 * and wires two rows. One row runs a VersionHelper check with the progress flag, and the other
 * opens WebActivity with the terms address in the "url" extra.
 */
package cn.vellara.driverapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.utils.PackageUtils;
import cn.vellara.driverapp.utils.VersionHelper;

/**
 * The app's version, a manual update check and the service terms page.
 */
public class AboutActivity extends BaseActivity {
    TextView tvVersion;
    View layout_check_update;
    View layout_service_terms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity still sends a driver with no stored token to login, since this screen keeps
        // the default needLogin.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        tvVersion = (TextView) findViewById(R.id.tv_version);
        layout_check_update = findViewById(R.id.layout_check_update);
        layout_service_terms = findViewById(R.id.layout_service_terms);

        // version_str is a format string that takes the installed version as its one argument.
        tvVersion.setText(getString(R.string.version_str, PackageUtils.getAppVersion(this)));

        layout_check_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the progress flag the check always runs and also answers "latest version".
                new VersionHelper(AboutActivity.this, true).checkVersion(false);
            }
        });

        layout_service_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, WebActivity.class);
                // WebActivity loads whatever address this extra holds.
                intent.putExtra("url", Urls.SPDocWebUrl);
                startActivity(intent);
            }
        });
    }
}
