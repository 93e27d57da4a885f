package com.torvivio.caroo.activity;

import android.os.Message;

import com.torvivio.adapter.AddressCallback;

/**
 * Address lookup callback that passes the found address to the player's handler as a POST_ADDRESS
 * message. The handler then sets the address view's text.
 */
class TextMessagePoster implements AddressCallback {
	final PlayerActivity activity;

	/**
	 * Constructor
	 * 
	 * @param owner The owner
	 */
	TextMessagePoster(PlayerActivity owner) {
		this.activity = owner;
	}

	@Override
	public void onAddressFound(String address) {
		// obtainMessage takes a message from the shared pool with its what field already set to
		// POST_ADDRESS.
		Message msg = activity.handler.obtainMessage(PlayerHandler.POST_ADDRESS);
		msg.obj = address;
		activity.handler.sendMessage(msg);
	}
}
