// Stand-in for an ELM327 OBD-II Bluetooth adapter (the device can't be had): it answers the AT dialogue and mode 01/03 requests from a small vehicle state, on the far end of the socket Robolectric's ShadowBluetoothSocket gives.
package com.torvivio.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.Map;

public class Elm327StandIn extends Thread {
	public volatile int speed = 60, rpm = 1726, coolant = 90, intakeAir = 25, load = 25;
	public volatile boolean mil = true;
	public volatile String[] codes = { "P0133", "U0123" };

	/** Fixed replies; the others come from the state above. */
	private final Map<String, String> fixed = new HashMap<String, String>();
	private volatile boolean stopped = false;
	private final PipedInputStream fromApp;
	private final PipedOutputStream toApp;
	private boolean echo = true;

	public Elm327StandIn(BluetoothSocket socket) {
		super("Elm327StandIn");
		setDaemon(true);
		fromApp = shadowOf(socket).getOutputStreamSink();
		toApp = shadowOf(socket).getInputStreamFeeder();
		fixed.put("0100", "41 00 BE 3F A8 13");
		fixed.put("0120", "41 20 80 01 80 01");
		fixed.put("0140", "41 40 40 00 00 00");
		fixed.put("0110", "41 10 01 F4");
		fixed.put("010B", "41 0B 23");
		fixed.put("0133", "41 33 65");
		fixed.put("0144", "41 44 80 00");
		fixed.put("0146", "41 46 3C");
		fixed.put("0111", "41 11 33");
		fixed.put("012F", "41 2F 80");
		fixed.put("0106", "41 06 90");
		fixed.put("0107", "41 07 80");
		fixed.put("011F", "41 1F 01 2C");
		fixed.put("014D", "41 4D 00 0C");
		fixed.put("0121", "41 21 00 2A");
		fixed.put("0131", "41 31 01 2C");
		fixed.put("011C", "41 1C 06");
		fixed.put("0141", "41 41 00 07 65 04");
	}

	@Override
	public void run() {
		StringBuilder line = new StringBuilder();
		while (!stopped) {
			int c;
			try {
				c = fromApp.read();
			} catch (IOException e) {
				// the app writes each command from its own short-lived thread: "Write end dead"
				pause();
				continue;
			}
			if (c < 0)
				return;
			if (c != '\r') {
				line.append((char) c);
				continue;
			}
			String cmd = line.toString().replace(" ", "").toUpperCase();
			line.setLength(0);
			reply((echo ? cmd + "\r" : "") + answer(cmd) + "\r\r>");
		}
	}

	private String answer(String cmd) {
		if (cmd.equals("ATZ")) {
			echo = true;
			return "ELM327 v1.5";
		}
		if (cmd.startsWith("ATE"))
			echo = cmd.equals("ATE1");
		if (cmd.equals("ATDP"))
			return "AUTO, ISO 15765-4 (CAN 11/500)";
		// Every other AT command answers OK here, ATL1 included, so no linefeed is ever sent; a
		// real ELM327 answers ? to a command it does not know.
		if (cmd.startsWith("AT"))
			return "OK";
		if (cmd.equals("03")) {
			String r = String.format("43 %02X", codes.length);
			for (String code : codes) {
				int raw = ("PCBU".indexOf(code.charAt(0)) << 14) | Integer.parseInt(code.substring(1), 16);
				r += String.format(" %02X %02X", raw >> 8, raw & 0xFF);
			}
			return r;
		}
		if (cmd.equals("0101"))
			return String.format("41 01 %02X 07 65 04", (mil ? 0x80 : 0) | codes.length);
		if (cmd.equals("0104"))
			return String.format("41 04 %02X", (load * 255 + 99) / 100);
		if (cmd.equals("0105"))
			return String.format("41 05 %02X", coolant + 40);
		if (cmd.equals("010C"))
			return String.format("41 0C %02X %02X", rpm * 4 >> 8, rpm * 4 & 0xFF);
		if (cmd.equals("010D"))
			return String.format("41 0D %02X", speed);
		if (cmd.equals("010F"))
			return String.format("41 0F %02X", intakeAir + 40);
		return fixed.containsKey(cmd) ? fixed.get(cmd) : "NO DATA";
	}

	private void reply(String text) {
		// "Read end dead" until the app's next command thread starts reading
		for (int i = 0; i < 1000 && !stopped; i++) {
			try {
				toApp.write(text.getBytes());
				toApp.flush();
				return;
			} catch (IOException e) {
				pause();
			}
		}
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
