/*
 * Holds app-wide settings read statically: location thresholds, default map position, backend
 * endpoints, image base paths and a shared location Criteria. Fields that need computed values are
 * filled in the static block, which runs in textual order after the fields declared above it have
 * been assigned.
 */
package com.velveria.mydespar.utils;

import android.location.Criteria;

import java.util.concurrent.TimeUnit;

public final class Constants {
    public static final int MIN_WIDTH_ORIENTATION_TRIGGER = 721;
    // strings
    public static final String PDV_DATA_FILE = "pdv-data.json";
    // app settings
    public static final int LOCATION_DISTANCE = 40;
    public static final int LOCATION_MAX_DISTANCE = 150;
    /**
     * Set to ten minutes (600000 ms) in the static block below; it holds 0 only until class
     * initialisation reaches that block.
     */
    public static long LOCATION_MAX_AGE = 0;
    public static final int DB_SCHEMA_VERSION = 4;
    public static final String PDV_FOTO_URL = "http://www.shop.example/public/pdv/";
    public static final String PDV_VOLANTINO_URL = "http://www.shop.example/";
    public static final String URL_WEBSITE = "http://app.backend.example/";

    public static final String JSON_PDVS_DATA_URL = "http://app.backend.example/_pages/GetLocationData.aspx?c=mydespar&v=1";

    public static final int JSON_VOLANTINI_VERSION = 1;
    public static final String JSON_VOLANTINI_DATA_URL = "http://app.backend.example/_pages/GetLocationData.aspx?c=mydespar-v&v=1";

    public static final String JSON_GET_FIDELITY_PREMI = "http://app.backend.example/_pages/GetListaPremi.aspx";
    public static final String JSON_GET_FIDELITY_SALDO = "http://app.backend.example/_pages/GetFidelityBalance.aspx";

    public static final String PATH_IMG_FIDELITY_PREMI = "http://www.shop.example//public/fidelityPremi/";
    public static final String PATH_IMG_FIDELITY_MARCA = "http://www.shop.example//public/fidelity-marche/";

    public static final String FACEBOOK_URL = "https://www.facebook.com/shopapp";

    public static long LOCATION_TIME_UPDATES = 0;

    /**
     * Concatenated from URL_WEBSITE, a compile-time constant, so the result is itself a constant
     * string.
     */
    public static final String JSON_PDF_CATALOGO_URL = Constants.URL_WEBSITE + "_pages/GetCatalogoPremiPdf.aspx";

    /**
     * One shared Criteria instance configured in the static block; a caller that changes it
     * changes it for every user.
     */
    public static final Criteria LOCATION_PROVIDER_CRITERIA = new Criteria();

    public static String SDCARD_PATH = "";

    static {
        LOCATION_MAX_AGE = TimeUnit.MINUTES.toMillis(10);
        // TimeUnit converts two minutes to 120000 ms for LOCATION_TIME_UPDATES.
        LOCATION_TIME_UPDATES = TimeUnit.MINUTES.toMillis(2);
        LOCATION_PROVIDER_CRITERIA.setAccuracy(Criteria.ACCURACY_FINE);
        LOCATION_PROVIDER_CRITERIA.setAltitudeRequired(false);
        LOCATION_PROVIDER_CRITERIA.setSpeedRequired(false);
    }

    public static final Double DEFAULT_LOCATION_LAT = 40.32142;
    public static final Double DEFAULT_LOCATION_LNG = 16.369629;
    public static final int DEFAULT_LOCATION_ZOOM = 7;
}
