package com.torvivio.lib.metadata;

import com.torvivio.lib.logging.Logger;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A reader for metadata that have been saved.
 */
public class MetadataReader {
	private DataInputStream input = null;
	private int type;
	private boolean valid;

	/**
	 * Create an instance of MetadataReader.
	 * 
	 * @param path
	 *            a path to meta-file
	 * @throws IllegalStateException
	 *             This exception will be thrown, when the file cannot be
	 *             opened or its header is not valid
	 */
	public MetadataReader(String path) {
		open(path);
		if (!valid) {
			throw new IllegalStateException();
		}
	}

	private void open(String path) {
		valid = false;
		File file = new File(path);
		// A missing file leaves valid false and input null without logging.
		if (file.exists()) {
			int magic;

			try {
				input = new DataInputStream(new FileInputStream(file));
				magic = input.readInt();
				// The header's interface revision; read returns null for anything but 1.
				type = input.readInt();
			} catch (FileNotFoundException e) {
				Logger.logError("MetadataReader",
						"Failed to open input stream");
				return;
			} catch (IOException e) {
				Logger.logError("MetadataReader", "Failed to read header");
				return;
			}

			if (magic != 0x4d455441) {// META
				Logger.logError("MetadataReader",
						"Magic number is not matched! : " + magic);
			} else {
				valid = true;
			}
		}
	}

	private List readEntries() {
		List samples = new ArrayList();
		// Each OBD key is taken as exactly 5 bytes, decoded with the platform default charset.
		byte[] keyBytes = new byte[5];

		try {
			// Entries run to end of file; an EOFException, even mid-entry, ends the loop and the
			// partial entry is dropped.
			while (true) {
				MediaSample sample = new MediaSample();
				sample.setTimestamp(input.readLong());

				// A state other than 1 means the block is absent and nothing more is read for it,
				// mirroring TrackWriter.
				if (input.readInt() == 1) {
					Counter counter = new Counter();
					counter.setValue(input.readInt());
					sample.setCounter(counter);
				}

				if (input.readInt() == 1) {
					GpsData gps = new GpsData();
					gps.setLongitude(input.readInt());
					gps.setLatitude(input.readInt());
					gps.setAccuracy(input.readInt());
					gps.setBearing(input.readInt());
					gps.setSpeed(input.readInt());
					sample.setGps(gps);
				}

				if (input.readInt() == 1) {
					ObdData obd = new ObdData();
					obd.setType(input.readInt());
					int size = input.readInt();
					List keys = new ArrayList(size);

					for (int i = 0; i < size; i++) {
						input.read(keyBytes);
						keys.add(new String(keyBytes));
					}

					obd.setFieldNames(keys);
					obd.setFlags(input.readInt());
					obd.setSpeed(input.readInt());
					obd.setStatus(input.readInt());
					sample.setObd(obd);
				}

				samples.add(sample);
			}
		} catch (EOFException ex) {
		} catch (IOException ex) {
			// Other I/O errors are logged and the entries read so far are still returned.
			Logger.error("MetadataReader", "Failed to read metadata", ex);
		}

		return samples;
	}

	/**
	 * Close this reader.
	 */
	public void close() {
		// Calling close again does nothing, since input is set to null.
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				Logger.logError("MetadataReader",
						"Failed to close input stream");
			} finally {
				input = null;
			}
		}
	}

	/**
	 * Return whether this reader is valid or not.
	 * 
	 * @return a valid state
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * Read metadata from a file.
	 * 
	 * @return retrieved data
	 */
	public List read() {
		// Returns null when invalid or the revision is unknown. A second call continues from the
		// stream's current position, so it returns an empty list.
		List samples = null;

		if (valid) {
			switch (type) {
			case 0x01:
				samples = readEntries();
				break;
			}
		}

		return samples;
	}
}
