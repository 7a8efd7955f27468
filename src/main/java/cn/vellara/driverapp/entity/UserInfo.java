/*
 * Mirrors the signed-in user's profile in shared preferences through PreferenceHelper. The
 * constructor loads every field from its preference key, defaulting to 0 or an empty string. Each
 * setter writes the preference first and then the field, so a UserInfo built later reads the new
 * value. The display name is chosen between a stored Chinese name and a stored English name by the
 * current locale setting.
 */
package cn.vellara.driverapp.entity;

import android.content.Context;

import cn.vellara.driverapp.utils.DLog;
import cn.vellara.driverapp.utils.LanguageUtil;
import cn.vellara.driverapp.utils.PreferenceHelper;

import java.util.Locale;

import org.json.JSONObject;

public class UserInfo {
    public int Uid;
    public String Name;
    public int AuditStatus;
    public int DriverType;
    public String DriverClass;
    public int Point;
    public String Avatar;
    public String Currency;
    public int Role;
    public int IsEnableQuotebid;//是否开启投标功能
    /**
     * Kept so that UpdateInfo and each setter can open a new PreferenceHelper for their write.
     */
    private Context mContext;

    /**
     * Preference keys: setName stores the Chinese name under KEY_Name and the English name under
     * KEY_ENNAME.
     */
    private static final String KEY_UID = "key_uid";
    private static final String KEY_Name = "key_username";
    private static final String KEY_ENNAME = "key_enusername";
    private static final String KEY_AUDITSTATUS = "key_auditstatus";
    private static final String KEY_DRIVERTYPE = "key_drivertype";
    private static final String KEY_DRIVERCLASS = "key_driverclass";
    private static final String KEY_DRIVERPOINT = "key_driverpoint";
    private static final String KEY_DRIVERAVATAR = "key_driveravatar";
    private static final String KEY_DRIVERCURRENCY = "key_drivercurrency";
    private static final String KEY_ENABLEQUOTEBID = "key_enablequotebid";
    private static final String KEY_ROLE = "key_role";
    public UserInfo(Context context){
        mContext=context;
        PreferenceHelper helper=new PreferenceHelper(mContext);
        Uid=helper.getIntKey(KEY_UID,0);
        // Only a setting exactly equal to Locale.CHINA (zh_CN) selects the Chinese name; any other
        // locale, including other Chinese variants, gets the English name.
        if(LanguageUtil.getCurrentLocaleSetting(context).equals(Locale.CHINA))
            Name=helper.getStringKey(KEY_Name,"");
        else
            Name=helper.getStringKey(KEY_ENNAME,"");

        AuditStatus=helper.getIntKey(KEY_AUDITSTATUS,0);
        DriverType=helper.getIntKey(KEY_DRIVERTYPE,0);
        DriverClass=helper.getStringKey(KEY_DRIVERCLASS,"");
        Point=helper.getIntKey(KEY_DRIVERPOINT,0);
        Avatar=helper.getStringKey(KEY_DRIVERAVATAR,"");
        Currency=helper.getStringKey(KEY_DRIVERCURRENCY,"");
        IsEnableQuotebid=helper.getIntKey(KEY_ENABLEQUOTEBID,0);
        Role=helper.getIntKey(KEY_ROLE,0);
    }
    /**
     * Reads only the "uid" key. If that key is missing or not an int, getInt throws, and the
     * exception is logged, leaving both Uid and the stored value unchanged.
     */
    public void UpdateInfo(JSONObject jsonObject){
        try {
            PreferenceHelper helper=new PreferenceHelper(mContext);
            Uid=jsonObject.getInt("uid");
            helper.setIntKey(KEY_UID,Uid);
        } catch (Exception e) {
            DLog.e(e.toString());
        }
    }
    /**
     * Both names are stored whatever the locale, so that a UserInfo built after a language switch
     * can pick the other one; the field takes the one that matches the current setting.
     */
    public void setName(String CN,String EN){
        new PreferenceHelper(mContext).setStringKey(KEY_Name,CN);
        new PreferenceHelper(mContext).setStringKey(KEY_ENNAME,EN);
        if(LanguageUtil.getCurrentLocaleSetting(mContext).equals(Locale.CHINA))
            Name= CN;
        else
            Name = EN;
    }
    /**
     * This and the setters below persist the value before updating the field, so the preference
     * stays the source for any new UserInfo.
     */
    public void setAuditStatus(int status){
        new PreferenceHelper(mContext).setIntKey(KEY_AUDITSTATUS,status);
        AuditStatus=status;
    }
    public void setDriverType(int driverType){
        new PreferenceHelper(mContext).setIntKey(KEY_DRIVERTYPE,driverType);
        DriverType=driverType;
    }
    public void setDriverClass(String driverClass){
        new PreferenceHelper(mContext).setStringKey(KEY_DRIVERCLASS,driverClass);
        DriverClass=driverClass;
    }
    public void setDriverPoint(int point){
        new PreferenceHelper(mContext).setIntKey(KEY_DRIVERPOINT,point);
        Point=point;
    }
    public void setDriverAvatar(String url){
        new PreferenceHelper(mContext).setStringKey(KEY_DRIVERAVATAR,url);
        Avatar=url;
    }
    public void setCurrency(String currency){
        new PreferenceHelper(mContext).setStringKey(KEY_DRIVERCURRENCY,currency);
        Currency=currency;
    }
    public void setEnableQuoteBid(int enablequotebid){
        new PreferenceHelper(mContext).setIntKey(KEY_ENABLEQUOTEBID,enablequotebid);
        IsEnableQuotebid=enablequotebid;
    }
    public void setRole(int role){
        new PreferenceHelper(mContext).setIntKey(KEY_ROLE,role);
        Role=role;
    }
}
