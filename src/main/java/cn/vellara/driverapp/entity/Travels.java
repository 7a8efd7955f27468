/*
 * Describes one leg of an order, with pickup and arrival places, a pickup day and time, and its
 * own service status. Its status codes have the same values as Order's. Order.initLocalData fills
 * the numeric coordinates from the LatLng strings for day-rent orders, and Order uses
 * ServiceStatus here to choose its current travel.
 */
package cn.vellara.driverapp.entity;

import cn.vellara.driverapp.R;

import java.io.Serializable;

public class Travels implements Serializable {
    public static final int STATUS_NEW = 0;
    public static final int STATUS_DRIVER_STARTED = 1;
    public static final int STATUS_WAIT_FOR_SERVICE = 2;
    public static final int STATUS_SERVICE_STARTED = 3;
    public static final int STATUS_SERVICE_FINISHED = 4;
    public static final int STATUS_CANCELED = -1;

    /**
     * Serializable, so that a Travels object can be written out together with the Order that holds
     * it.
     */
    public int Id;
    public int ServiceStatus;
    public String DepartureAddress;
    public String DepartureLocationName;
    public String ArriveAddress;
    public String ArriveLocationName;
    public String PickupTime;
    public String JourneyDetails;
    public String ProductName;
    public String FromLatLng;
    public double FromLat;
    public double FromLng;
    public String ToLatLng;
    public double ToLat;
    public double ToLng;
    public String DayDate;
    public int DayIndex;

    public long BeginServiceTime;
    public long EndServiceTime;

    /**
     * Joins the day and the time with one space; a null part prints as "null", so a missing
     * DayDate with PickupTime "09:00" gives "null 09:00".
     */
    public String getDateTime() {
        return DayDate + " " + PickupTime;
    }

    /**
     * Returns the same resource for each status as Order.getStatusRes, and an unknown value shows
     * as a new order.
     */
    public int getStatusRes() {
        if (ServiceStatus == STATUS_NEW)
            return R.string.new_order;
        else if (ServiceStatus == STATUS_DRIVER_STARTED)
            return R.string.status_driver_started;
        else if (ServiceStatus == STATUS_WAIT_FOR_SERVICE)
            return R.string.status_wait_for_service;
        else if (ServiceStatus == STATUS_SERVICE_STARTED)
            return R.string.status_service_started;
        else if (ServiceStatus == STATUS_SERVICE_FINISHED)
            return R.string.status_service_finished;
        else if (ServiceStatus == STATUS_CANCELED)
            return R.string.status_canceled;

        return R.string.new_order;
    }
}
