/*
 * Holds profile definitions as plain data: items keyed by name, named groups of coded parameters,
 * and a tree of configuration sections. Each ConfigSection links up through parent and down
 * through children keyed by name, and its settings each carry an encodeRef string. The root stays
 * null until a section is assigned.
 */
package com.zebra.stagenownfcutility;

import java.util.HashMap;

/**
 * A parsed DSD file: its encode entries, its lists of coded values and a tree of characteristic
 * sections.
 */
public class ProfileData {
    public static  class Setting {
        String name;
        String encodeRef;
    }

    public static  class Parameter {
        String code;
        String text;
    }

    public static class ConfigItem {
        int code;
        String name;
        int codeSize;
        int dataSize;
        String method;
    }

    public static class ConfigSection {
        String name = "";
        ConfigSection parent = null;
        HashMap<String, Setting> settings = new HashMap<String, Setting>();
        HashMap<String, ConfigSection> children = new HashMap<String, ConfigSection>();
    }

    public String version = "";
    public int crc = 0;
    public HashMap<String, ConfigItem> items = new HashMap<String, ConfigItem>();
    public HashMap<String, HashMap<String, Parameter>> groups = new HashMap<String, HashMap<String, Parameter>>();
    public ConfigSection root = null;
}
