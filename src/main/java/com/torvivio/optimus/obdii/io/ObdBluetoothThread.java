/*
 * Runs one Bluetooth RFCOMM session with an OBD reader. run() connects, then loops reading
 * 0x0D-terminated frames, unescapes them and passes them to handleResponse, which routes by mode
 * and sub-mode bytes to parsers. The parsers write display strings into dataMap and vehicle
 * settings into PersistentPrefs. Outgoing requests are built by buildFrame and written by
 * sendBytes on the caller's thread, including the reader thread itself when parseSupportedPids
 * asks for values. Sensor values need an earlier supported-PID reply, because parseSensorValues
 * matches each value to sensorInfos by position. dataMap is locked on itself for every write and
 * copied out by getSnapshot; any read or connect failure ends run(), marks the service
 * disconnected and closes the socket.
 */
package com.torvivio.optimus.obdii.io;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.torvivio.caroo.prefs.PersistentPrefs;
import com.torvivio.caroo.util.ByteUtils;
import com.torvivio.caroo.util.CarooLog;
import com.torvivio.optimus.obdii.pids.PidCommands;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

/**
 * One instance serves one connection; the constructor only stores settings and creates the maps,
 * and nothing touches the device until start() runs run().
 */
public class ObdBluetoothThread extends Thread {
	private final static String TAG = "VonConnectThread";

	/**
	 * The standard Serial Port Profile UUID, used to open the RFCOMM channel in connectDevice.
	 */
	protected static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	protected Context context = null;
	protected BluetoothDevice device = null;
	protected BluetoothSocket socket = null;
	/**
	 * Set by close(); sendBytes checks it so nothing is written after shutdown.
	 */
	protected boolean closed = false;

	protected InputStream inputStream = null;
	protected OutputStream outputStream = null;

	protected ArrayList sensorList = null;
	protected HashMap valueMap = null;

	protected int updatePeriod = 4000;

	protected ObdReaderService service = null;
	
	protected String address = null;
	
	protected double engineDisplacement = 1.0;
	protected double volumetricEfficiency = 1.0;
	
	protected boolean imperial = false;
	
	protected boolean engineRunning = false;

	protected volatile boolean polling = false;
	
	double runTime = 0.0;
	double distance = 0.0;
	double fuelUsed = 0.0;
	
	/**
	 * Each entry begins with the 8-hex-digit code that parseSupportedPids builds, so
	 * findSensorName can match by substring and later code can test descriptions with
	 * contains("0C00") and the like.
	 */
	String sensorNames[] = {
			"00000100 Monitor Status", "00000300 Fuel System Status", "00000400 Calculated Load Value",
			"00000500 Engine Coolant Temperature", "00000600 Short Term Fuel Trim B13", "00000700 Long Term Fuel Trim B13",
			"00000800 Short Term Fuel Trim B24", "00000900 Long Term Fuel Trim B24", "00000A00 Fuel Pressure",
			"00000B00 Intake Manifold Absolute Pressure", "00000C00 Engine RPM", "00000D00 Vehicle Speed",
			"00000E00 Ignition Timing Advance", "00000F00 Intake Air Temperature", "00001000 Mass Air Flow",
			"00001100 Absolute Throttle Position", "00001F00 Time Since Engine Start", "00002300 Fuel Rail Pressure",
			"00002C00 Commanded EGR", "00002D00 EGR Error", "00002E00 Commanded Evaporative Purge",
			"00002F00 Fuel Level Input", "00003100 Distance since DTC Cleared", "00003200 Evap System Vapor Pressure",
			"00003C00 Catalyst Temperature B1S1", "00003D00 Catalyst Temperature B2S1", "00003E00 Catalyst Temperature B1S2",
			"00003F00 Catalyst Temperature B2S2", "00004101 Monitor Status this driving cycle", "00004200 Control Module Voltage"
	};
	
	private Timer connectTimer;
	private PersistentPrefs vehicleState = null;	
	/**
	 * Shared between the reader thread and callers of getSnapshot and resetAccumulated; every
	 * write synchronizes on the map itself.
	 */
	protected final HashMap dataMap;
	
	/**
	 * Filled in reply order by parseSupportedPids; parseSensorValues relies on value number k
	 * belonging to entry k.
	 */
	private ArrayList sensorInfos;
	
	public ObdBluetoothThread(Context context, final BluetoothDevice device, ObdReaderService service,
			final int updatePeriod, double engineDisplacement, double volumetricEfficiency, boolean imperial, ArrayList sensorList) {
		super("VonConnectThread");
		this.context = context;
		this.device = device;
		this.sensorList = sensorList;
		this.updatePeriod = updatePeriod;
		this.service = service;
		this.dataMap = new HashMap();
		this.valueMap = new HashMap();
		this.volumetricEfficiency = volumetricEfficiency;
		this.engineDisplacement = engineDisplacement;
		this.imperial = imperial;
		this.sensorInfos = new ArrayList();
		this.vehicleState = new PersistentPrefs(context);
	}
	
	/**
	 * Returns the whole matching entry, code included, e.g. "00000C00" gives "00000C00 Engine
	 * RPM"; codes not in the table give "unknown sensor".
	 */
	private String findSensorName(String sensorCode) {
		int i;
		for(i=0;i<sensorNames.length;i++) {
			if (sensorNames[i].contains(sensorCode)) {
				break;
			}
		}
		if (i == sensorNames.length)
			return "unknown sensor";
		else
			return sensorNames[i];
	}
	
	/**
	 * Splits the 16-bit code into 2+2+4+4+4 bits: the top two pick the letter, the next two a
	 * decimal digit, the rest hex digits. Example: 0x0133 gives "P0133" and 0xC100 gives "U0100";
	 * the masks keep sign extension of the short from leaking in.
	 */
	private String formatTroubleCode(short rawCode) {
		String code = "";
		switch((rawCode & 0xc000) >>> 14 & 3) {
		case 0:
			code = "P";
			break;
		case 1:
			code = "C";
			break;
		case 2:
			code = "B";
			break;
		case 3:
			code = "U";
			break;
		default:
			code = "P";
			break;
		}
		
		code += Integer.toString((rawCode & 0x3000) >>> 12 & 3);
		code += Integer.toHexString((rawCode & 0x0f00) >>> 8 & 0x0f).toUpperCase(Locale.US);
		code += Integer.toHexString((rawCode & 0x00f0) >>> 4 & 0x0f).toUpperCase(Locale.US);
		code += Integer.toHexString((rawCode & 0x000f) >>> 0 & 0x0f).toUpperCase(Locale.US);
		return code;
	}	
	
	/**
	 * Frame layout: 0x02, type, device, message code, sequence, big-endian size, escaped body,
	 * checksum, 0x0D. Example with no body (requestPidList): 02 90 12 20 20 00 00 E4 0D, since
	 * 0x02+0x90+0x12+0x20+0x20 = 0xE4.
	 */
	private byte[] buildFrame(byte messageType, byte deviceCode, byte messageCode,
							byte sequence, short size, byte[] body) {

		// assemble frame
		ArrayList ret = new ArrayList();
		ret.add((byte)0x02);	// stx
		ret.add(messageType);
		ret.add(deviceCode);
		ret.add(messageCode);
		ret.add(sequence);
		ret.add((byte) ((size >> 8) & 0x00ff));
		ret.add((byte) ((size >> 0) & 0x00ff));

		// make checksum
		int i = 0;
		// The checksum is the byte sum, wrapping mod 256, of the seven header bytes (STX included)
		// and the unescaped body bytes.
		byte checksum = 0x00;
		for( i = 0; i< ret.size(); i++) {
			checksum += ((Byte)ret.get(i)).byteValue(); 
		}

		// append payload
		if (body != null){
			for( i = 0; i< body.length; i++) {
				checksum += body[i]; 
			}

			// Only the body is escaped; the header and trailing bytes are added as they are.
			byte[] escapedBody = escapeFrame(body);
			for(i = 0; i< escapedBody.length; i++) {
				ret.add(escapedBody[i]);
			}
		}
		ret.add(checksum);
		ret.add((byte)0x0D);

		byte[] ba = new byte[ret.size()];
		for (i=0; i<ret.size(); i++) {
			ba[i] = (Byte)ret.get(i);
		}

		return ba;
	}
	
	private boolean needsEscape(byte data) {
		if (data == 0x02 || data == 0x0D || data == 0x7D)
			return true;
		else
			return false;
	}

	private boolean isEscapeByte(byte data) {
		if (data == 0x7D)
			return true;
		else
			return false;
	}

	/**
	 * Builds the 208-byte body that sendStatusFrame wraps: 0x02, cylinders, displacement, fuel
	 * type, overspeed limit, eco ratio, 195 zero bytes, 0x03. Fields come in the same order
	 * parseEngineInfo reads them.
	 */
	private byte[] buildStatusFrame() {
		ArrayList ret = new ArrayList();

		short tmp, i;
		int tmpInt;
		float tmpFloat;
		
		ret.add((byte)0x02);
		// # of cylinders
		tmp = (byte)vehicleState.getCylinderCount();
		ret.add((byte)tmp);	
		// Engine displacement
		tmpInt = (int)(vehicleState.getEngineDisplacement()*1000.0); 
		ret.add((byte)((tmpInt >> 0) & 0xff));
		ret.add((byte)((tmpInt >> 8) & 0xff));
		ret.add((byte)((tmpInt >> 16) & 0xff));
		ret.add((byte)((tmpInt >> 24) & 0xff));		
		// Fuel type
		tmp = (byte)(vehicleState.getFuelType()+1);
		ret.add((byte)tmp);
		// Overspeed
		tmp = (byte)vehicleState.getOverSpeedLimit();
		ret.add((byte)tmp);
		// Eco-Drive Ratio
		tmpFloat = vehicleState.getFuelEconomyPreference();
		// Sends the raw IEEE-754 bits of the float, again low byte first.
		tmpInt = Float.floatToIntBits(tmpFloat); 
		ret.add((byte)((tmpInt >> 0) & 0xff));
		ret.add((byte)((tmpInt >> 8) & 0xff));
		ret.add((byte)((tmpInt >> 16) & 0xff));
		ret.add((byte)((tmpInt >> 24) & 0xff));
		
		// zero padding
		for (i=0;i<195;i++) {
			ret.add((byte)00);
		}
		
		ret.add((byte)0x03);
		
		byte[] ba = new byte[ret.size()];
		for (i=0; i<ret.size(); i++) {
			ba[i] = (Byte)ret.get(i);
		}

		return ba;
	}

	/**
	 * Each 0x02, 0x0D or 0x7D becomes 0x7D followed by the byte XOR 0x20, e.g. 0x0D becomes 7D 2D.
	 * This lets the body carry those values without a reader taking them for frame markers.
	 */
	private byte[] escapeFrame(byte[] rawData) {
		// escape 0x02, 0x0D, 0x7D
		ArrayList escaped = new ArrayList();

		int i;
		for(i=0; i<rawData.length; i++) {
			byte data = rawData[i];
			if (needsEscape(data)) {
				escaped.add((byte)0x7D);
				escaped.add((byte)(data ^ 0x20));
			} else 
				escaped.add(data);
		}

		byte[] ba = new byte[escaped.size()];
		for (i=0; i<escaped.size(); i++) {
			ba[i] = (Byte)escaped.get(i);
		}

		return ba;
	}
	
	/**
	 * Reverses escapeFrame: 7D 2D becomes 0D. run() applies it to the whole received frame, STX
	 * and terminator included.
	 */
	private byte[] unescapeFrame(byte[] rawData) {
		ArrayList unescaped = new ArrayList();

		int i;
		for(i=0; i<rawData.length; i++) {
			byte data = rawData[i];
			// A 0x7D in the last position has nothing after it and is kept as it is.
			if (isEscapeByte(data) && i + 1 < rawData.length) {
				i++;
				unescaped.add((byte)(rawData[i] ^ 0x20));
			} else 
				unescaped.add(data);
		}

		byte[] ba = new byte[unescaped.size()];
		for (i=0; i<unescaped.size(); i++) {
			ba[i] = (Byte)unescaped.get(i);
		}

		return ba;
	}
	
	/**
	 * Reads three 4-byte ints (average speed, distance, time) from the start of rawData and
	 * returns how many bytes they take, which parseFrame uses to find the fuel block. Mode -1
	 * reads nothing and returns 0.
	 */
	public int parseTripData(byte[] rawData, int mode) {
		if (mode == -1) {
			return 0;
		}
		
		int size;
		final String fmtMi = "%d";
		
		ByteBuffer tempBuffer = ByteBuffer.allocate(rawData.length);
		tempBuffer.put(rawData);
		
		// Each int is read big-endian by ByteBuffer and then passed through
		// ByteUtils.reverseEndian.
		int avgSpeed = ByteUtils.reverseEndian(tempBuffer.getInt(0));
		int travelDistance = ByteUtils.reverseEndian(tempBuffer.getInt(4));
		int travelTime = ByteUtils.reverseEndian(tempBuffer.getInt(8));
		size = 3*Float.SIZE/8;

		// Get info for the given mode
		switch(mode) { 
		case 0:
			synchronized (dataMap) {
				// Values are scaled by 1000: avgSpeed 45000 shows "45" and stores 45000/3600 =
				// 12.5; distance 12345 stores 12.345.
				dataMap.put("Vehicle Speed", String.format(Locale.US, fmtMi, (avgSpeed / 1000)));
				vehicleState.setAverageSpeed(avgSpeed/3600.0f);
				// Dividing by 1000.0 and multiplying by 1000 gives back the raw count as a float.
				vehicleState.setTravelTime((float) (travelTime / 1000.0) * 1000);
				vehicleState.setTravelDistance(travelDistance / 1000.0f);
			}
			break;
		default:
			break;
		}
		
		return size;
	}
	
	/**
	 * Opens the RFCOMM socket and the streams. It reports the service as connected only after a
	 * one-second pause, and it throws on failure so run() can clean up.
	 */
	protected void connectDevice() throws IOException, InterruptedException {
		CarooLog.info(TAG, "+startDevice " +  device.getName() + "-" + device.getAddress());
		socket = device.createRfcommSocketToServiceRecord(SPP_UUID); // socket생성
		connectTimer  = new Timer();
        // ConnectTimeoutTask is scheduled for 10 s while socket.connect() blocks.
        connectTimer.schedule(new ConnectTimeoutTask(this), 10000);
        try {
        	socket.connect();
        } catch (IOException e) {
        	throw e;
        } finally {
        	// Cancels the timer whether connect succeeds or throws.
        	connectTimer.cancel();
        }

		CarooLog.info(TAG, "socket connected");
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
		Thread.sleep(1000);
		service.setConnected(true);
		CarooLog.info(TAG, "-startDevice");	
	}
	
	public void setVolumetricEfficiency(double factor) {
		this.volumetricEfficiency = factor;
	}

	/**
	 * Notifies the service only when the state changes. engineRunning starts false, so a first RPM
	 * of 0 sends nothing and the first non-zero RPM sends true.
	 */
	public void setEngineRunning(boolean running) {
		if (engineRunning != running) {
			service.sendKeyOnStatus(running);
			engineRunning = running;
		}
	}
	
	/**
	 * Writes only while not closed and after connectDevice has set the stream; otherwise the bytes
	 * are dropped. A write error is logged, not rethrown.
	 */
	public void sendBytes(byte[] bytes) {
		try {
			if (!closed && outputStream != null) {
				String s = new String();
				int i;
				for(i=0; i<bytes.length; i++) {
					s = String.format("%s %02x", s, bytes[i]);					
				}
				outputStream.write(bytes);
			}
		} catch (IOException e) {
			CarooLog.error(TAG, "Exception during write", e);
		}
	}
	
	/**
	 * Reads fuel consumption as an int scaled by 1e6 and the economy as float bits at offset 4. It
	 * returns 8 bytes, or 0 for mode -1.
	 */
	public int parseFuelFrame(byte[] rawData, int mode) {
		if (mode == -1)
			return 0;

		int size;
		float efficiency = 0;
		float fuelConsumption = 0;
		final String fmtLPer100km = "%.1f"; 

		// Get econo factor & fuel
		ByteBuffer tempBuffer = ByteBuffer.allocate(rawData.length);
		tempBuffer.put(rawData);
		
		// Fuel consumption
		fuelConsumption = ByteUtils.reverseEndian(tempBuffer.getInt(0))/1000000.0f;
		
		// Economy factor
		int tempInt = ByteUtils.reverseEndian(tempBuffer.getInt(4));
		efficiency = Float.intBitsToFloat(tempInt);
		size = 2*Float.SIZE/8;

		// Get info for the given mode
		switch(mode) { 
		case 0:
			synchronized (dataMap) {
				dataMap.put("Instant Fuel Economy", String.format(Locale.US, fmtLPer100km, efficiency));
				vehicleState.setFuelConsumption(fuelConsumption*1000);
			}
			break;
		default:
			break;
		}
		
		return size;
	}
	
	/**
	 * Clears the accumulated display values, then requests trip/fuel data and the PID list again,
	 * so sensorInfos is rebuilt.
	 */
	public void resetAccumulated() {
		synchronized (dataMap) {
			dataMap.put("Accumulated Run Time", "0");
			dataMap.put("Accumulated Distance", "0.0");
			dataMap.put("Accumulated Fuel Consumption", "0");
		}
		requestTripFuelData();
		requestPidList();
	}
	
	public void startPolling() {
		polling = true;
	}

	public void stopPolling() {
		polling = false;
	}

	/**
	 * The poll rotation: trip and sensor values, trip/fuel data, trouble codes.
	 */
	public void requestFirstPid() {
		requestTripInfo();
	}

	public void requestSecondPid() {
		requestTripFuelData();
	}

	public void requestThirdPid() {
		requestTroubleCodes();
	}

	public void setEngineDisplacement(double factor) {
		this.engineDisplacement = factor;
	}
	
	/**
	 * Uses message code 0x20 with sequence 0x31, the same pair handleTelemetry routes to
	 * parseSensorValues. parseSupportedPids sends the PID list back through here.
	 */
	public void sendRequest(byte[] payload) {
		byte[] frame = buildFrame((byte)0x90, (byte)0x12, (byte)0x20, (byte)0x31, (short)payload.length, payload);

		if (!(frame[0] == (byte)0x02 && frame[frame.length-1] == (byte)0x0D))
			return;

		sendBytes(frame);
		return;
	}
	
	/**
	 * Sends two frames: a 0x30/0x30 request with the 4-byte payload 90 00 00 10, then an empty
	 * 0x20/0x30 request, the pair that handleTelemetry routes to parseSensorValues.
	 */
	public void requestTripInfo() {
		byte[] frame;
		byte[] payload;

		payload = new byte[4];
		payload[0] = (byte)0x90;
		payload[3] = (byte)0x10;

		frame = buildFrame((byte)0x90, (byte)0x12, (byte)0x30, (byte)0x30, (short)payload.length, payload);

		if (!(frame[0]==(byte)0x02 && frame[frame.length-1]==(byte)0x0D))
			return;
		sendBytes(frame);

		frame = buildFrame((byte)0x90, (byte)0x12, (byte)0x20, (byte)0x30, (short)0, null);

		if (!(frame[0]==(byte)0x02 && frame[frame.length-1]==(byte)0x0D)) 
			return;
		sendBytes(frame);
	}
	
	// reader에서 전송된 데이터를 handle하는곳
	public void handleResponse(byte ba[]){
		// Accepts a frame only when it starts with 0x02, byte 1 is 0x10 to 0x13 and byte 2 is
		// 0x90; anything else is dropped.
		if (ba.length < 3 || !(ba[0]==(byte)0x02)) {
			return;
		}
		
		switch (ba[1]) {
			case 0x10:
			case 0x11:
			case 0x12:
			case 0x13:
				switch(ba[2]) {
				case (byte)0x90: 
					// The payload keeps the frame's last two bytes, the terminating 0x0D last; the
					// parsers below stop short of them or cut them off.
					byte payload[] = new byte[ba.length - 3]; 
					System.arraycopy(ba, 3, payload, 0, ba.length - 3);
					dispatchMode(payload);
					break;
				}
				break;

		    default:
				break;
		}
	}

	/**
	 * Returns a shallow copy taken under the dataMap lock, so callers can read it while the reader
	 * thread keeps writing.
	 */
	public synchronized Map getSnapshot(){
		synchronized (dataMap) {
			return (HashMap) dataMap.clone();
		}
	}
	
	/**
	 * Byte 0 is the mode and the rest goes to that mode's handler, which reads its own sub-mode
	 * byte. The numbers match the message code/sequence pairs the request methods send, e.g.
	 * requestVehicleInfo sends 0x00/0x31 and handleStatus routes 0x31 to parseEngineInfo.
	 */
	public void dispatchMode(byte[] payload) {
		if (payload.length < 1)
			return;
		int mode = payload[0]&0xFF;
		byte[] body = new byte[payload.length-1]; 
		System.arraycopy(payload, 1, body, 0, payload.length-1);

		switch (mode) {
		case 0x00:	//Status
			handleStatus(body);
			break;
		case 0x20:	//Supported PIDs and sensor values
			handleTelemetry(body);
			break;
		case 0x30:	//Trip and fuel data
			parseFrame(body);
			break;
		case 0x70: //Trouble codes
			handleTroubleCodes(body);
			break;
		}
	}

	/**
	 * Marks the thread closed and closes the socket, which aborts a read blocked in run(). run()'s
	 * finally calls it too, so it may run twice.
	 */
	public void close(){
		CarooLog.info(TAG, "ConnectionThread Close");
		try {		
	
			closed = true;

			if (socket != null) {
				socket.close();
				CarooLog.info(TAG, "Socket close");
			}
		} catch (IOException e2) {
			CarooLog.info(TAG, "Socket close exception:" + e2.getMessage());
		}
	}
	
	public void handleStatus(byte ba[]) {
		if (ba.length < 1)
			return;
		int mode = ba[0]&0xFF;
		byte payload[] = new byte[ba.length-1];
		System.arraycopy(ba, 1, payload, 0, ba.length-1);

		switch(mode) {
		case 0x30:
			// Sub-mode 0x30 is the pair sendStatusFrame uses; the service is told with message 4.
			service.handler.sendEmptyMessage(4);
			break;

		case 0x31: //vehicle info
			parseEngineInfo(payload);
		
			break;
		}
	}	
	
	/**
	 * Same 4-byte payload as requestTripInfo, sent with message code 0x30 and sequence 0x40.
	 */
	public void requestTripFuelData(){
		byte[] frame;

		byte[] payload = new byte[4];
		payload[0] = (byte)0x90;
		payload[3] = (byte)0x10;

		// build frame
		frame = buildFrame((byte)0x90, (byte)0x12, (byte)0x30, (byte)0x40, (short)payload.length, payload);

		if (frame[0]!=(byte)0x02 || frame[frame.length-1]!=(byte)0x0D) {
			return;
		}
		sendBytes(frame);
	}

	/**
	 * Sub-mode 0x20 rebuilds the sensor list; 0x30 and 0x31 carry values for it.
	 */
	public void handleTelemetry(byte[] ba) {
		if (ba.length < 1)
			return;
		int mode = ba[0]&0xFF;
		byte payload[] = new byte[ba.length-1];
		System.arraycopy(ba, 1, payload, 0, ba.length-1);

		switch(mode) {
		case 0x20: //Supported PIDs
			parseSupportedPids(payload);			
			break;
		case 0x30: //Sensors
		case 0x31:
			parseSensorValues(payload);
			break;
		}
	}
	
	public void requestPidList() {
		byte[] frame = null;

		frame = buildFrame((byte)0x90, (byte)0x12, (byte)0x20, (byte)0x20, (short)0, null);
		if (!(frame[0]==(byte)0x02 && frame[frame.length-1]==(byte)0x0D)) {
			return;
		}
		sendBytes(frame);
	}

	/**
	 * data is the mode-0x30 body: sub-mode at 0, a 16-bit bitmap at 1, the trip block at 17 and
	 * the fuel block right after it.
	 */
	public void parseFrame(byte[] data) {
		int startIndex;

		// parse frame payload
		int mode;
		int rspType = -1;
		// Needs at least 17 + 12 = 29 bytes so the three trip ints fit.
		if (data.length < 17 + 3*Float.SIZE/8)
			return;
		mode = data[0]&0xFF;
		switch(mode) {
		// Sub-modes 0x41/0x31, 0x42/0x32 and 0x43/0x33 map to response types 0, 1 and 2, and 0x10
		// keeps -1. Only type 0 writes values in parseTripData and parseFuelFrame.
		case 0x41: rspType = 0; break;
		case 0x42: rspType = 1; break;
		case 0x43: rspType = 2; break;
		case 0x10: break;
		case 0x31: rspType = 0; break;
		case 0x32: rspType = 1; break;
		case 0x33: rspType = 2; break;
		default: return;
		}

		ByteBuffer tempBuffer = ByteBuffer.allocate(data.length);
		tempBuffer.put(data);

		// check bitmap
		int bitmap = tempBuffer.getShort(1)&0x0000FFFF;
		if (bitmap == 0)
			return;

		// parse field; the same buffer is reused for each part
		byte temp[] = new byte[data.length-3];
		System.arraycopy(data, 3, temp, 0, data.length-3);

		System.arraycopy(data, 17, temp, 0, data.length-17);

		int returnSize = parseTripData(temp, rspType);
		// With a trip block of 12 bytes the fuel block starts at 29. For 0x10, parseTripData
		// returns 0 and parseFuelFrame also returns at once.
		startIndex = 17 + returnSize;

		System.arraycopy(data, startIndex, temp, 0, data.length-startIndex);

		parseFuelFrame(temp, rspType);
	}
	
	public void requestVehicleInfo() {
		// Asks for vehicle info with pair 0x00/0x31, which handleStatus sends to parseEngineInfo.
		byte[] frame = buildFrame((byte)0x90, (byte)0x12, (byte)0x00, (byte)0x31, (short)0, null);
		if (!(frame[0]==(byte)0x02 && frame[frame.length-1]==(byte)0x0D)) 
			return;
		sendBytes(frame);
	}
	
	/**
	 * Only sub-mode 0x00 carries trouble codes; other sub-modes are ignored.
	 */
	public void handleTroubleCodes(byte ba[]) {
		if (ba.length < 1)
			return;
		int mode = ba[0]&0xFF;
		switch(mode) {
		case 0x00: // DTCs
			byte[] payload = new byte[ba.length-1]; 
			System.arraycopy(ba, 1, payload, 0, ba.length-1);
			parseDtcs(payload);
			break;
		}
	}

	/**
	 * Sends the saved vehicle settings from buildStatusFrame as a 0x00/0x30 frame.
	 */
	public void sendStatusFrame() {
		byte[] frame;

		byte[] body = buildStatusFrame();
		frame = buildFrame((byte)0x90, (byte)0x12, (byte)0x00, (byte)0x30, (short)body.length, body);

		if(!(frame[0]==(byte)0x02 && frame[frame.length-1]==(byte)0x0D)) return;

		sendBytes(frame);	// socket to outputStream
	}

	/**
	 * Turns the supported-PID reply into sensorInfos and then asks for their values. data holds a
	 * big-endian byte count at 0 and one 4-byte entry per sensor from offset 2.
	 */
	public void parseSupportedPids(byte[] data) {
		byte payload[];
		// Cleared first, so an empty or short reply leaves no stale list for parseSensorValues.
		sensorInfos.clear();

		if (data.length < 4)
			return;

		ByteBuffer tempBuffer = ByteBuffer.allocate(data.length);
		tempBuffer.put(data);

		int intPids = 0;
		int len = tempBuffer.getShort(0)&0x0000FFFF;

		if (len == 0) 
			return;

		// Example: a count of 8 means two entries and needs at least 10 bytes.
		if ((len/4)*4 + 2 > data.length)
			return;

		int k;
		for(k=0; k<len/4; k++) {
		    intPids = ByteUtils.reverseEndian(tempBuffer.getInt(k*4+2));

		    SensorEntry aSensorInfo = new SensorEntry(this);
		    aSensorInfo.index = k;
		    // An entry read as 0x00000C00 becomes code "00000C00" and description "00000C00 Engine
		    // RPM".
		    aSensorInfo.code = String.format("%08X", intPids);
		    aSensorInfo.description = findSensorName(aSensorInfo.code);
		    sensorInfos.add(aSensorInfo);
		}

		// Copies data[2] through data[length-3], dropping the count bytes and the two tail bytes,
		// so the PID entries go back as the value request.
		payload = new byte[data.length - 2 - 2];
		System.arraycopy(data, 2, payload, 0, data.length - 2 - 2);

		sendRequest(payload);
	}
	
	public void requestClearDtc() {
		byte[] frame;

		// Uses frame type 0xA0 with message code 0xF0, unlike the 0x90 requests.
		frame = buildFrame((byte)0xa0, (byte)0x12, (byte)0xf0, (byte)0x00, (short)0, null);
		if(!(frame[0]==(byte)0x02 && frame[frame.length-1]==(byte)0x0D)) 
			return;
		sendBytes(frame);
	}
	
	// Socket response to HashMap
	public void parseSensorValues(byte[] data) {
		String value;

		// Values cannot be named until parseSupportedPids has run.
		if (sensorInfos.size() == 0) {
			CarooLog.info(TAG, "sensorResList size 0");
			return;
		}

		if (data.length < 2)
			return;

		ByteBuffer tempBuffer = ByteBuffer.allocate(data.length);
		tempBuffer.put(data);

		int length = tempBuffer.getShort(0)&0x0000FFFF; 
		if (length == 0) 
			return;

		int k = 0;
		int curIdx = 2;
		// Stops two bytes before the end, so the frame tail is never taken as a type byte; e.g.
		// with 20 bytes, a type byte is read only while curIdx < 18.
		while (curIdx < data.length - 2) {
			if (k >= sensorInfos.size())
				break;
			byte dataType = tempBuffer.get(curIdx++);
			// High nibble 0x8 or 0xB means a sensor without a value: k advances but dataMap is not
			// touched.
			switch((dataType>>>4)&0x0f) {
				case 0x08:
				case 0x0B:
					// no value, but the sensor index still advances
					k++;
					continue;
				default:
					break;
			}

			int skipSize = 0;
			value = new String();
			// Types not listed consume only the type byte and store an empty string. 0x90 skips
			// one byte and 0xA0 skips two, also storing an empty string.
			switch(dataType) {
				case (byte)0x90:
					skipSize = 1;
					break;
				case (byte)0x91:
					skipSize = 2;
					// The loop bound leaves at least two bytes after the type byte, so 2-byte
					// reads need no extra check. They stay big-endian, unlike the float case.
					value = String.format("%d", tempBuffer.getShort(curIdx));
					break;
				case (byte)0x92: // 2-byte int
					skipSize = 2;
					value = String.format("%d", tempBuffer.getShort(curIdx));
					break;
				case (byte)0x93: // 4-byte int
					skipSize = 4;
					if (curIdx + 4 > data.length)
						return;
					value = String.format("%d", tempBuffer.getInt(curIdx));
					break;
				case (byte)0x94: // 4-byte int
					skipSize = 4;
					if (curIdx + 4 > data.length)
						return;
					value = String.format("%d", tempBuffer.getInt(curIdx));
					break;
				case (byte)0x95: { // 4-byte float
					skipSize = 4;
					if (curIdx + 4 > data.length)
						return;
					int floatBits = ByteUtils.reverseEndian(tempBuffer.getInt(curIdx));
					// load, coolant temperature, rpm and speed are shown as whole numbers
					if (((SensorEntry) sensorInfos.get(k)).description.contains("0400")
							|| ((SensorEntry) sensorInfos.get(k)).description.contains("0500")
							|| ((SensorEntry) sensorInfos.get(k)).description.contains("0C00")
							|| ((SensorEntry) sensorInfos.get(k)).description.contains("0D00")
							) {
						value = String.format("%d", (int) Float.intBitsToFloat(floatBits));
					} else {
						value = String.format(Locale.US, "%.1f", Float.intBitsToFloat(floatBits));
					} 
					break;
				}
				case (byte)0xA0:
					skipSize = 2;
					break;
				default:
					break;
			}
			// k is advanced before storing, which is why the block below indexes k-1.
			curIdx += skipSize;
			k++;


			// Take values
			synchronized (dataMap) {
				dataMap.put(((SensorEntry) sensorInfos.get(k-1)).description, value);

				// Pick up fixed value
				if (((SensorEntry) sensorInfos.get(k-1)).description.contains("0121")) {
					dataMap.put("Distance with MIL on", value);
				} else if (((SensorEntry) sensorInfos.get(k-1)).description.contains("0400")) {
					dataMap.put("Engine Load", value);
				} else if (((SensorEntry) sensorInfos.get(k-1)).description.contains("0500")) {
					dataMap.put("Coolant Temp", value);
				} else if (((SensorEntry) sensorInfos.get(k-1)).description.contains("0C00")) {
					dataMap.put("Engine RPM", value);
					try {
						// Integer parsing succeeds because the 0x95 branch formats RPM as a whole
						// number; e.g. 812.7 gives "812" and marks the engine running. Other
						// formats fail to parse and are ignored.
						final int rpm = Integer.parseInt(value);
						CarooLog.debug(TAG, ">>> rpm=" + rpm);
						if (rpm == 0) {
							setEngineRunning(false);
						} else {
							setEngineRunning(true);
						}
					} catch (Exception e) {
						; // ignored
					}
				} else if (((SensorEntry) sensorInfos.get(k-1)).description.contains("0D00")) {
					dataMap.put("Vehicle Speed", value);

				} 
			}
		}	// end of while
	}	
	
	// job of reading trouble codes.
	public void requestTroubleCodes() {
		byte[] frame = null;

		frame = buildFrame((byte)0x90, (byte)0x12, (byte)0x70, (byte)0x00, (short)0, null);
		if(!(frame[0]==(byte)0x02 && frame[frame.length-1]==(byte)0x0D))
			return;
		sendBytes(frame);
	}
	
	/**
	 * payload is the sub-mode 0x31 body: a big-endian length at 0, bitmap 0x02 at 2, then
	 * cylinders, displacement, fuel type, overspeed and eco ratio at offsets 3, 4, 8, 9 and 10. It
	 * needs 14 bytes.
	 */
	public void parseEngineInfo(byte[] payload) {
		float economy;
		
		if (payload.length < 14)
			return;

		ByteBuffer buf = ByteBuffer.allocate(payload.length);
		buf.put(payload);

		// check bitfield
		int fieldLength = buf.getShort(0)&0x0000FFFF;
		if (fieldLength == 0) 
			return;

		byte fieldBitmap = buf.get(2);
		if (fieldBitmap != (byte)0x02) 
			return;

		// # of cylinders
		byte cs = buf.get(3);
		CarooLog.info(TAG, "\tNum Of Cylinder:"+cs);
		vehicleState.setCylinderCount(cs);

		// Engine Displacement
		byte[] temp = ByteUtils.toBytes(buf.getInt(4));
		ByteBuffer tempBuffer = ByteBuffer.allocate(4);
		tempBuffer.put(temp);
		int ed = tempBuffer.getInt(0);
		vehicleState.setEngineDisplacement((double)ed/1000);

		// Fuel Type
		byte ft = buf.get(8);
		// Bytes 1, 2 and 3 become 0, 1 and 2; any other byte stores -1.
		int fuelType = -1;
		switch (ft) {
		case 0x01:
			fuelType = 0;
			break;
		case 0x02:
			fuelType = 1;
			break;
		case 0x03:
			fuelType = 2;
			break;
		}
		vehicleState.setFuelType(fuelType);
		
		// Overspeed
		int os = buf.get(9)&0xff;
		vehicleState.setOverspeedLimit(os);

		// Eco-Drive Ratio
		temp = ByteUtils.toBytes(buf.getInt(10));
		tempBuffer = ByteBuffer.allocate(4);
		tempBuffer.put(temp);
		int tempInt = tempBuffer.getInt(0); 
		economy = Float.intBitsToFloat(tempInt);
		vehicleState.setFuelEconomy(economy);		

		// Message 3 tells the service that the vehicle settings were updated.
		service.handler.sendEmptyMessage(3);
	}
	
	/**
	 * Needs 115 bytes: the usual length and bitmap header, a code count at offset 114 and 2-byte
	 * codes from 115.
	 */
	public void parseDtcs(byte[] payload) {
		StringBuffer dtcbuf = new StringBuffer();

		if (payload.length < 115)
			return;

		ByteBuffer buf = ByteBuffer.allocate(payload.length);
		buf.put(payload);

		// check bitfield
		int fieldLength = buf.getShort(0)&0x0000ffff;
		if (fieldLength==0) 
			return;

		byte fieldBitmap = buf.get(2);
		if (fieldBitmap!=(byte)0x02) 
			return;

		String temp = "";

		int dtcCount = buf.get(114);
		// Example: 2 codes need 119 bytes, read at 115-116 and 117-118.
		if (115 + dtcCount*2 > payload.length)
			return;
		int k;
		for(k=0; k<dtcCount*2; k++) {
			temp = String.format("%s %02x", temp, buf.get(115 + k));
		}

		// Set DTC count
		synchronized (dataMap) {
			dataMap.put("DTC Count", String.format("%d", dtcCount));
		}

		// Set trouble codes
		if(dtcCount > 0) {
			for(k=0; k<dtcCount; k++) {
				// Read big-endian before formatTroubleCode splits it.
				short dtc = buf.getShort(115 + k*2);
				dtcbuf.append(formatTroubleCode(dtc));
				dtcbuf.append("\n");
			}
			synchronized (dataMap) {
				dataMap.put("MIL Status", PidCommands.VALUE_ON);
			}
		} else {
			synchronized (dataMap) {
				dataMap.put("MIL Status", PidCommands.VALUE_OFF);
			}
			dtcbuf.append("No trouble code");
			dtcbuf.append("\n");
		}

		synchronized (dataMap) {
			dataMap.put("Trouble Codes", dtcbuf.toString());
		}

		if(payload.length <= 257 || buf.get(257) != (byte)0x03) return;
	}
	
	@Override
	public void run() {
		try {
			String temp = "";
			connectDevice();
			CarooLog.info(TAG, "BEGIN mConnectedThread");


			int read = -1;
			ArrayList ba = new ArrayList();

			while (true) {
				ba.clear();
				// Posted before each read and removed once a full frame arrives, so the handler
				// gets message 2 only when no frame ends within 5 s.
				service.handler.sendEmptyMessageDelayed(2, 5000);

				// read until the end of the frame (0x0D)
				while (((read = inputStream.read()) != (byte)0x0D)) {
					if (read < 0)
						throw new IOException("end of stream");
					ba.add((byte)(read&0xFF));
				}
				
				service.handler.removeMessages(2);
				ba.add((byte)(read&0xFF));
				
				temp ="";
				int i;
				for (i=0; i<ba.size(); i++) {
					temp = String.format("%s %02x", temp, ba.get(i));
				}

				// Check stx and etx
				int length = ba.size();
				// Frames not starting with 0x02 are dropped and reading continues.
				if(!(((Byte)ba.get(0)).byteValue() == (byte)0x02
						&& ((Byte)ba.get(length - 1)).byteValue() == (byte)0x0D)) {
					continue;
				}

				// Generate byte frame
				byte[] buf = new byte[ba.size()];
				for (i=0; i<ba.size(); i++) {
					buf[i] = (Byte)ba.get(i);
				}

				buf = unescapeFrame(buf);
				temp ="";
				for (i=0; i<buf.length; i++) {
					temp = String.format("%s %02x", temp, buf[i]);
				}

				handleResponse(buf);
			}
		} catch (IOException e) {
			CarooLog.info(TAG, "Bluetooth Connection Error:" + e.getMessage());
		} catch (Exception e) {
			CarooLog.info(TAG, "Connection thread Exception:" + e.getMessage());
		} finally {
			CarooLog.info(TAG, "Connection Thread finally");
			service.setConnected(false);
			close();
		}
	}
}
