/*
 * Opens the order map screen through a detail screen's map button and uses Robolectric shadows to
 * record the calls the app makes on the AMap, its route search and the Google map as strings in
 * one list. The static calls list is shared by all the shadows and cleared in seed;
 * PlayServices.present chooses which map the screen gets and goes back to false after each test.
 * The tests expect AMap markers and a drive route search, a recorded route drawn as a polyline for
 * a finished order, the Google map with a line from the server's route, and no line when the route
 * replies carry no Data.
 */
package cn.vellara.driverapp.order;

import android.content.Context;
import android.content.Intent;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.StubHost;
import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.location.LocationInfo;
import cn.vellara.driverapp.order.orderdetail.TransferOrderDetailActivity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.services.route.RouteSearch;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The order map: pickup and drop-off marks and the drive route, or the recorded route from a
 * finished order. The AMap draws nothing here, so the shadows below note what the app asks of it.
 */
@Config(shadows = {OrderMapTest.MapCalls.class, OrderMapTest.RouteCalls.class, OrderMapTest.PlayServices.class,
        OrderMapTest.GoogleCalls.class, OrderMapTest.GoogleLines.class},
        instrumentedPackages = {"com.amap.api.maps.AMap", "com.amap.api.services.route.RouteSearch",
                "com.google.android.gms.common.GoogleApiAvailability", "com.google.android.gms.maps"})
public class OrderMapTest extends StubHost {
    // Static so the shadow instances Robolectric creates can append to it; entries keep the order
    // the calls were made in.
    static List<String> calls = new ArrayList<>();

    @Before
    public void seed() throws Exception {
        StubHost.login("driver1", "pass123");
        calls.clear();
    }

    @After
    public void amap() {
        // Puts the AMap back as the default for the next test.
        PlayServices.present = false;
    }

    @Test
    public void marksAndRouteOrRecordedRoute() throws Exception {
        mapOf("T1001", 1, 1);
        // The driver's own mark is taken out first, so the comparison covers only the order's
        // marks and route; remove drops one occurrence.
        calls.remove(myMark());
        // Pickup, then drop-off, then one route search between those same two points.
        assertEquals("[mark 31.1443,121.8083, mark 31.2352,121.4751, route 31.1443,121.8083 31.2352,121.4751]", calls.toString());

        calls.clear();
        // Opened with productType 2 and from 4, T1005's recorded route is drawn as mPolyline on
        // the map view and not through a route search.
        final Object map = field(mapOf("T1005", 2, 4), OrderMapActivity.class, "hmapView");
        // Polled because the recorded route is drawn only once its HTTP reply has come back.
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return field(map, map.getClass(), "mPolyline") != null;
            }
        });
        List<?> points = ((Polyline) field(map, map.getClass(), "mPolyline")).getPoints();
        calls.remove(myMark());
        // With the driver's mark removed nothing is left: no order marks or route search for this
        // order.
        assertEquals("[]", calls.toString());
        // Six points, with the first and last checked through LatLng's toString.
        assertEquals(6, points.size());
        assertEquals("lat/lng: (31.2386,121.4903)", points.get(0).toString());
        assertEquals("lat/lng: (31.1508,121.8017)", points.get(5).toString());
    }

    @Test
    public void googleMapMarksAndDrawsTheServersRoute() throws Exception {
        PlayServices.present = true;
        mapOf("T1001", 1, 1);
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The Google line is set only after the server's route reply, hence the wait; 21
                // is the point count of that route.
                return calls.contains("line 21 points");
            }
        });
        calls.remove(myMark());
        assertEquals("[mark 31.1443,121.8083, mark 31.2352,121.4751, line 21 points]", calls.toString());
    }

    /** A reply without Data draws no route, on either map. */
    @Test
    public void noRouteWithoutData() throws Exception {
        // Makes the replies for these three urls come without Data.
        StubHost.noData(Urls.GetOrderRouteHistory, Urls.GetSnapedRouteHistory, Urls.MapDirectionUrl);
        Object map = field(mapOf("T1005", 2, 4), OrderMapActivity.class, "hmapView");
        // Waits for pending requests, so a missing polyline is not merely a late one.
        StubHost.waitForHttp();
        assertEquals(null, field(map, map.getClass(), "mPolyline"));
        // The same screens again on the Google map, where no line entry may appear once both
        // replies are in.
        PlayServices.present = true;
        mapOf("T1005", 2, 4);
        mapOf("T1001", 1, 1);
        StubHost.waitForHttp();
        assertEquals(false, calls.toString().contains("line"));
    }

    /** The map screen as the order's detail screen opens it with its map button. */
    static OrderMapActivity mapOf(String orderNo, int productType, int from) throws Exception {
        // Going through the detail screen gives the map screen the same order extra its map button
        // sends.
        TransferOrderDetailActivity detail = OrderDetailTest.open(TransferOrderDetailActivity.class,
                OrderDetailTest.detailIntent(orderNo, productType, from));
        detail.findViewById(R.id.btn_map).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        return Robolectric.buildActivity(OrderMapActivity.class, intent).setup().get();
    }

    /** The driver's own place, which the map marks too. */
    static String myMark() {
        // Formatted as MapCalls and GoogleCalls format their marks, so the strings compare equal.
        LocationInfo me = GlobalSettings.getInstance().currentLocation;
        return "mark " + me.mLatitude + "," + me.mLongitude;
    }

    // getDeclaredField on the given type, so only fields declared by that exact class are found.
    static Object field(Object target, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Implements(AMap.class)
    public static class MapCalls {
        @RealObject
        AMap real;

        /**
         * Records the position, then runs the real addMarker via directlyOn so the app still gets
         * the map's Marker back.
         */
        @Implementation
        public Marker addMarker(MarkerOptions options) {
            calls.add("mark " + options.getPosition().latitude + "," + options.getPosition().longitude);
            return Shadow.directlyOn(real, AMap.class, "addMarker", ClassParameter.from(MarkerOptions.class, options));
        }
    }

    /** Play services answer SUCCESS once a test says they are there (they answer 9 here). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        static boolean present;

        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            // With present false the answer is SERVICE_INVALID, and the tests then expect the
            // AMap.
            return present ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_INVALID;
        }
    }

    @Implements(GoogleMap.class)
    public static class GoogleCalls {
        @RealObject
        GoogleMap real;

        @Implementation
        public com.google.android.gms.maps.model.Marker addMarker(com.google.android.gms.maps.model.MarkerOptions options)
                throws Exception {
            // The position is read from the options' position field by reflection.
            LatLng at = (LatLng) field(options, options.getClass(), "position");
            calls.add("mark " + at.latitude + "," + at.longitude);
            return Shadow.directlyOn(real, GoogleMap.class, "addMarker",
                    ClassParameter.from(com.google.android.gms.maps.model.MarkerOptions.class, options));
        }
    }

    @Implements(com.google.android.gms.maps.model.Polyline.class)
    public static class GoogleLines {
        @Implementation
        public void setPoints(List<LatLng> points) {
            // Replaces setPoints entirely: only the count is recorded and the points never reach
            // the polyline.
            calls.add("line " + points.size() + " points");
        }
    }

    @Implements(RouteSearch.class)
    public static class RouteCalls {
        @RealObject
        RouteSearch real;

        @Implementation
        public void calculateDriveRouteAsyn(RouteSearch.DriveRouteQuery query) {
            // Records the route's two ends, then still runs the real search through directlyOn.
            calls.add("route " + query.getFromAndTo().getFrom() + " " + query.getFromAndTo().getTo());
            Shadow.directlyOn(real, RouteSearch.class, "calculateDriveRouteAsyn", ClassParameter.from(RouteSearch.DriveRouteQuery.class, query));
        }
    }
}
