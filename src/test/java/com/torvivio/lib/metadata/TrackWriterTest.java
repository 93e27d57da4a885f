/*
 * Round-trips two MetadataSource snapshots through TrackWriter and MetadataReader. The first
 * carries a GPS fix and OBD data, and the second is taken after both are cleared. The checks fix
 * the stored forms: coordinates as degrees × 10^6, speed converted to km/h, OBD speed parsed from
 * its text, and absent GPS or OBD read back as null.
 */
package com.torvivio.lib.metadata;

import static org.junit.Assert.*;

import android.location.Location;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackWriterTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Snapshots as the recorders take them, written to a .meta and read back entry by entry. */
	@Test
	public void metaReadsBackSameEntries() throws Exception {
		MetadataSource source = new MetadataSource();
		Location fix = new Location("gps");
		fix.setLatitude(37.5);
		fix.setLongitude(127.25);
		fix.setAccuracy(5);
		fix.setBearing(90);
		fix.setSpeed(10); // m/s
		source.setLocation(fix);
		Map obd = new HashMap();
		obd.put("Vehicle Speed", "42 km/h");
		source.setObdData(obd, 0);

		String path = tmp.newFile("clip.meta").getPath();
		TrackWriter writer = new TrackWriter(path);
		MediaSample first = source.snapshot();
		// Timestamps are overwritten with fixed values so the read-back can be compared exactly.
		first.setTimestamp(0);
		writer.writeEntry(first);
		// Clearing the source after the first snapshot must not change that snapshot, as the
		// checks on entry a show.
		source.setObdData(null, 0);
		source.setLocation(null);
		MediaSample second = source.snapshot();
		second.setTimestamp(1000);
		writer.writeEntry(second);
		writer.close();

		MetadataReader reader = new MetadataReader(path);
		List samples = reader.read();
		reader.close();
		assertEquals(2, samples.size());
		MediaSample a = (MediaSample) samples.get(0), b = (MediaSample) samples.get(1);
		assertEquals(0, a.getTimestamp());
		// A latitude of 37.5 degrees is stored as 37.5 × 10^6 = 37500000, and 127.25 as 127250000.
		assertEquals(37500000, a.getGps().getLatitude());
		assertEquals(127250000, a.getGps().getLongitude());
		assertEquals(5, a.getGps().getAccuracy());
		assertEquals(90, a.getGps().getBearing());
		// A speed of 10 m/s × 3.6 = 36 km/h.
		assertEquals(36, a.getGps().getSpeed());
		// The OBD text "42 km/h" comes back as the number 42.
		assertEquals(42, a.getObd().getSpeed());
		assertNotNull(a.getCounter());
		assertEquals(1000, b.getTimestamp());
		assertNull(b.getGps());
		assertNull(b.getObd());
	}
}
