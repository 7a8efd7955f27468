/*
 * Holds one driver's record, built from a JSON object by turning it back into text and letting
 * Gson copy matching keys onto the public fields.
 */
package cn.vellara.driverapp.entity;

import com.google.gson.Gson;

import org.json.JSONObject;

public class DriverInfo {

    public long Id;
    public String Name;
    public String ContactPhone;
    /**
     * Being transient, Gson skips this field when reading, so it is false after fromJSON.
     */
    public transient boolean isCheck;
    public int Grade;
    public String GradeDesc;
    public String CarTypeList;

    public DriverInfo(){

    }

    public static DriverInfo fromJSON(JSONObject jsonObject){
        return new Gson().fromJson(jsonObject.toString(), DriverInfo.class);
    }
}
