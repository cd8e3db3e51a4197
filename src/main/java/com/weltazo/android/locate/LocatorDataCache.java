/*
 * Static helpers that manage a per-venue directory of locator fingerprint files, one file per map
 * named by its map id, under FileStorage's base directory. Files arrive either from a downloaded
 * stream (updateCache) or from assets bundled in the folder "cache"+venueId (addCache).
 * loadByMapId reads them back as a FingerprintMap, and they can be deleted per map or per venue.
 * getVenueHashes reports an uppercase hex MD5 per file name so local contents can be compared. The
 * directory name gets a "Dev" suffix when the SDK options report debugging, so debug and release
 * caches live in separate directories.
 */
package com.weltazo.android.locate;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.weltazo.sdk.FeatureFlags;
import com.weltazo.sdk.ServiceProvider;
import com.weltazo.wflibrary.support.FileStorage;
import com.weltazo.wflibrary.support.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public final class LocatorDataCache {
    private static final String LOG_TAG = LocatorDataCache.class.getSimpleName();

    private static final String LOCATOR_DATA_CACHE_DIRECTORY = "ldCache";

    private LocatorDataCache() { // pure static
    }

    /**
     * Writes the stream to <venue dir>/<mapId>, replacing any existing file. mkdir creates only
     * the last path element, so the base directory must already exist. If creation fails, the
     * input is closed and the method returns without writing or reporting anything.
     */
    public static void updateCache(long venueId, long mapId, ByteArrayInputStream
            cacheStream) throws IOException {
        File mapCacheDirectory = getVenueCacheDirectory(venueId);
        if (!mapCacheDirectory.exists()) {
            if (!mapCacheDirectory.mkdir()) {
                cacheStream.close();
                return;
            }
        }
        File cacheFile = new File(mapCacheDirectory, String.valueOf(mapId));
        FileOutputStream stream = new FileOutputStream(cacheFile);
        try {
            IoUtils.copy(cacheStream, stream);
            cacheStream.close();
        } finally {
            stream.close();
        }
    }

    public static void addCache(Context context, long venueId) {

        File mapCacheDirectory = getVenueCacheDirectory(venueId);
        if (mapCacheDirectory.exists() || mapCacheDirectory.mkdir()) {
            try {
                AssetManager assetManager = context.getAssets();
                String assetDir = "cache"+ venueId;
                for (String zipped: assetManager.list(assetDir)) {
                    InputStream cacheStream = null;
                    FileOutputStream stream = null;
                    try {
                        cacheStream = assetManager.open(assetDir + "/" + zipped);
                        stream = new FileOutputStream(new File(mapCacheDirectory, zipped));
                        IoUtils.copy(cacheStream, stream);
                        if (FeatureFlags.enabled) Log.d(LOG_TAG, "Copying locator cache: " + zipped);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Fail to add cache: " + zipped);
                    } finally {
                        IoUtils.close(cacheStream);
                        IoUtils.close(stream);
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * The file name is the map id; a missing file makes FileInputStream throw
     * FileNotFoundException.
     */
    public static FingerprintMap loadByMapId(long venueId, long mapId) throws IOException {

        return loadFromFile(new File(getVenueCacheDirectory(venueId), String.valueOf(mapId)));
    }

    private static FingerprintMap loadFromFile(File file) throws IOException {
        if (FeatureFlags.enabled) Log.d(LOG_TAG, "Loading cache from: " + file.getAbsolutePath());

        // Closed in finally, so the file handle is released even when FingerprintMap.read throws.
        DataInputStream dataIn = new DataInputStream(new FileInputStream(file));
        try {
            return FingerprintMap.read(dataIn);
        } finally {
            dataIn.close();
        }
    }

    /**
     * False when the file is absent or can't be removed.
     */
    public static boolean deleteMapCache(long venueId, long mapId) {
        File mapCacheDirectory = getVenueCacheDirectory(venueId);
        File mapCacheFile = new File(mapCacheDirectory, String.valueOf(mapId));
        return mapCacheFile.delete();
    }

    /**
     * File.delete can't remove a non-empty directory, so the children are removed first. The loop
     * stops at the first child that fails and leaves the rest in place. A missing directory gives
     * null children and then false from the final delete.
     */
    public static boolean deleteVenueCache(long venueId) {
        File cacheDirectory = getVenueCacheDirectory(venueId);
        File[] children = cacheDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (! child.delete()) {
                    return false;
                }
            }
        }
        return cacheDirectory.delete();
    }

    /**
     * Reads each file fully into memory and hashes its whole content. An IOException on any file
     * ends the scan and returns the entries collected so far. A missing directory yields an empty
     * map.
     */
    public static Map<String, String> getVenueHashes(long venueId) throws NoSuchAlgorithmException {
        Map<String, String> map = new HashMap<>();
        try {
            map = new HashMap<>();
            File[] children = getVenueCacheDirectory(venueId).listFiles();
            if (children != null) {
                for (File child: children) {
                    FileInputStream stream =  new FileInputStream(child) ;
                    try {
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        IoUtils.copy(stream, outStream);
                        map.put(child.getName(), MD5(outStream.toByteArray()));
                        outStream.close();
                    } finally {
                        stream.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return map;
    }

    private static File getVenueCacheDirectory(long venueId) {
        // The option is a boxed Boolean; null counts as not debugging.
        Boolean debugging = ServiceProvider.getOptions().isDebugging();
        return (debugging != null && debugging) ?
                new File(FileStorage.getBaseDir(), LOCATOR_DATA_CACHE_DIRECTORY + "Dev" + venueId) :
                new File(FileStorage.getBaseDir(), LOCATOR_DATA_CACHE_DIRECTORY + venueId);
    }

    /**
     * Each digest byte becomes two hex characters, high nibble first. For example, byte 0x3C gives
     * "3C", and byte -1 gives "FF" because the 0xf masks drop the sign extension from the shift. A
     * 16-byte MD5 therefore yields 32 characters.
     */
    private static String MD5(byte[] bytes) throws NoSuchAlgorithmException {
        // Create MD5 Hash
        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
        digest.reset();
        byte[] array = digest.digest(bytes);
        char[] outChars = new char[array.length * 2];
        int out = 0;
        for (int i = 0; i < array.length; i++) {
            outChars[out++] = HEX_CHARS [((array[i] >> 4) & 0xf)];
            outChars[out++] = HEX_CHARS[array[i] & 0xf];
        }
        return new String(outChars);
    }

    private static final char [] HEX_CHARS = {
            '0', '1', '2', '3',
            '4', '5', '6', '7',
            '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F' };
}
