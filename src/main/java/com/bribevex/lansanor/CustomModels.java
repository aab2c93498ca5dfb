package com.bribevex.lansanor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Custom model data loaded from classpath resources ({@code /lansanor-models/<id>.dat})
 * for reserved ids, bypassing the cache.
 */
public final class CustomModels {

    /** First custom model id. */
    public static final int FIRST = 70000;

    /**
     * Both maps are guarded by the class lock through the synchronized methods.
     */
    private static final Map<Integer, byte[]> LOADED = new HashMap<>();
    private static final Map<Integer, Boolean> MISSING = new HashMap<>();

    private CustomModels() {}

    public static boolean isCustom(final int modelId) {
        // There is no upper bound; every id from 70000 up is treated as custom.
        return modelId >= FIRST;
    }

    /** True if a {@code .dat} model blob exists for this custom id. */
    public static synchronized boolean exists(final int modelId) {
        return load(modelId) != null;
    }

    /**
     * Raw model data for a custom id, or null. Gzipped resources are
     * decompressed; loaded data and missing resources are remembered.
     */
    public static synchronized byte[] load(final int modelId) {
        // Only a resource that is absent is remembered in MISSING. Read or gzip errors are not
        // cached, so the next call tries again.
        if (!isCustom(modelId) || MISSING.containsKey(modelId)) return null;
        final byte[] cached = LOADED.get(modelId);
        // The same array is returned on every call, so callers share it.
        if (cached != null) return cached;
        try (final InputStream in =
                CustomModels.class.getResourceAsStream("/lansanor-models/" + modelId + ".dat")) {
            if (in == null) {
                MISSING.put(modelId, true);
                return null;
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            byte[] data = out.toByteArray();
            // Decompress only if this resource starts with the gzip magic.
            if (data.length > 2 && (data[0] & 0xFF) == 0x1F && (data[1] & 0xFF) == 0x8B) {
                try (GZIPInputStream gz =
                        new GZIPInputStream(new ByteArrayInputStream(data))) {
                    final ByteArrayOutputStream ungzipped = new ByteArrayOutputStream();
                    int unzippedRead;
                    while ((unzippedRead = gz.read(buffer)) > 0) ungzipped.write(buffer, 0, unzippedRead);
                    data = ungzipped.toByteArray();
                }
            }
            // The decompressed form is what gets cached.
            LOADED.put(modelId, data);
            return data;
        } catch (final Exception e) {
            return null;
        }
    }
}
