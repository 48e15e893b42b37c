/*
 * Bridges an Android broadcast to a WifiReceiver callback. Each onReceive call forwards a fixed
 * string to the WifiReceiver given at construction, without reading the intent.
 */
package net.solledor.geolib.otherData.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiBroadcastReceiver extends BroadcastReceiver {
    WifiReceiver wr;

    public WifiBroadcastReceiver(WifiReceiver _wr) {
        super();
        wr = _wr;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
        wr.onWifiReceive("dada");
	}

    public interface WifiReceiver{
        public void onWifiReceive(String wifisDataJson);
    }
}
