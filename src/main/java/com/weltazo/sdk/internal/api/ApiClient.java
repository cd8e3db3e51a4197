/*
 * Builds Retrofit service proxies that attach a fixed set of device, app and API-key headers to
 * every request. The constructor gathers the headers once and builds the main service. Venue
 * services are created lazily from each venue's stored base URL and cached by venue id. All
 * services share one header map and decode JSON dates through a deserializer that tries several
 * formats in turn.
 */
package com.weltazo.sdk.internal.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.OkHttpClient;
import com.weltazo.sdk.ServerConfig;
import com.weltazo.wflibrary.database.Database;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit.Endpoint;
import retrofit.Endpoints;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public final class ApiClient {

    /**
     * Filled only in the constructor; the request interceptor reads it on every call, so all
     * services send identical headers.
     */
    private final Map<String, String> headers = new HashMap<>();

    private final boolean debuggable;

    final MainRestService mainService;

    @SuppressLint("UseSparseArrays")
    private final Map<Long, VenueRestService> venueServices = new HashMap<>();

    public ApiClient(Context context, ServerConfig config) {
        Context appContext = context.getApplicationContext();
        String packageName = appContext.getPackageName();

        String token = "";
        ApplicationInfo appInfo = null;
        try {
            appInfo = appContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // False when the package lookup failed, so logging stays off in that case.
        debuggable = appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (appInfo != null && appInfo.metaData != null) {
            token = appInfo.metaData.getString("weltazo_api_key");
        }
        headers.put("Device-Language", Locale.getDefault().getLanguage());
        headers.put("Device-Model", Build.MODEL);
        headers.put("Device-OS", "Android " + Build.VERSION.RELEASE);
        headers.put("App-Name", appContext.getPackageName());
        headers.put("App-Version", AppVersionUtil.getAppVersion(appContext));
        // The "Z" pattern formats in the formatter's default time zone, so the offset is the
        // device's and not GMT's.
        Date mDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
        String date = new SimpleDateFormat("Z", Locale.getDefault()).format(mDate);
        // "+0100" -> "+01:00"
        StringBuilder sb = new StringBuilder(date);
        // Inserts the colon before the last two minute digits, so "-0530" becomes "-05:30".
        sb.insert(sb.length() - 2, ":");
        headers.put("Time-Zone", sb.toString());
        headers.put("api-version", "1.2");
        headers.put("WebAPI-version", "2.0");
        headers.put("Bundle-ID", packageName);
        headers.put("Client-Token", token);
        headers.put("User-Agent", UserAgentUtil.getUserAgent(appContext));
        // Built eagerly; its base URL comes from the config and does not change for this client.
        mainService = createService(Endpoints.newFixedEndpoint(config.getMain()), MainRestService.class);
    }

    /**
     * Synchronized so concurrent callers for the same venue do not build two services; each venue
     * id keeps one proxy for the life of this client.
     */
    public synchronized VenueRestService getVenueService(long venueId) {
        VenueRestService service = venueServices.get(venueId);
        if (service == null) {
            // The base URL is read from the database only on first use, and later changes for that
            // venue are not picked up.
            service = createService(Endpoints.newFixedEndpoint(Database.getVenue(venueId).getBaseURL()), VenueRestService.class);
            venueServices.put(venueId, service);
        }
        return service;
    }

    <T> T createService(Endpoint url, Class<T> clazz) {
        // Each service gets its own Gson, HTTP client and adapter; none are shared between
        // services.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .create();

        OkHttpClient realClient = new OkHttpClient();
        realClient.setReadTimeout(60L, TimeUnit.SECONDS);
        OkClient client = new OkClient(realClient);

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(url)
                .setConverter(new GsonConverter(gson))
                .setLogLevel(debuggable ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .setRequestInterceptor(new RequestInterceptor() {

                    @Override
                    public void intercept(RequestFacade requestFacade) {
                        // Copies every header on each request, so the values sent are those
                        // captured at construction.
                        for (Map.Entry<String, String> entry : ApiClient.this.headers.entrySet()) {
                            requestFacade.addHeader(entry.getKey(), entry.getValue());
                        }
                    }
                })
                .setClient(client)
                .build();

        return adapter.create(clazz);
    }

    /**
     * Tried in this order. DateFormat.parse may stop before the end of the text, so the date-only
     * pattern comes last; otherwise it would take the date part of a full timestamp and drop the
     * time.
     */
    private static final SimpleDateFormat[] DATE_FORMATS = new SimpleDateFormat[]{
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd", Locale.US)
    };

    /** Parses a date by trying each of the supported formats in turn. */
    private static final class DateDeserializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement jsonElement, Type typeOF, JsonDeserializationContext context) throws JsonParseException {

            String date = jsonElement.getAsString();
            // SimpleDateFormat keeps mutable state, so the shared instances are locked while
            // parsing from several threads.
            synchronized (DATE_FORMATS) {
                for (SimpleDateFormat format : DATE_FORMATS) {
                    try {
                        return format.parse(date);
                    } catch (ParseException e) {
                        // try the next format
                    }
                }
            }
            // Reached only when all three formats fail, which turns the bad date into a Gson parse
            // error.
            throw new JsonParseException("Non parcelable date: \"" + date + '\"');
        }
    }
}
