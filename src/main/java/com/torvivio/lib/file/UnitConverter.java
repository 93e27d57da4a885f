/*
 * Converts between metric and imperial units by multiplying by fixed factors; only the Fahrenheit
 * conversions also add an offset.
 */
package com.torvivio.lib.file;

public class UnitConverter {

	public static double kilometersToMiles(double kilometers) {
		return kilometers * 0.621371192;
	}

	/**
	 * Example: 100 gives 100 * 1.8 + 32 = 212.
	 */
	public static double celsiusToFahrenheit(int celsius) {
		return (celsius * 1.8) + 32;
	}

	public static double metersToMiles(double meters) {
		return meters * 0.000621371192;
	}

	public static double litersToGallons(double liters) {
		return liters * 0.264172052;
	}

	public static double litersToUkGallons(double liters) {
		return liters * 0.2199692;
	}

	/**
	 * The millilitre factors are the litre factors divided by 1000.
	 */
	public static double millilitersToGallons(double milliliters) {
		return milliliters * 0.000264172052;
	}

	public static double millilitersToUkGallons(double milliliters) {
		return milliliters * 0.0002199692;
	}

	public static double celsiusToFahrenheit(double celsius) {
		return (celsius * 1.8) + 32;
	}

	/**
	 * Example: 10 km/L gives about 23.52 US miles per gallon; the UK variant uses a larger factor
	 * because the imperial gallon is bigger.
	 */
	public static double kilometersPerLiterToMilesPerGallon(double kmPerL) {
		return kmPerL * 2.35214583;
	}

	public static double kilometersPerLiterToMilesPerGallonUk(double kmPerL) {
		return kmPerL * 2.82480998;
	}

	public static double centimetersToMeters(double centimeters) {
		return centimeters * 0.01;
	}

	public static double gramsToOunces(double grams) {
		return grams * 0.0352739619;
	}
}
