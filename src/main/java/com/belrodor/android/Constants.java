package com.belrodor.android;

/**
 * App-wide settings and codes.
 */
public class Constants {

    /**
     * The server's base address. Runs and tests here point it at a server on this machine.
     */
    public static String kServerAddress = "https://www.belrodor.com/";

    /**
     * Countries, as Company.country holds them, whose banks can be connected.
     */
    public static final String[] kSupportedBankCountries = {"NL", "BE", "ES"};

    /**
     * Smart Scan states, kept in the "smart_scan_status" preference. None is 0, so a missing
     * preference matches none of them.
     */
    public static final int kOCROn = 1;
    public static final int kOCROff = 2;
    public static final int kOCRPreview = 3;
    public static final int kOCRTrial = 4;
    public static final int kOCRDebug = 5;

    public static final int kOCRFailureNetworkError = 1;
    public static final int kOCRFailureBadRequest = 2;
    public static final int kOCRFailureNoText = 3;

    /**
     * Decimal places of the hours rounding.
     */
    public static final int kRoundingPrecisionNoDecimal = 0;
    public static final int kRoundingPrecisionOneDecimal = 1;
    public static final int kRoundingPrecisionTwoDecimal = 2;
}
