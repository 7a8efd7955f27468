/*
 * Callback contract the push backends use to hand raw message text and token/channel pairs to the
 * app.
 */
package cn.vellara.driverapp.push.lib;

public interface IPushServiceReceiver {
      void onMessageReceived(String msg);
      void onTokenUpdate(String token,String channel);
}
