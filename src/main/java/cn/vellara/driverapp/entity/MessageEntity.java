/*
 * Holds one message read from a JSON object, where each missing key falls back to an empty string,
 * or to 0 for CreateTime.
 */
package cn.vellara.driverapp.entity;

import org.json.JSONObject;

public class MessageEntity
{
    public String MessageID;
    public String Title;
    public String Message;
    public long CreateTime;
    public String CreateUserName;
    public MessageEntity(JSONObject jsonObject) {
        MessageID = jsonObject.optString("MessageID", "");
        Title = jsonObject.optString("Title", "");
        Message = jsonObject.optString("Message", "");
        CreateTime = jsonObject.optLong("CreateTime", 0);
        CreateUserName = jsonObject.optString("CreateUserName", "");
    }
}
