/*
 * Base for one push backend, holding the Application and the receiver that vendor callbacks
 * forward to. setReceiver must therefore precede any callback, and connect does nothing unless a
 * subclass overrides it.
 */
package cn.vellara.driverapp.push.lib;

import android.app.Activity;
import android.app.Application;

public abstract class PushService {

	protected Application mContext;
	protected IPushServiceReceiver mReceiver;

    public PushService(Application context) {
		mContext = context;
	}
    
    public void setReceiver(IPushServiceReceiver r) {
    	mReceiver = r;
    }
    
    public IPushServiceReceiver getReceiver() {
    	return mReceiver;
    }

    public abstract void init();

	public void connect(Activity activity) {

	}

}
