/*
 * Gson binding for the modpack manifest: pack metadata plus a list of mod entries, each giving a
 * jar file name relative to the mods directory and the sha that ModDownloader compares against its
 * cache.
 */
package com.ralberen.updatesystem;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ModpackManifest {
    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("logo")
    public String logo;

    @SerializedName("version")
    public String version;

    @SerializedName("mods")
    public List<ModEntry> mods;

    public static class ModEntry {
        @SerializedName("name")
        public String name;

        @SerializedName("file")
        public String file;

        @SerializedName("version")
        public String version;

        @SerializedName("sha")
        public String sha;

        /**
         * The initializer stays when the key is absent from the JSON.
         */
        @SerializedName("required")
        public boolean required = true;
    }
}
