/*
 * Connection callback for BlackboxClient's bind: on connect it stores the service and its state
 * machine in the client and marks it bound, then calls the listener's onStart; on disconnect it
 * clears them and calls onStop.
 */
package com.torvivio.lib.ratchet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.torvivio.lib.logging.Logger;

class ClientServiceConnection implements ServiceConnection {

	final BlackboxClient client;

	ClientServiceConnection(BlackboxClient client) {
		super();
		this.client = client;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		Logger.warn(client.logTag, "+++++ onServiceConnected() :");				
		// The cast holds because RatchetService.onBind returns its LocalBinder.
		client.service = ((LocalBinder) binder).getService();		
		client.recorder = client.service.getRecorder();
		client.bound = true;
		
		if (client.listener != null) {
			client.listener.onStart();
		}
		
		Logger.debug(client.logTag, "----- onServiceConnected()");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		client.bound = false;
		client.service = null;
		client.recorder = null;
		
		if (client.listener != null) {
			client.listener.onStop();
		}
		
		Logger.logError(client.logTag, "----- onServiceDisconnected()");
	}
}
