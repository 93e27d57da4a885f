package com.torvivio.lib.metadata;

import com.torvivio.caroo.util.CarooLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * A writer for metadata. Writes a metadata entry of interface rev.1 into a
 * file. Interface rev.1 has following structure.
 * 
 * <pre>
 * Trackfile format rev.1 {
 *   Header {
 *     [4c] Magic number (META)
 *     [4b] Interface revision
 *   }
 *   Entry {    <- Repeated until end of file
 *     [8b] msec
 *     [4b] Counter validation state
 *     Counter {    <- Only if the state is 1
 *       [4b] Value
 *     }
 *     [4b] GPS validation state
 *     GPS {    <- Only if the state is 1
 *       [4b] Longitude (E6)
 *       [4b] Latitude (E6)
 *       [4b] Accuracy
 *       [4b] Bearing
 *       [4b] Speed
 *     }
 *     [4b] OBD validation state
 *     OBD {    <- Only if the state is 1
 *       [4b] Type of OBD
 *       [4b] Number of keys
 *       KEYs {
 *         Bytes of each key
 *       }
 *       [4b] Flags
 *       [4b] Speed
 *       [4b] Status
 *     }
 *   }
 * }
 * </pre>
 */
public class TrackWriter {
	private DataOutputStream output = null;

	/**
	 * Create an instance of TrackWriter.
	 * 
	 * @param path
	 *            a path for file to write a metadata
	 */
	public TrackWriter(String path) {
		// A failed open throws, so callers go on without a track file.
		open(path);

		if (output == null) {
			throw new IllegalStateException();
		}
	}

	private void writeGps(GpsData gps) throws IOException {
		// The state int is always written, so the reader finds a 4-byte flag for every block.
		output.writeInt(gps != null ? 1 : 0);

		if (gps != null) {
			output.writeInt(gps.getLongitude());
			output.writeInt(gps.getLatitude());
			output.writeInt(gps.getAccuracy());
			output.writeInt(gps.getBearing());
			output.writeInt(gps.getSpeed());
		}
	}

	private void writeObd(ObdData obd) throws IOException {
		output.writeInt(obd != null ? 1 : 0);

		if (obd != null) {
			output.writeInt(obd.getType());

			List keys = obd.getFieldNames();
			if (keys != null) {
				output.writeInt(keys.size());

				for (Object o : keys) {
					// writeBytes emits one byte per char with no length or separator;
					// MetadataReader reads each key as 5 bytes.
					output.writeBytes((String) o);
				}
			} else {
				// A null key list is written as a count of 0, so readers see an empty list rather
				// than null.
				output.writeInt(0);
			}
			output.writeInt(obd.getFlags());

			output.writeInt(obd.getSpeed());
			output.writeInt(obd.getStatus());
		}
	}

	private void writeCounter(Counter counter) throws IOException {
		output.writeInt(counter != null ? 1 : 0);

		if (counter != null) {
			output.writeInt(counter.getValue());
		}
	}

	private void open(String path) {
		File file = new File(path);
		try {
			// FileOutputStream truncates any existing file at path.
			output = new DataOutputStream(new FileOutputStream(file));
			// The header must match what MetadataReader checks: the magic number, then revision 1.
			output.writeInt(0x4d455441);
			output.writeInt(0x01);
		} catch (FileNotFoundException e) {
			CarooLog.error("MetadataWriter", "Failed to open output stream");
			output = null;
		} catch (IOException e) {
			CarooLog.error("MetadataWriter", "Failed to write header");
			// The file is deleted so no file without a full header is left; output is non-null
			// here because the stream was already created.
			file.delete();
			try {
				output.close();
			} catch (IOException e1) {
			}
			output = null;
		}
	}

	/**
	 * Close this writer.
	 */
	public void close() {
		if (output != null) {
			try {
				output.flush();
				output.close();
			} catch (IOException e) {
				CarooLog.error("MetadataWriter", "Failed to close output stream");
			} finally {
				output = null;
			}
		}
	}

	/**
	 * Write metadata entry.
	 * 
	 * This method have to be called before close.
	 * 
	 * @param sample
	 *            a metadata sample that will be saved
	 */
	public void writeEntry(MediaSample sample) {
		if (output != null && sample != null) {
			try {
				// The field order is timestamp, counter, GPS, OBD and must match readEntries.
				output.writeLong(sample.getTimestamp());
				writeCounter(sample.getCounter());
				writeGps(sample.getGps());
				writeObd(sample.getObd());
			} catch (IOException ex) {
				// The error is only logged; the entry may be partly written, and later entries
				// follow it in the file.
				CarooLog.error("MetadataWriter", "Failed to write metadata");
			}
		}
	}
}
