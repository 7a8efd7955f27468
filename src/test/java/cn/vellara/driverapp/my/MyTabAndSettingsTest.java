/*
 * Drives the main screen's my tab and the settings screen under Robolectric against the StubHost
 * server. It checks what the profile shows before and after the server's reply, where each row of
 * the tab leads, and how the bid-rights toggle, currency and language settings take effect. The
 * reply latch is shared: holdProfileReplies parks each GetiCenter request on it, the first test
 * releases it once the stored profile has been checked, and reset counts it down after every test.
 * The helpers find the my tab among the activity's fragments, read text views, and turn a click
 * into the intent it started.
 */
package cn.vellara.driverapp.my;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.vellara.driverapp.AboutActivity;
import cn.vellara.driverapp.R;
import cn.vellara.driverapp.StubHost;
import cn.vellara.driverapp.WebActivity;
import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.common.UserCenter;
import cn.vellara.driverapp.entity.UserInfo;
import cn.vellara.driverapp.order.OrderListActivity;
import cn.vellara.driverapp.order.historyorder.HistoryOrderActivity;

import com.bumptech.glide.request.Request;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The my tab and the settings, and the profile that a restarted app reads back. */
public class MyTabAndSettingsTest extends StubHost {
    /**
     * A count of one, so the first countDown releases every request waiting in holdProfileReplies
     * and later calls change nothing.
     */
    private final CountDownLatch reply = new CountDownLatch(1);

    @After
    public void reset() throws Exception {
        // Releases any profile request the test left held, so its thread does not sit out the full
        // 120 second wait after the test has ended; where the test already counted down, this does
        // nothing.
        reply.countDown();
    }

    @Test
    public void myTabShowsServerProfileAndOpensItsScreens() throws Exception {
        StubHost.login("driver1", "pass123");
        // What an earlier run left stored, shown until the main screen's profile reload answers.
        UserInfo stored = UserCenter.getInstance(RuntimeEnvironment.getApplication()).mUserInfo;
        // The stored values are made to differ from the server's, so the screen shows which of the
        // two it is reading.
        stored.setName("Old", "Old");
        stored.setAuditStatus(0);
        stored.setDriverAvatar(System.getProperty("vellara.host") + "/avatar.png");
        // Installed before the activity is built, since building it starts the profile reload that
        // must be held.
        holdProfileReplies();
        OrderListActivity main = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        // The third indicator selects the my tab; myTab then finds its fragment among the
        // activity's fragments.
        main.findViewById(R.id.id_indicator_three).performClick();
        final View my = myTab(main).getView();
        // The reload is still held, so the name is the stored "Old" and audit status 0 reads "Not
        // reviewed".
        assertEquals("Old", text(my, R.id.tv_name));
        assertEquals("Not reviewed", text(my, R.id.tv_audit_status));
        // The stand-in serves no picture: Glide's load fails and leaves the default avatar.
        final Request avatar = (Request) my.findViewById(R.id.img_avatar).getTag();
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return avatar.isFailed();
            }
        });
        // The failed load still leaves a drawable on the view, the default avatar.
        assertNotNull(((ImageView) my.findViewById(R.id.img_avatar)).getDrawable());

        // Lets the held GetiCenter reply through; the name turning into the server's value marks
        // the moment the reload has been applied.
        reply.countDown();
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Ming Wang".equals(text(my, R.id.tv_name));
            }
        });
        // After the reload, audit status, class and points all come from the server's reply.
        assertEquals("Approved", text(my, R.id.tv_audit_status));
        assertEquals("Gold", text(my, R.id.tv_class));
        assertEquals("320 points", text(my, R.id.tv_point));

        // click reads the next intent started on main, where the tab's rows start their screens.
        assertEquals(AboutActivity.class.getName(), click(main, my, R.id.layout_about).getComponent().getClassName());
        assertEquals(HistoryOrderActivity.class.getName(), click(main, my, R.id.layout_history_order).getComponent().getClassName());
        // The three web rows all open WebActivity, so web checks that and each row is told apart
        // only by the Urls constant in its url extra.
        assertEquals(Urls.UserInfoWebUrl, web(click(main, my, R.id.layout_userinfo)));
        assertEquals(Urls.CarInfoWebUrl, web(click(main, my, R.id.layout_carinfo)));
        assertEquals(Urls.AuthWebUrl, web(click(main, my, R.id.layout_audit)));

        // The settings item of the tab's menu, as the toolbar shows it.
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_setting));
        // Passes the item through the activity as the options panel would, instead of clicking a
        // toolbar view.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toolbar.getMenu().findItem(R.id.action_setting));
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The order matters: currency, then bid rights, then language last, because the language
     * choice restarts the main screen and every check after it is in Chinese.
     */
    @Test
    public void settingsCurrencyBidRightsAndLanguage() throws Exception {
        StubHost.login("driver1", "pass123");
        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A fresh login shows English and CNY.
        assertEquals("English", settings.tvLanguage.getText().toString());
        assertEquals("CNY", settings.tv_currency.getText().toString());

        settings.layout_currency.performClick();
        assertEquals(Urls.CurrentyWebUrl, web(shadowOf(settings).getNextStartedActivity()));

        // Bid rights off: the server keeps it, and the profile read from it says so.
        final ToggleButton bid = settings.btnBidRights;
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_bid_rights).getVisibility());
        assertTrue(bid.isChecked());
        // The click flips the toggle; the wait below watches the shared in-memory profile until it
        // holds 0.
        bid.performClick();
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserCenter.getInstance(settings).mUserInfo.IsEnableQuotebid == 0;
            }
        });
        // A UserInfo built from the context reads what was stored, so 0 here shows the change was
        // persisted and not only held in memory.
        assertEquals(0, new UserInfo(settings).IsEnableQuotebid);
        final boolean[] updated = new boolean[1];
        // Reloads the profile from the server; had the server not kept the change, this reply
        // would put IsEnableQuotebid back to 1.
        UserCenter.getInstance(settings).updateUserInfo(new UserCenter.onUpdateUserInfoCallback() {
            @Override
            public void updateSuccess() {
                // A one-element array, since the anonymous callback cannot assign a captured
                // local.
                updated[0] = true;
            }

            @Override
            public void updateFailed() {
            }
        });
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return updated[0];
            }
        });
        assertEquals(0, UserCenter.getInstance(settings).mUserInfo.IsEnableQuotebid);
        // The toggle shows the reloaded 0 as unchecked.
        assertEquals(false, bid.isChecked());

        // 简体中文: the main screen opens anew, and it and every screen after it are in Chinese.
        settings.layout_language.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second entry of the language list, the Chinese one, as the restart
        // checks below confirm.
        dialog.getListView().performItemClick(null, 1, 1);
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(OrderListActivity.class.getName(), restart.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, which drop the old task so no screen
        // in the old language remains.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        // Built from the restart intent itself, as the system would start it.
        OrderListActivity main = Robolectric.buildActivity(OrderListActivity.class, restart).setup().get();
        // The tab label 我的 shows the new locale is already in force on the recreated screen.
        assertEquals("我的", text(main.findViewById(R.id.id_indicator_three), R.id.txt_indicator));
        main.findViewById(R.id.id_indicator_three).performClick();
        final View my = myTab(main).getView();
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The reloaded name is now 王明 rather than Ming Wang, so the profile shown follows
                // the chosen language.
                return "王明".equals(text(my, R.id.tv_name));
            }
        });
        assertEquals("审核通过", text(my, R.id.tv_audit_status));
        // A settings screen built after the change reads the language back as 简体中文.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("简体中文", again.tvLanguage.getText().toString());
    }

    /** A restarted app shows the stored currency and bid rights before any reload. */
    @Test
    public void restartedAppReadsBackCurrencyBidRightsAndRole() throws Exception {
        StubHost.login("driver1", "pass123");
        // resetApp is followed by GlobalSettings init, as on app start; the checks below read the
        // profile as that start leaves it, with no server reload in between.
        StubHost.resetApp();
        GlobalSettings.getInstance().init(RuntimeEnvironment.getApplication());

        UserInfo info = UserCenter.getInstance(RuntimeEnvironment.getApplication()).mUserInfo;
        assertEquals("CNY", info.Currency);
        assertEquals(1, info.IsEnableQuotebid);
        assertEquals(1, info.Role);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("CNY", settings.tv_currency.getText().toString());
        // The bid rights row is shown and checked from the stored values alone.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_bid_rights).getVisibility());
        assertTrue(settings.btnBidRights.isChecked());
    }

    /** Profile requests wait until the test lets them through, as a slow network would have them. */
    private void holdProfileReplies() throws Exception {
        // Only GetiCenter requests wait; every other request proceeds at once.
        StubHost.intercept(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                if (chain.request().url().encodedPath().endsWith("/Account/GetiCenter")) {
                    try {
                        // await returns after 120 seconds even if never released, and the request
                        // then proceeds.
                        reply.await(120, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // An interrupt becomes an IOException, the checked type intercept may
                        // throw, so the request fails instead of going through.
                        throw new IOException(e);
                    }
                }
                return chain.proceed(chain.request());
            }
        });
    }

    /**
     * Scans only the activity's top-level fragments and fails with an AssertionError if no
     * MyFragment is among them.
     */
    private static MyFragment myTab(OrderListActivity main) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyFragment) {
                return (MyFragment) f;
            }
        }
        throw new AssertionError("no My tab");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Each call takes one intent from the started queue, so an earlier intent left unread would be
     * returned instead of the one from this click.
     */
    private static Intent click(Activity activity, View root, int id) {
        root.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String web(Intent intent) {
        // Fails unless the intent targets WebActivity, then returns its url extra.
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }
}
