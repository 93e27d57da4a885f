package com.torvivio.optimus.obdii.pid;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * One OBD-II command. It runs on its own thread: it writes its command string with a carriage
 * return on the shared streams and keeps the adapter's raw reply up to the '>' prompt.
 */
public class ObdParameter extends Thread {

	protected String cmd;
	protected String desc;
	protected String metricUnit;
	protected String imperialUnit;
	protected String group;
	protected String result = null;
	protected Exception error = null;
	protected boolean imperial = false;

	protected InputStream inputStream = null;
	protected OutputStream outputStream = null;
	protected Context context = null;
	protected Map<String, String> dataMap = null;
	protected EngineSpec engineSpec = null;

	public ObdParameter(String cmd, String desc, String metricUnit, String imperialUnit) {
		this(cmd, desc, metricUnit, imperialUnit, null);
	}

	public ObdParameter(String cmd, String desc, String metricUnit, String imperialUnit, String group) {
		this.cmd = cmd;
		this.desc = desc;
		this.metricUnit = metricUnit;
		this.imperialUnit = imperialUnit;
		this.group = group;
	}

	/**
	 * Copies only the definition. Streams, result, error and the imperial flag start fresh, so the
	 * copy can run as a new thread, since a Thread starts only once.
	 */
	public ObdParameter(ObdParameter other) {
		this(other.cmd, other.desc, other.metricUnit, other.imperialUnit, other.group);
	}

	@Override
	public void run() {
		try {
			// The carriage return ends the command, and the flush sends it before the blocking
			// read below.
			outputStream.write((cmd + "\r").getBytes());
			outputStream.flush();
			StringBuilder reply = new StringBuilder();
			int c;
			// Blocks until the '>' prompt, which is not kept. Without the -1 check a closed stream
			// would loop forever, since '>' never comes.
			while ((c = inputStream.read()) != '>') {
				if (c < 0)
					throw new IOException("end of stream");
				reply.append((char) c);
			}
			// If the read fails, result stays null, which isNoData treats as no data.
			result = reply.toString().trim();
		} catch (IOException e) {
			// The failure is stored, not thrown, because run cannot throw a checked exception;
			// callers check getError.
			setError(e);
		}
	}

	/**
	 * "No data" test: null, an empty reply or the adapter's NO DATA, with or without spaces.
	 */
	public static boolean isNoData(String value) {
		if (value == null)
			return true;
		String compact = value.replaceAll("\\s", "").toUpperCase();
		return compact.length() == 0 || compact.contains("NODATA");
	}

	/**
	 * The reply without spaces and line breaks, e.g. "410D3C", or "NODATA".
	 */
	public String formatResult() {
		if (isNoData(result))
			return "NODATA";
		// Subclasses cut bytes from this compact form by character index, so every space and line
		// break must go.
		return result.replaceAll("\\s", "");
	}

	public String getResult() {
		return result;
	}

	public String getDesc() {
		return desc;
	}

	public String getGroup() {
		return group;
	}

	public boolean isImperial() {
		return imperial;
	}

	public void setImperial(boolean imperial) {
		this.imperial = imperial;
	}

	public Exception getError() {
		return error;
	}

	public void setError(Exception e) {
		error = e;
	}

	public void setInputStream(InputStream in) {
		inputStream = in;
	}

	public void setOutputStream(OutputStream out) {
		outputStream = out;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setDataMap(Map<String, String> dataMap) {
		this.dataMap = dataMap;
	}

	public void setEngineSpec(EngineSpec engineSpec) {
		this.engineSpec = engineSpec;
	}
}
