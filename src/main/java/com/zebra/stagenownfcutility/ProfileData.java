package com.zebra.stagenownfcutility;

import java.util.HashMap;

/**
 * Parsed profile contents: named parameter groups, display items and a tree of setting sections.
 */
public class ProfileData {
    public static  class Setting {
        String key;
        String value;
    }

    public static  class Parameter {
        String key;
        String value;
    }

    public static class ConfigItem {
        int mode;
        String title;
        int width;
        int height;
        String caption;
    }

    /**
     * Sections form a tree. Each child holds a link to its parent, and children and settings are
     * keyed by name.
     */
    public static class ConfigSection {
        String name = "";
        ConfigSection parent = null;
        HashMap<String, Setting> settings = new HashMap<String, Setting>();
        HashMap<String, ConfigSection> children = new HashMap<String, ConfigSection>();
    }

    public String name = "";
    public int version = 0;
    public HashMap<String, ConfigItem> items = new HashMap<String, ConfigItem>();
    public HashMap<String, HashMap<String, Parameter>> groups = new HashMap<String, HashMap<String, Parameter>>();
    public ConfigSection root = null;
}
