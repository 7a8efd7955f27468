/*
 * Checks which screen StartActivity opens next, by building it and reading the first activity it
 * started. Location permission is granted before each build; the token case logs in first through
 * StubHost, whose singleton reset after each test keeps the token from carrying into the other
 * test.
 */
package cn.vellara.driverapp;

import android.content.Intent;

import cn.vellara.driverapp.order.OrderListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The launcher opens the login screen without a token, else the main screen. */
public class StartTest extends StubHost {
    @Test
    public void withoutTokenOpensLogin() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // No login here, so UserCenter holds no token.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // true only once the launcher has called finish() on itself.
        assertEquals(true, start.isFinishing());
    }

    @Test
    public void withTokenOpensOrdersWithPushCommand() throws Exception {
        // Stores a token through UserCenter and waits until the login callback runs.
        StubHost.login("driver1", "pass123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class).putExtra("pushcmd", "neworder");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(OrderListActivity.class.getName(), next.getComponent().getClassName());
        // The extra given to the launcher must reach the orders screen unchanged.
        assertEquals("neworder", next.getStringExtra("pushcmd"));
    }
}
