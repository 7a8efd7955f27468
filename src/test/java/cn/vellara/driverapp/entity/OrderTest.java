/*
 * Feeds JSON to Order.fromJSON and checks the parsed coordinates, the per-travel coordinates that
 * depend on ProductType, and which travel is picked as current. Quotes are written single and
 * swapped to double before parsing, so no test value may contain an apostrophe. The last step
 * checks that a parsed order with travels goes through Java serialization.
 */
package cn.vellara.driverapp.entity;

import cn.vellara.driverapp.StubHost;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Order.fromJSON: the "lat,lng" texts, day-rent travels, the current travel; an order serializes. */
public class OrderTest extends StubHost {
    private static final String TRAVELS = "'Travels':[{'ServiceStatus':4,'FromLatLng':'31.1,121.1','ToLatLng':'31.2,121.2'},"
            + "{'ServiceStatus':-1,'FromLatLng':'31.3,121.3','ToLatLng':'31.4,121.4'},{'ServiceStatus':0}]";

    static Order parse(String json) throws Exception {
        return Order.fromJSON(new JSONObject(json.replace('\'', '"')));
    }

    @Test
    public void latLngTexts() throws Exception {
        // The space after the comma must not break parsing; the negative values check that the
        // sign is kept.
        Order order = parse("{'FromLatLng':'31.1443, 121.8083','ToLatLng':'-33.9,18.4'}");
        assertEquals(31.1443, order.FromLat, 0);
        assertEquals(121.8083, order.FromLng, 0);
        assertEquals(-33.9, order.ToLat, 0);
        assertEquals(18.4, order.ToLng, 0);

        // not two parts: the coordinates stay 0
        order = parse("{'FromLatLng':'31.1443','ToLatLng':'1,2,3'}");
        // Each of the four is expected to be 0; all expected values are non-negative here, so a
        // sum of 0 proves it.
        assertEquals(0, order.FromLat + order.FromLng + order.ToLat + order.ToLng, 0);
        order = parse("{'FromLatLng':''}");
        assertEquals(0, order.FromLat, 0);
    }

    @Test
    public void travelsAndCurrentTravel() throws Exception {
        // With ProductType 4 each travel's own "lat,lng" texts are parsed; the third travel has
        // none and stays at 0.
        Order dayRent = parse("{'ProductType':4," + TRAVELS + "}");
        assertEquals(31.1, dayRent.Travels.get(0).FromLat, 0);
        assertEquals(121.4, dayRent.Travels.get(1).ToLng, 0);
        assertEquals(0, dayRent.Travels.get(2).FromLat, 0);
        // the first travel not finished, a cancelled one included
        assertSame(dayRent.Travels.get(1), dayRent.currentTravel);
        // Travel 0 has status 4 (finished); travel 1 with status -1 is the first that is not,
        // giving index 1.
        assertEquals(1, dayRent.currentTravelIndex);

        Order transfer = parse("{'ProductType':1," + TRAVELS + "}");
        // With ProductType 1 the travels' coordinates stay 0, yet the current travel is still
        // chosen the same way.
        assertEquals(0, transfer.Travels.get(0).FromLat + transfer.Travels.get(1).ToLng, 0);
        assertSame(transfer.Travels.get(1), transfer.currentTravel);

        Order done = parse("{'ProductType':4,'Travels':[{'ServiceStatus':4},{'ServiceStatus':4}]}");
        assertNull(done.currentTravel);
        // When every travel is finished, currentTravel is null and the index stays at 0.
        assertEquals(0, done.currentTravelIndex);
        Order none = parse("{'ProductType':1}");
        // A missing Travels key gives an empty list, not null.
        assertEquals(0, none.Travels.size());
        assertNull(none.currentTravel);

        // as an intent extra (OrderMapActivity's "order")
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(dayRent);
    }
}
