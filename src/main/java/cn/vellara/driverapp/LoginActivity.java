/*
 * Runs the login screen. The login button shows the progress dialog and hands the trimmed user
 * name and the password, as typed, to UserCenter.Login. On success the dialog closes, the order
 * list opens and this screen finishes. On failure an error dialog takes the progress dialog's
 * place. The register link opens the register page in WebActivity.
 */
package cn.vellara.driverapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.common.UserCenter;
import cn.vellara.driverapp.order.OrderListActivity;

/**
 * Login with user name and password. Success opens the main screen; a register link opens the
 * register page.
 */
public class LoginActivity extends BaseActivity {
    EditText edtUserName;
    EditText edtPassword;
    Button btnLogin;
    TextView tvRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        edtUserName = (EditText) findViewById(R.id.edt_username);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        btnLogin = (Button) findViewById(R.id.btn_login);
        tvRegister = (TextView) findViewById(R.id.tv_register);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up until one of the two callbacks below runs.
                showProgressDialog();
                // Only the user name is trimmed, so spaces around the password count as part of
                // it.
                UserCenter.getInstance(LoginActivity.this).Login(edtUserName.getText().toString().trim(),
                        edtPassword.getText().toString(), new UserCenter.onLoginCallback() {
                            @Override
                            public void LoginSuccess() {
                                dissmissProgressDialog();
                                startActivity(new Intent(LoginActivity.this, OrderListActivity.class));
                                // Finishing keeps Back on the main screen from returning here.
                                finish();
                            }

                            @Override
                            public void LoginFailed(String error) {
                                // A network failure comes without a message.
                                if (TextUtils.isEmpty(error)) {
                                    error = getString(R.string.net_error_msg);
                                }
                                // showErrorDialog closes the progress dialog before it shows the
                                // message.
                                showErrorDialog(error);
                            }
                        });
            }
        });

        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                // WebActivity skips the login check, so the page opens without a token.
                intent.putExtra("url", Urls.RegWebUrl);
                startActivity(intent);
            }
        });
    }

    @Override
    protected boolean needLogin() {
        // With the default true, BaseActivity.onCreate would find no token here and open
        // LoginActivity again, finishing this one, so the screen would keep reopening itself.
        return false;
    }

    /**
     * The login screen stays open when a late reply of the old session reports logout or an
     * expired token.
     */
    @Override
    protected void onLogoutCall(boolean kickout) {
    }
}
