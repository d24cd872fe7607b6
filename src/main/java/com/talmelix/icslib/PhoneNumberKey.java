/*
 * Pairs a number passed through ICSUtils.capitalize with a country code upper-cased in the US
 * locale; a null country code throws.
 */
package com.talmelix.icslib;

import java.util.Locale;

public class PhoneNumberKey {
	private String normalizedNumber;
	private String countryCode;
	
	public PhoneNumberKey(String number, String countryCode) {
		normalizedNumber = ICSUtils.capitalize(number);
		this.countryCode = countryCode.toUpperCase(Locale.US);
	}
	
	public String getNormalizedNumber() {
		return normalizedNumber;
	}
	
	public String getCountryCode() {
		return countryCode;
	}
}
