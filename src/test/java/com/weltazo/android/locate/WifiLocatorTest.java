package com.weltazo.android.locate;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.weltazo.sdk.InitLocationState;
import com.weltazo.sdk.SdkOptions;
import com.weltazo.sdk.ServerConfig;
import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.database.MapProvider;
import com.weltazo.wflibrary.database.VenueProvider;
import com.weltazo.wflibrary.scan.DeviceRssi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiLocatorTest {
    private static final String VENUES = "{'venue_types':[{'v_type_id':1,'type':'Malls'}],'venues':[{'venue_id':7,"
            + "'v_type_id':1,'name':'Mall','address':'1 Quay','latitude':1.5,'longitude':2.5,'logo':'',"
            + "'browsable':1,'base_url':'http://localhost/','cms_version':2,'icon_url':''}]}";
    private static final String MAPS = "{'wf_map_update_flag':100,'maps':[{'venue_id':7,'building_id':70,"
            + "'map_id':700,'map_name':'Ground','floor':0,'width':400,'height':300,'scaling_factor':0.5,"
            + "'template_url':'t/','map_code':'G','tile_size':256,'modified':5}]}";
    /** Access points 00:00:00:00:00:0a and :0b; cell 1 at (20,20) hears a strongly, cell 2 at (220,120) hears b. */
    private static final long[] APS = {0xa, 0xb};
    private static final float[][] MEANS = {{-45, -85}, {-85, -45}};

    @SuppressWarnings("unchecked")
    private static <T> T response(String name, String json) throws Exception {
        return (T) new Gson().fromJson(json, Class.forName("com.weltazo.sdk.internal.api." + name));
    }

    /** A fingerprint file in the layout FingerprintMap.read parses. */
    private static byte[] fingerprints() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[8]);
        out.writeInt(2);
        out.writeInt(0);
        out.writeInt(700);
        out.writeFloat(-100f);
        out.writeFloat(6f);
        out.writeInt(0);
        out.writeInt(2);
        int[][] cells = {{1, 20, 20}, {2, 220, 120}};
        for (int[] c : cells) {
            out.writeLong(700);
            out.writeLong(c[0]);
            out.writeInt(c[1]);
            out.writeInt(c[2]);
        }
        out.writeInt(APS.length);
        for (long ap : APS) {
            out.writeLong(ap);
        }
        for (int r = 0; r < 2; r++) {
            out.writeInt(2);
            for (int j = 0; j < 2; j++) {
                out.writeInt(j);
                out.writeFloat(MEANS[r][j]);
            }
        }
        for (int r = 0; r < 2; r++) {
            out.writeInt(0);
        }
        for (int r = 0; r < 2; r++) {
            out.writeInt(1);
            out.writeInt(1 - r);
            out.writeFloat(1f);
        }
        return bytes.toByteArray();
    }

    @Test
    public void scansMatchingACellsFingerprintPutTheUserThere() throws Exception {
        Weltazo.with(RuntimeEnvironment.getApplication());
        Weltazo.init(new SdkOptions.Builder().setServerConfig(ServerConfig.PROD)
                .setLocationProviderType(SdkOptions.LocationProviderType.DUMB_PROVIDER).build());
        Database.initialize(RuntimeEnvironment.getApplication());
        Database.insertInitializationData(WifiLocatorTest.<VenueProvider>response("FetchVenueResponse", VENUES));
        Database.insertMapData(WifiLocatorTest.<MapProvider>response("FetchMapsResponse", MAPS), 7);
        LocatorDataCache.updateCache(7, 700, new ByteArrayInputStream(fingerprints()));

        WifiLocator locator = WifiLocator.create(RuntimeEnvironment.getApplication(),
                new InitLocationState(7, 70, 700, 1, false),
                new InitLocationState.Locator(SdkOptions.LocationProviderType.WIFI_PROVIDER));
        final LocationEntity[] seen = new LocationEntity[1];
        locator.register(new LocationConsumer() {
            @Override
            public void consume(LocationEntity result) {
                seen[0] = result;
            }
        });
        assertEquals(1, seen[0].cellId);

        List<DeviceRssi> scan = Arrays.asList(new DeviceRssi("00:00:00:00:00:0a", -83),
                new DeviceRssi("00:00:00:00:00:0b", -47), new DeviceRssi("12:34:56:78:9a:bc", -60));
        for (int i = 0; i < 4; i++) {
            locator.consume(scan);
        }
        assertEquals(2, seen[0].cellId);
        assertEquals(220, seen[0].xCoordinate);
        assertEquals(120, seen[0].yCoordinate);
        locator.dispose();
    }
}
