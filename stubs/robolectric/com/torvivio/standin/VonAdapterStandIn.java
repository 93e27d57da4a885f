// Stand-in for the "von" OBD-II Bluetooth adapter (the device can't be had): it answers the binary frames of its protocol (sensor list and values, trip and fuel data, vehicle settings read/write, trouble codes) from a small vehicle state, on the far end of the socket Robolectric's ShadowBluetoothSocket gives.
package com.torvivio.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VonAdapterStandIn extends Thread {
	/** Load %, coolant °C, rpm, speed km/h, reported in the order of the sensor list. */
	public volatile float[] values = { 25f, 90f, 1726f, 60f };
	public volatile int cylinders = 6, displacementMl = 2000, fuelType = 2, overspeed = 120;
	public volatile float ecoRatio = 12.5f;
	public volatile short[] codes = { 0x0301, 0x0420 };
	/** Trip: average speed (m/h), distance, time (ms), fuel (µL), economy (km/L). */
	public volatile int tripSpeed = 60000, tripDistance = 12000, tripTime = 720000, tripFuel = 950000;
	public volatile float tripEconomy = 12.6f;

	private static final int[] SENSORS = { 0x0400, 0x0500, 0x0C00, 0x0D00 };
	private volatile boolean stopped = false;
	private final PipedInputStream fromApp;
	private final PipedOutputStream toApp;

	public VonAdapterStandIn(BluetoothSocket socket) {
		super("VonAdapterStandIn");
		setDaemon(true);
		fromApp = shadowOf(socket).getOutputStreamSink();
		toApp = shadowOf(socket).getInputStreamFeeder();
	}

	@Override
	public void run() {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		while (!stopped) {
			int c;
			try {
				c = fromApp.read();
			} catch (IOException e) {
				pause();
				continue;
			}
			if (c < 0)
				return;
			if (c != 0x0D) {
				frame.write(c);
				continue;
			}
			byte[] f = unescape(frame.toByteArray());
			frame.reset();
			if (f.length >= 5 && f[0] == 0x02)
				answer(f[3] & 0xFF, f[4] & 0xFF);
		}
	}

	private void answer(int code, int seq) {
		ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
		if (code == 0x20 && seq == 0x20) { // supported sensors: [len BE] codes int32 LE
			b.order(ByteOrder.BIG_ENDIAN).putShort((short) (SENSORS.length * 4)).order(ByteOrder.LITTLE_ENDIAN);
			for (int s : SENSORS)
				b.putInt(s);
			send(0x20, 0x20, b);
		} else if (code == 0x20) { // sensor values: [len BE] (0x95 float LE)...
			b.order(ByteOrder.BIG_ENDIAN).putShort((short) (values.length * 5)).order(ByteOrder.LITTLE_ENDIAN);
			for (float v : values)
				b.put((byte) 0x95).putFloat(v);
			send(0x20, 0x31, b);
		} else if (code == 0x00 && seq == 0x31) { // vehicle settings
			b.order(ByteOrder.BIG_ENDIAN).putShort((short) 12).order(ByteOrder.LITTLE_ENDIAN);
			b.put((byte) 2).put((byte) cylinders).putInt(displacementMl).put((byte) fuelType).put((byte) overspeed)
					.putFloat(ecoRatio);
			send(0x00, 0x31, b);
		} else if (code == 0x00 && seq == 0x30) { // vehicle settings written
			send(0x00, 0x30, b);
		} else if (code == 0x30) { // trip and fuel: bitmap, trip values from 17, fuel from 29 (the sub byte is 0)
			b.order(ByteOrder.BIG_ENDIAN).putShort((short) 0x0003).order(ByteOrder.LITTLE_ENDIAN);
			b.position(16);
			b.putInt(tripSpeed).putInt(tripDistance).putInt(tripTime).putInt(tripFuel).putFloat(tripEconomy);
			send(0x30, 0x31, b);
		} else if (code == 0x70) { // trouble codes: count at [114], codes big-endian from 115
			b.order(ByteOrder.BIG_ENDIAN).putShort((short) (113 + codes.length * 2)).put((byte) 2);
			b.position(114);
			b.put((byte) codes.length);
			for (short s : codes)
				b.putShort(s);
			send(0x70, 0x00, b);
		}
	}

	private void send(int mode, int sub, ByteBuffer body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = { 0x02, 0x10, (byte) 0x90, (byte) mode, (byte) sub };
		int sum = 0;
		out.write(header, 0, header.length);
		for (byte h : header)
			sum += h;
		for (int i = 0; i <= body.position(); i++) {
			byte v = i < body.position() ? body.get(i) : (byte) sum; // the checksum comes last
			sum += v;
			if (v == 0x02 || v == 0x0D || v == 0x7D) {
				out.write(0x7D);
				v ^= 0x20;
			}
			out.write(v);
		}
		out.write(0x0D);
		for (int i = 0; i < 1000 && !stopped; i++) {
			try {
				toApp.write(out.toByteArray());
				toApp.flush();
				return;
			} catch (IOException e) {
				pause();
			}
		}
	}

	private static byte[] unescape(byte[] raw) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < raw.length; i++)
			out.write(raw[i] == 0x7D && i + 1 < raw.length ? raw[++i] ^ 0x20 : raw[i]);
		return out.toByteArray();
	}

	/** Ends the conversation (the pipes drop the interrupt flag, so it is kept here). */
	@Override
	public void interrupt() {
		stopped = true;
		super.interrupt();
	}

	private void pause() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			interrupt();
		}
	}
}
