/*
 * Sets up HMS push in two phases. init runs HMSAgent.init with the Application and logs the push
 * state. connect needs an Activity and chains three steps, each started from the previous step's
 * callback: connect, then the token request, then enabling normal messages. The token itself is
 * not read here; the getToken handler receives only a result code.
 */
package cn.vellara.driverapp.push.lib.huawei;

import android.app.Activity;
import android.app.Application;

import cn.vellara.driverapp.push.lib.PushService;
import cn.vellara.driverapp.utils.DLog;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.EnableReceiveNormalMsgHandler;
import com.huawei.android.hms.agent.push.handler.GetPushStateHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public class HuaWeiPushService extends PushService {

    public HuaWeiPushService(Application application) {
        super(application);
    }

    @Override
    public void init() {
        boolean initret = HMSAgent.init(mContext);
        // A failed init is only logged; the push state is still requested afterwards.
        if (initret) {
            DLog.e("App onCreate: init HMSAgent success");
        } else {
            DLog.e("App onCreate: init HMSAgent failed");
        }

        HMSAgent.Push.getPushState(new GetPushStateHandler() {
            @Override
            public void onResult(int rst) {
                DLog.e("App onCreate: getPushState " + rst);
            }
        });

    }

    @Override
    public void connect(Activity activity) {
        HMSAgent.connect(activity, new ConnectHandler() {
            @Override
            public void onConnect(int rst) {
                DLog.d("HMS connect end:" + rst);
                // The token request starts whatever the connect result code rst is.
                getToken();
            }
        });

    }

    private void getToken() {
        DLog.d("get token: begin");
        HMSAgent.Push.getToken(new GetTokenHandler() {
            @Override
            public void onResult(int rtnCode) {
                DLog.d("get token result: " + rtnCode);
                // Normal messages are enabled once the token request returns, whatever rtnCode is.
                setReceiveNormalMsg(true);
            }
        });
    }

    private void setReceiveNormalMsg(final boolean enable) {
        DLog.d("enableReceiveNormalMsg:begin");
        HMSAgent.Push.enableReceiveNormalMsg(enable, new EnableReceiveNormalMsgHandler() {
            @Override
            public void onResult(int retCode) {
                DLog.d("enableReceiveNormalMsg:end code=" + retCode);
            }
        });
    }
}
