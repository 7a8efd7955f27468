/*
 * Builds every server endpoint as a static string when the class loads, starting from a base host.
 * The system property vellara.host, when set, replaces the API host, the web page host and the
 * distance-matrix host alike; otherwise each one falls back to its own default. The strings are
 * computed once, so assigning a new value to BaseHost or SPBaseUrl later does not change URLs
 * already derived from them.
 */
package cn.vellara.driverapp.common;

public class Urls {
    public static String Dev_Host = "http://192.168.1.192:60176";
    public static String Pre_Release_Host = "http://demo-api.example";
    public static String Release_Host = "https://api.example";
    public static String Test_Host = "http://test-api.example";

    /**
     * The property is read only at class load, so it must be set before Urls is first touched.
     */
    public static String BaseHost = System.getProperty("vellara.host", Release_Host);
    public static String BaseUrl = BaseHost + "/api";

    public static String SPBaseUrl = System.getProperty("vellara.host", "https://app.example");
    public static String SPBase_Dev_url = "http://192.168.1.192:53148";
    public static String SPBase_Test_url = "http://test-app.example";

    /**
     * Login and token refresh share the /token path on the bare host, without /api.
     */
    public static String LoginUrl = BaseHost + "/token";
    public static String LogoutUrl = BaseUrl + "/Account/Logout";

    public static String GetUserInfoUrl = BaseUrl + "/Account/GetiCenter";

    public static String UploadPushID = BaseUrl + "/Account/RefreshPushID";

    public static String RefreshTokenUrl = BaseHost + "/token";

    public static String GetOrderListUrl = BaseUrl + "/Order/OrderList";
    public static String GetOrderDetailUrl = BaseUrl + "/Order/OrderDetail";
    public static String GrabOrderUrl = BaseUrl + "/Order/GrabOrder";
    public static String BidOrderUrl = BaseUrl + "/Order/OrderQuote";

    public static String SettingSubQuoteUrl = BaseUrl + "/Account/SetingSubQuote";

    /**
     * All four trip-stage URLs resolve to the same ServiceRecord endpoint, so nothing in the path
     * tells the stages apart.
     */
    public static String StartToGetInLocationUrl = BaseUrl + "/Order/ServiceRecord";
    public static String ArriveToGetInLocationUrl = BaseUrl + "/Order/ServiceRecord";
    public static String StartServiceUrl = BaseUrl + "/Order/ServiceRecord";
    public static String FinishServiceUrl = BaseUrl + "/Order/ServiceRecord";

    public static String GetOrderRouteHistory = BaseUrl + "/Transfer/GetOrderRouteHistory";
    public static String GetTrackHistory = BaseUrl + "/Track/Get";
    public static String GetSnapedRouteHistory = BaseUrl + "/Transfer/GetSnapedRouteHistory";
    public static String MapDirectionUrl = BaseUrl + "/Transfer/GetDirectionData";
    public static String DistanceMatrixUrl = System.getProperty("vellara.host", "http://resource.example") + "/api/google/distancematrix/json";

    /**
     * The web pages sit on SPBaseUrl. Entries containing /# are fragment paths within one page,
     * and the others are separate HTML files.
     */
    public static String RegWebUrl = SPBaseUrl + "/#/register";
    public static String SPDocWebUrl = SPBaseUrl + "/ServiceTerms.html";
    public static String SPContactWebUrl = SPBaseUrl + "/About.html";
    public static String AuthWebUrl = SPBaseUrl + "/#/examine";
    public static String UserInfoWebUrl = SPBaseUrl + "/#/userInfo";
    public static String PickUpCardWebUrl = SPBaseUrl + "/#/pickupcard";
    public static String CarInfoWebUrl = SPBaseUrl + "/#/carInfo";
    public static String CurrentyWebUrl = SPBaseUrl + "/#/currency";
    public static String MessageUrl = BaseUrl + "/Message/List";
    public static String MessageDetailUrl = BaseUrl + "/Message/Detail";

    //upload location
    public static String UploadLocationUrl = BaseUrl + "/App/LocationCheck";
    /**
     * GlobalSettings.init fetches this URL to adjust the location upload intervals.
     */
    public static String SysConfigUrl = BaseUrl + "/App/SysConfig";
    public static String VersionCheckUrl = BaseUrl + "/App/VersionCheck";

    public static String UploadOrderImageUrl = BaseUrl + "/WebUploader/OrderImgUpload";

    public static String ReassignDriverListUrl = BaseUrl + "/Order/ReassignList";
    public static String OrderReasignUrl = BaseUrl + "/Order/OrderReassign";

}
