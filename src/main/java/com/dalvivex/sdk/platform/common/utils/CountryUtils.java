package com.dalvivex.sdk.platform.common.utils;

import java.util.Locale;

/** The device's country, as the pay server takes it (ISO code); null when the device has none. */
public final class CountryUtils {

    private CountryUtils() {
    }

    public static String getCountry() {
        String country = Locale.getDefault().getCountry();
        return country == null || country.isEmpty() ? null : country;
    }
}
