/*
 * Receives the address text GeocoderThread builds, called on that worker thread.
 */
package com.torvivio.adapter;

public interface AddressCallback {
	public void onAddressFound(String address);
}
