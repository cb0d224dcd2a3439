/*
 * Receives the click and delete broadcasts of not2 notifications and reports the outcome with the
 * time since the notification was shown. On a click it also opens the app's launch activity.
 * NotificationTask registers the single instance on the application context. The instance
 * unregisters itself after handling one not_de broadcast, so each shown notification registers it
 * again.
 */
package mobi.evnevik.android.fw.not;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import mobi.evnevik.android.fw.SdkManager;

public class NotifyReceiver extends BroadcastReceiver{
	
	private static NotifyReceiver instance = null;
	
	private boolean registered = false;
	
	public static NotifyReceiver getInstance(){
		if (instance == null){
			instance = new NotifyReceiver();
		}
		return instance;
	}
	
	private static void reportResult(boolean isRequestSuccess,Intent intent){
		String adid = intent.getStringExtra("adid");
		String reqdt_n = intent.getStringExtra("reqdt_n");
		String rid_n = intent.getStringExtra("rid_n");
		long shTime = intent.getLongExtra("sh_time", 0);
		// A missing sh_time defaults to 0, and t then equals the full elapsed realtime since boot.
		long interTime = SystemClock.elapsedRealtime() - shTime;

        String u_stat="1";
        if(!isRequestSuccess)
        	u_stat="-1";
        
        Map<String,String> fillParams=new HashMap<String,String>();
        fillParams.put("req_type", "3");
        fillParams.put("adid",adid);
        fillParams.put("rid_n", rid_n);
        fillParams.put("reqdt_n",reqdt_n);
        fillParams.put("t", String.valueOf(interTime));
        fillParams.put("u_stat",u_stat);
        
        SdkManager.getInstance().reportRequest(fillParams);
	}
	
	public final void register(Context context){
		if(context == null || registered) return;

		IntentFilter filter = new IntentFilter();
		filter.addAction("mobi.evnevik.android.fw.not_de");
		context.getApplicationContext().registerReceiver(this, filter);
		
		// registered flips to true here and back to false on unregister, which keeps register and
		// unregister paired.
		registered = !registered;
	}
	
	@Override
	public void onReceive(Context context,Intent intent){
		String stat = intent.getStringExtra("stat");
		String from = intent.getStringExtra("from");
		
		if("not_de".equals(from))
		{
			if("-1".equals(stat)){
				reportResult(false,intent);
			}else if("1".equals(stat)){
				reportResult(true,intent);
				
				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				if (null != launchIntent) {
					launchIntent.putExtra("from",from);
					launchIntent.putExtra("stat", stat);
					launchIntent.putExtra("rid_n2", intent.getStringExtra("rid_n"));
					context.startActivity(launchIntent);
				}
			}
			// Unregistering happens for any stat, so even an unknown stat ends the registration.
			if(context == null || !registered) return;
			
			context.getApplicationContext().unregisterReceiver(this);
			registered = !registered;
		}
	}
}
