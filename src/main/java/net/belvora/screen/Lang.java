/*
 * Resolves translation keys through class_1074.method_4662, either with no arguments or with the
 * given format arguments.
 */
package net.belvora.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1074;

/**
 * Локализация; язык зависит от настроек Minecraft.
 */
@Environment(EnvType.CLIENT)
public final class Lang {

    private Lang() {}

    public static String get(String key) {
        return class_1074.method_4662(key, new Object[0]);
    }

    public static String get(String key, Object... args) {
        return class_1074.method_4662(key, args);
    }
}
