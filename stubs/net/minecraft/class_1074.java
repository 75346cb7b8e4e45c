// Stand-in for Minecraft's I18n: the translations of the loaded mods' en_us.json, formatted with String.format.
package net.minecraft;

import java.util.IllegalFormatException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1074 {
    private static final Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();

    /** Called by the host for each mod's language file. */
    public static void addTranslations(Map<String, String> translations) {
        TRANSLATIONS.putAll(translations);
    }

    /** translate */
    public static String method_4662(String key, Object... args) {
        String pattern = TRANSLATIONS.getOrDefault(key, key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }
}
