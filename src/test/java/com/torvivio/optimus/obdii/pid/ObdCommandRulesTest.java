/*
 * Unit tests for the OBD-II command classes. reply() puts a raw adapter reply into a command's
 * result so that formatResult can be checked with no I/O, covering SAE J1979 mode 01 formulas, NO
 * DATA handling and mode 03 trouble code decoding. The fuel economy test instead feeds
 * FuelEconomyCommand a stream of replies through step(), running one round that updates running
 * totals in a shared data map, in metric and in imperial units.
 */
package com.torvivio.optimus.obdii.pid;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ObdCommandRulesTest {

	private static <T extends ObdParameter> T reply(T command, String raw) {
		command.result = raw;
		return command;
	}

	@Test
	public void j1979FormulasAndNoData() {
		EngineRpmCommand rpm = reply(new EngineRpmCommand("Basic"), "41 0C 1A F8");
		assertEquals("1726", rpm.formatResult()); // (256 * 0x1A + 0xF8) / 4, both bytes
		assertEquals(1726, rpm.getInt());
		// 0x3C is 60 km/h; 0x64 is 100 km/h, which at 0.621371 becomes 62 mph.
		assertEquals("60 km/h", reply(new VehicleSpeedCommand("Basic"), "41 0D 3C").formatResult());
		VehicleSpeedCommand mph = reply(new VehicleSpeedCommand("Basic"), "41 0D 64");
		mph.setImperial(true);
		assertEquals("62 mph", mph.formatResult());
		// 0x82 is 130, and minus the 40 offset gives 90 C; engine load 0x40 is 64 × 100 / 255,
		// which is 25.
		assertEquals("90 C", reply(new TemperatureCommand("0105", "Coolant Temp", "C", "F", "Basic"), "41 05 82").formatResult());
		assertEquals("25 ", reply(new EngineLoadCommand("Basic"), "41 04 40").formatResult());
		// Two-byte counts: 0x000C is 12 with an empty unit, and 0x012C is 300 s.
		assertEquals("12 ", reply(new RunTimeCommand("014D", "Time run with MIL on", "", "DTC"), "41 4D 00 0C").formatResult());
		assertEquals("300 s", reply(new RunTimeCommand("Basic"), "41 1F 01 2C").formatResult());
		// The MIL is the top bit of the first data byte (0x81 means on, 0x00 means off), and the
		// low seven bits, 0x81 & 0x7F = 1, give the DTC count.
		assertEquals("on", reply(new MilLampCommand("Advanced"), "41 01 81 07 65 04").formatResult());
		assertEquals("off", reply(new MilLampCommand("Advanced"), "41 01 00 07 65 04").formatResult());
		assertEquals("1 ", reply(new DtcCountCommand("Basic"), "41 01 81 07 65 04").formatResult());
		// Of the two ECU lines, the result is 300 from the second (0x012C), not 16 from the first.
		assertEquals("300 km", reply(new DistanceCommand("Basic"), "41 31 00 10\r41 31 01 2C").formatResult());
		EquivalenceRatioCommand eq = reply(new EquivalenceRatioCommand(), "41 44 80 00");
		// formatResult parses the reply before the ratio is read: 0x8000 × 2 / 65536 = 1.0.
		eq.formatResult();
		assertEquals(1.0, eq.getEquivalenceRatio(), 1e-9);

		VehicleSpeedCommand none = reply(new VehicleSpeedCommand("Basic"), "NO DATA");
		assertEquals("NODATA", none.formatResult());
		// With no data, the text is "NODATA" and getInt returns -9999.
		assertEquals(-9999, none.getInt());
		assertEquals("NODATA", reply(new EngineRpmCommand("Basic"), "NO DATA").formatResult());
		assertEquals("NODATA", reply(new TroubleCodesCommand("03", "Trouble Codes", "", "", "DTC"), null).formatResult());
		// null, empty and "NO DATA" with a trailing CR all count as no data; "--" does not.
		assertTrue(ObdParameter.isNoData(null));
		assertTrue(ObdParameter.isNoData(""));
		assertTrue(ObdParameter.isNoData("NO DATA\r"));
		assertFalse(ObdParameter.isNoData("--"));
	}

	@Test
	public void troubleCodesDecoding() {
		TroubleCodesCommand codes = new TroubleCodesCommand("03", "Trouble Codes", "", "", "DTC");
		// Each code takes two bytes: the top two bits choose P, C, B or U, the next two bits give
		// the first digit, and all-zero pairs are skipped as padding.
		assertEquals("P0133\n", reply(codes, "43 01 33 00 00 00 00").formatResult()); // padding skipped
		// Here the first byte, 04, is a count, so 52 34 decodes as C1234 (bits 01 give C, then 01
		// gives the digit 1), A0 01 as B2001 and C1 23 as U0123.
		assertEquals("P0A1F\nC1234\nB2001\nU0123\n", reply(codes, "43 04 0A 1F 52 34 A0 01 C1 23").formatResult()); // CAN count byte
		assertEquals("No trouble code\n", reply(codes, "43 00").formatResult());
	}

	private Map<String, String> step(Map<String, String> map, boolean imperial, String... replies) {
		// Each reply is followed by "\r\r>", the adapter's end of reply, so the command reads the
		// replies one at a time in order; whatever it writes is thrown away.
		StringBuilder in = new StringBuilder();
		for (String r : replies)
			in.append(r).append("\r\r>");
		FuelEconomyCommand fuel = new FuelEconomyCommand();
		fuel.setInputStream(new ByteArrayInputStream(in.toString().getBytes()));
		fuel.setOutputStream(new ByteArrayOutputStream());
		fuel.setContext(RuntimeEnvironment.getApplication());
		fuel.setDataMap(map);
		fuel.setImperial(imperial);
		FuelEconomyCommand.resetLastReceivedTime(); // a first step counts as one second
		fuel.run();
		return map;
	}

	/**
	 * MAF is ON and all totals start at zero, so a single step's own contribution can be read
	 * back.
	 */
	private static Map<String, String> seeded() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("MAF", "ON");
		map.put("Accumulated Run Time", "0");
		map.put("Accumulated Distance", "0.0");
		map.put("Accumulated Fuel Consumption", "0");
		return map;
	}

	@Test
	public void fuelEconomyTotalsMetricAndImperial() {
		// 60 km/h for 1 s and 5 g/s of air
		double km = 60 / 3600.0, litres = 9.201036340815869e-05 * 5;
		Map<String, String> metric = step(seeded(), false, "41 0D 3C", "41 10 01 F4");
		// 0x01F4 is 500, or 5 g/s, which uses 4.6005e-4 L in 1 s while covering 0.016667 km, so
		// the instant economy is 36.2 km/L.
		assertEquals(String.format(Locale.US, "%.1f", km / litres), metric.get("Instant Fuel Economy"));
		assertEquals(km, Double.parseDouble(metric.get("Accumulated Distance")), 1e-6);

		Map<String, String> imperial = step(seeded(), true, "41 0D 3C", "41 10 01 F4");
		// In imperial units that is 0.010356 miles over 1.0120e-4 gallons, which gives 102.3 mpg.
		assertEquals(String.format(Locale.US, "%.1f", km * 0.621371 / (litres / 4.54609)), imperial.get("Average Fuel Economy"));
		// the totals stay metric: the next step adds to them
		assertEquals(km, Double.parseDouble(imperial.get("Accumulated Distance")), 1e-6);
		assertEquals(litres, Double.parseDouble(imperial.get("Accumulated Fuel Consumption")), 1e-6);

		// a failed MAF reading adds nothing
		Map<String, String> failed = step(seeded(), false, "41 0D 3C", "NO DATA");
		// The fuel total keeps its exact text "0", so nothing was added to it.
		assertEquals("0", failed.get("Accumulated Fuel Consumption"));
		// nor does a missing reading of the estimate without MAF (here the rpm)
		failed = seeded();
		failed.put("MAF", "OFF");
		// The rpm reply is NO DATA, so even with intake temperature, manifold pressure and
		// equivalence ratio answered, no fuel is added.
		assertEquals("0", step(failed, false, "41 0D 3C", "NO DATA", "41 0F 50", "41 0B 64", "41 44 80 00").get("Accumulated Fuel Consumption"));

		// the run time keeps its fraction of a second (an earlier short step's 0.4 s)
		Map<String, String> run = seeded();
		run.put("Accumulated Run Time", "0.4");
		// The first step counts as 1 s, so 0.4 + 1 = 1.4, with the fraction kept.
		assertEquals(1.4, Double.parseDouble(step(run, false, "41 0D 3C", "41 10 01 F4").get("Accumulated Run Time")), 1e-6);
	}
}
