/*
 * Holds one spinner entry, with a country's display name, calling code and ISO code set once in
 * the constructor and exposed only through getters.
 */
package com.quarovel.adviqo.adviqo_android.ui.register;

public class PhoneCountry {
	private String mCountryName = "";
	private String mCountryCode = "";
	private String mCountryISO = "";

	public PhoneCountry(String countryName, String countryCode, String countryISO) {
		this.mCountryName = countryName;
		this.mCountryCode = countryCode;
		this.mCountryISO = countryISO;
	}

	public String getCountryName() {
		return this.mCountryName;
	}

	public String getCountryCode() {
		return this.mCountryCode;
	}

	public String getCountryISO() {
		return this.mCountryISO;
	}

	@Override
	public String toString() {
		// A name "Germany" with code "49" gives "Germany 49"; the placeholder entry's empty name
		// gives a leading space.
		return getCountryName() + " " + getCountryCode();
	}

}
