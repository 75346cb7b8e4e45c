package net.belvora;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Главная точка входа мода. Все классы пишут лог через {@link #LOGGER}.
 */
public class BelvoRa implements ModInitializer {
    public static final String MOD_ID = "belvora";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("BelvoRa загружен");
    }
}
