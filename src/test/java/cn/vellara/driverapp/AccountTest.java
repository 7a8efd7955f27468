package cn.vellara.driverapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.my.SettingActivity;
import cn.vellara.driverapp.order.OrderListActivity;
import cn.vellara.driverapp.utils.TokenUtils;

import java.util.concurrent.Callable;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, log out and being kicked out, the token refresh, the about screen and the web pages. */
public class AccountTest extends StubHost {
    private static final long DAY = 86400000L;

    @Test
    public void loginShowsServerErrorThenOpensOrders() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_register).performClick();
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Urls.RegWebUrl, web.getStringExtra("url"));

        ((EditText) login.findViewById(R.id.edt_username)).setText("driver1");
        ((EditText) login.findViewById(R.id.edt_password)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("The user name or password is incorrect.", message(waitForDialog()));

        ((EditText) login.findViewById(R.id.edt_password)).setText("pass123");
        login.findViewById(R.id.btn_login).performClick();
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertEquals(OrderListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** Logout from the settings after the confirm dialog; the finish-all broadcast closes any screen. */
    @Test
    public void logoutClosesScreensAndOpensLogin() throws Exception {
        StubHost.login("driver1", "pass123");
        OrderListActivity main = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.btn_logout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(setting.getString(R.string.quit_confirm), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(setting.isFinishing());
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(GlobalSettings.getInstance().mToken);
        assertEquals("", TokenUtils.getInstance(main).getToken());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        LocalBroadcastManager.getInstance(login).sendBroadcast(new Intent(BaseActivity.FINISH_ALL_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    /** A 401 reply (TokenExpiredInterceptor) tells the driver, then opens the login screen. */
    @Test
    public void refusedTokenKicksOutToLogin() throws Exception {
        StubHost.login("driver1", "pass123");
        // A token the server no longer accepts: the main screen's requests are answered 401.
        GlobalSettings.getInstance().mToken += "x";
        OrderListActivity main = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        AlertDialog kickout = waitForDialog();
        assertEquals(main.getString(R.string.kickout_msg), message(kickout));

        kickout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(GlobalSettings.getInstance().mToken);
    }

    /**
     * The server issues tokens for 14 days (seed TokenSeconds). The app's clock is SystemClock here
     * (Robolectric instruments the utils, TokenUtils and TimeUtils among them): a day later
     * onResume keeps the token, eight days later it trades the token for a new one.
     */
    @Test
    @Config(instrumentedPackages = "cn.vellara.driverapp.utils")
    public void tokenPastHalfItsLifeIsRefreshedOnResume() throws Exception {
        StubHost.login("driver1", "pass123");
        final String issued = GlobalSettings.getInstance().mToken;
        long now = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(now + DAY);
        ActivityController<OrderListActivity> main = Robolectric.buildActivity(OrderListActivity.class).setup();
        StubHost.waitForHttp();
        assertEquals(issued, GlobalSettings.getInstance().mToken);

        SystemClock.setCurrentTimeMillis(now + 8 * DAY);
        main.pause().resume();
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !issued.equals(GlobalSettings.getInstance().mToken);
            }
        });
        assertEquals(GlobalSettings.getInstance().mToken, TokenUtils.getInstance(main.get()).getToken());
        assertEquals(1001, TokenUtils.getInstance(main.get()).getUserInfoFromToken(GlobalSettings.getInstance().mToken).optInt("uid"));
        // Token parts are URL-safe Base64: {"uid":1001,"n":"?~"}
        assertEquals(1001, TokenUtils.getInstance(main.get()).getUserInfoFromToken("h.eyJ1aWQiOjEwMDEsIm4iOiI_fiJ9.s").optInt("uid"));
    }

    /**
     * The manual check runs even right after the daily one and answers "latest version"; a reply
     * without Data offers nothing.
     */
    @Test
    public void aboutShowsVersionAndManualCheckAnswers() throws Exception {
        StubHost.login("driver1", "pass123");
        GlobalSettings.getInstance().mLastCheckUpdate = System.currentTimeMillis();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.version_str, 7), ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        about.findViewById(R.id.layout_check_update).performClick();
        AlertDialog latest = waitForDialog();
        assertEquals(about.getString(R.string.is_latest_version), message(latest));

        StubHost.noData(Urls.VersionCheckUrl);
        about.findViewById(R.id.layout_check_update).performClick();
        StubHost.waitForHttp();
        assertSame(latest, ShadowDialog.getLatestDialog());
    }

    @Test
    public void webPageLoadsUrlExtra() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", Urls.SPDocWebUrl);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(Urls.SPDocWebUrl, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    private static AlertDialog waitForDialog() throws Exception {
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof AlertDialog && dialog.isShowing();
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
