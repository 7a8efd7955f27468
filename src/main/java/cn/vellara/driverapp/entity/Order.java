/*
 * Represents one service order, built by Gson from a JSON object and then completed by
 * initLocalData. initLocalData parses the "lat,lng" text fields into numeric coordinates, for the
 * order and, on day-rent orders, for each of its Travels. It then picks currentTravel as the first
 * travel not yet finished. getStatusRes and getProductTypeName turn the numeric status and product
 * codes into string resources for display.
 */
package cn.vellara.driverapp.entity;

import android.content.Context;
import android.text.TextUtils;

import cn.vellara.driverapp.R;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Order implements Serializable {
    /**
     * These status values match those in Travels, and getStatusRes maps each one to a string
     * resource.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_DRIVER_STARTED = 1;
    public static final int STATUS_WAIT_FOR_SERVICE = 2;
    public static final int STATUS_SERVICE_STARTED = 3;
    public static final int STATUS_SERVICE_FINISHED = 4;
    public static final int STATUS_CANCELED = -1;

    /**
     * Product type codes; getProductTypeName gives each one its name.
     */
    public static final int OrderTypeTransferPickup = 1;
    public static final int OrderTypeTransferDropoff = 2;
    public static final int OrderTypePoint2Point = 3;
    public static final int OrderTypeDayRent = 4;
    /**
     * Holds one of the STATUS_ codes; getStatusRes shows any other value as a new order.
     */
    public int ServiceStatus;
    public String OrderNo = "";
    public int ProductType;
    public int Adults;
    public int Children;
    public int BaggageCount;
    public String PassengerName = "";
    public String PassengerMobile="";
    public int PlatformPartner;
    public String UseTime;
    public String From = "";
    public String To = "";
    public String Remark;

    public int DispatchType;
    public boolean IsNewAssign;
    public float ExceedingKilometersFee;
    public float ExceedingTimeFee;

    /**
     * Set only when getLastUnFinishedTravel finds a match, so it keeps its old value when every
     * travel is finished or the list is empty.
     */
    public int currentTravelIndex;
    public Travels currentTravel;

    /**
     * Starts empty so that JSON without a Travels key still leaves a list to iterate.
     */
    public List<Travels> Travels = new ArrayList<>();

    public String ModelType;//车型
    public String CityName;//城市名称
    public List<String> AdditionalServices;//附加服务名称
    public String FlightNumber;//航班号

    public String QuoteCurrency;//货币符号
    public double QuotePrice=0;
    public double QuoteExtendPrice=0;//加价费用
    public String QuoteExtendPriceCurrency;//加价币种
    public long QuoteEndTime;//投标结束时间点(时间戳)
    public int UseDays;//包车：用车天数

    /**
     * Filled by initLocalData from FromLatLng and ToLatLng; they stay at 0 when those strings are
     * empty or malformed.
     */
    public double FromLat;
    public double FromLng;
    public double ToLat;
    public double ToLng;
    public String FromLatLng;

    public String ToLatLng;

    public boolean IsShowPrice;

    public long BeginServiceTime = 0;
    public long EndServiceTime = 0;

    public Order() {
    }

    /**
     * Gson fills only the fields whose names match JSON keys, so initLocalData must run afterwards
     * to derive the coordinates and the current travel.
     */
    public static Order fromJSON(JSONObject jsonObject) {
        Order order = new Gson().fromJson(jsonObject.toString(), Order.class);
        order.initLocalData();
        return order;
    }

    /**
     * Example: FromLatLng "31.2,121.5" splits into two parts, giving FromLat 31.2 and FromLng
     * 121.5. A string with no comma, or with more than one, leaves the coordinates unchanged. A
     * non-numeric part throws NumberFormatException out of fromJSON.
     */
    private void initLocalData(){
        if(!TextUtils.isEmpty(FromLatLng)) {
            String[] parts = FromLatLng.split(",");
            if(parts.length == 2) {
                FromLat = Double.parseDouble(parts[0]);
                FromLng = Double.parseDouble(parts[1]);
            }
        }

        if(!TextUtils.isEmpty(ToLatLng)) {
            String[] parts = ToLatLng.split(",");
            if(parts.length == 2) {
                ToLat = Double.parseDouble(parts[0]);
                ToLng = Double.parseDouble(parts[1]);
            }
        }

        // Only day-rent orders get their travel coordinates parsed; for other product types the
        // travel coordinates stay as Gson left them.
        if(isDayRent()){
            for(int i = 0; i < this.Travels.size(); i++){
                Travels travel = this.Travels.get(i);
                if(!TextUtils.isEmpty(travel.FromLatLng)) {
                    String[] parts = travel.FromLatLng.split(",");
                    if(parts.length == 2) {
                        travel.FromLat = Double.parseDouble(parts[0]);
                        travel.FromLng = Double.parseDouble(parts[1]);
                    }
                }

                if(!TextUtils.isEmpty(travel.ToLatLng)) {
                    String[] parts = travel.ToLatLng.split(",");
                    if(parts.length == 2) {
                        travel.ToLat = Double.parseDouble(parts[0]);
                        travel.ToLng = Double.parseDouble(parts[1]);
                    }
                }
            }
        }

        this.updateCurrentTravel();
    }

    public boolean isDayRent() {
        return this.ProductType == OrderTypeDayRent;
    }

    /**
     * Any status value outside the six known codes falls back to the new-order text.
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

    /**
     * Call this again after a travel's ServiceStatus changes, so that currentTravel follows it; it
     * becomes null when no travel is unfinished.
     */
    public void updateCurrentTravel(){
        this.currentTravel = getLastUnFinishedTravel();
    }

    /**
     * Scans from index 0 and returns the first travel whose status is not finished, so canceled
     * travels also count. Example: statuses [4, 4, 1, 0] return index 2 and set currentTravelIndex
     * to 2.
     */
    private Travels getLastUnFinishedTravel(){
        if(Travels != null) {
            for (int i = 0; i < this.Travels.size(); i++) {
                if (this.Travels.get(i).ServiceStatus != STATUS_SERVICE_FINISHED) {
                    currentTravelIndex = i;
                    return this.Travels.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Resolves the localized name through the given Context, so it needs a Context that can reach
     * the app's resources.
     */
    public String getProductTypeName(Context context){

        // Any other type yields an empty string.
        switch (this.ProductType){
            case OrderTypeTransferPickup:
                return context.getString(R.string.jieji);
            case OrderTypeTransferDropoff:
                return context.getString(R.string.songji);
            case OrderTypePoint2Point:
                return context.getString(R.string.point2point);
            case OrderTypeDayRent:
                return context.getString(R.string.dayrent);
            default:
                return "";
        }
    }
}
