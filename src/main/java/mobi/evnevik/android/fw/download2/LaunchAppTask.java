package mobi.evnevik.android.fw.download2;

import android.content.Context;
import android.content.Intent;

/**
 * Runnable that starts the launcher activity of the given package when run, and does nothing if
 * the package manager returns no launch intent for it.
 */
final class LaunchAppTask implements Runnable{

	private Context context;
	private String packageName;
	
	public LaunchAppTask(Context context,String packageName){
		this.context=context;
		this.packageName=packageName;
	}
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		Intent i=context.getPackageManager().getLaunchIntentForPackage(packageName);
		if(i!=null)context.startActivity(i);
	}

}
