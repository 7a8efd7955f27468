/*
 * Checks two screens opened on order T1004 after login: reassigning the order to another driver,
 * and attaching photos to it. start() builds either screen with the orderno extra. choose() taps a
 * grid cell, presses a button in the dialog that appears, and returns whatever screen that
 * started. Each flow ends by reading the order back with OrderDetailTest.serverOrder to see the
 * effect on the server.
 */
package cn.vellara.driverapp.order.servicingorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.StubHost;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.order.OrderDetailTest;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Reassigning an order and the order photos, opened for driver1's T1004 as the service screens open them. */
public class DispatchAndPhotosTest extends StubHost {
    @Before
    public void seed() throws Exception {
        StubHost.login("driver1", "pass123");
    }

    @Test
    public void reassignToTickedDriver() throws Exception {
        final DispatchOrderActivity dispatch = start(DispatchOrderActivity.class);
        final ListView drivers = dispatch.findViewById(R.id.listview);
        // The driver list loads over HTTP, so the test waits until it shows one row.
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return drivers.getChildCount() == 1;
            }
        });

        // Submitting with no driver ticked shows the first error tip as the dialog message.
        dispatch.findViewById(R.id.btn_submit).performClick();
        assertEquals(dispatch.getString(R.string.dispatch_order_err_tip1), OrderDetailTest.dialogMessage());

        // Ticking the row's checkbox and submitting again finishes the screen with result code 1
        // and sets T1004's DriverUid to 1002 on the server.
        drivers.getChildAt(0).findViewById(R.id.cbx_check).performClick();
        dispatch.findViewById(R.id.btn_submit).performClick();
        OrderDetailTest.waitFinishing(dispatch);
        assertEquals(1, shadowOf(dispatch).getResultCode());
        assertEquals(1002L, ((Number) OrderDetailTest.serverOrder("T1004").get("DriverUid")).longValue());
    }

    @Test
    public void noDriversWithoutData() throws Exception {
        StubHost.noData(Urls.ReassignDriverListUrl);
        DispatchOrderActivity dispatch = start(DispatchOrderActivity.class);
        // Lets the empty reply arrive before the row count is read.
        StubHost.waitForHttp();
        assertEquals(0, ((ListView) dispatch.findViewById(R.id.listview)).getCount());
    }

    @Test
    public void photosAddDeleteUpload() throws Exception {
        OrderPhotoUploadActivity photos = start(OrderPhotoUploadActivity.class);
        photos.findViewById(R.id.btn_ok).performClick();
        assertEquals(photos.getString(R.string.please_choose_photo_first), OrderDetailTest.dialogMessage());

        GridView grid = photos.findViewById(R.id.gridview);
        // Cell 0 of the empty grid with the positive button opens the camera. Its result carries
        // an 8x8 bitmap under the data extra.
        Intent camera = choose(photos, grid, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(photos).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // Cell 1 with the negative button opens the picker. The picked content URI is backed by
        // eight bytes through the shadow content resolver, so the screen has something to read.
        Intent album = choose(photos, grid, 1, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_PICK, album.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(photos.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
        shadowOf(photos).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
        // After two photos are added, the grid has three cells.
        assertEquals(3, grid.getAdapter().getCount());

        // With photos present, cell 0 and the positive button remove a photo, so the count drops
        // to 2.
        choose(photos, grid, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, grid.getAdapter().getCount());

        // Uploading finishes with result code 1, and the server's Photos value for T1004 becomes
        // 1.
        photos.findViewById(R.id.btn_ok).performClick();
        OrderDetailTest.waitFinishing(photos);
        assertEquals(1, shadowOf(photos).getResultCode());
        assertEquals(1L, ((Number) OrderDetailTest.serverOrder("T1004").get("Photos")).longValue());
    }

    static <T extends Activity> T start(Class<T> type) {
        // Every screen here works on T1004. setup() takes it through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("orderno", "T1004");
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps a grid cell and a button of the dialog it opens; returns the screen it starts, if any. */
    static Intent choose(Activity activity, GridView grid, int cell, int button) {
        // The same index serves as both position and id.
        grid.performItemClick(null, cell, cell);
        // Idles the main looper so the dialog opened by the click is showing before its button is
        // pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles again so an activity start posted by the button is recorded. The return is null
        // when nothing started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
