/*
 * Parses the bundled metadata.json asset with Gson into the app's setting, module, feed and query
 * lists.
 */
package com.appyet.metadata;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The app's configuration, read with Gson from the metadata.json asset. */
public class Metadata {
    /**
     * Gson matches fields to JSON keys by their exact names, and the initial values remain in
     * place for any key the asset leaves out.
     */
    public MetadataSetting MetadataSetting = new MetadataSetting();
    public List<MetadataModule> MetadataModules = new ArrayList<>();
    public List<MetadataModuleFeed> MetadataModuleFeeds = new ArrayList<>();
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls = new ArrayList<>();

    public static Metadata load(Context context) throws IOException {
        // Try-with-resources closes the reader and the asset stream even when parsing throws.
        try (Reader reader = new InputStreamReader(context.getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Metadata.class);
        }
    }
}
