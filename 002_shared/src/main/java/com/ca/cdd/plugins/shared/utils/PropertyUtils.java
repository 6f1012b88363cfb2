/*
 * Holds the application's settings in one eagerly built singleton. Its constructor loads
 * settings.properties from the classpath, then, when a home folder is located and contains
 * conf/settings.properties, loads that file over the bundled values and moves logback's rolling
 * log files into the home folder's logs directory. Lookups treat blank values as missing. A static
 * helper turns colon-separated strings into a map from key to value list.
 */
package com.ca.cdd.plugins.shared.utils;

import com.ca.rp.homefolder.HomeFolderLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtils {
    private static final Logger logger = LoggerFactory.getLogger(PropertyUtils.class);
    /**
     * Built during class initialization, so an exception from the constructor surfaces as
     * ExceptionInInitializerError on first use of the class.
     */
    private static final PropertyUtils instance = new PropertyUtils();
    private static final String SETTINGS_PROPERTIES = "settings.properties";
    private static final String CONF = "conf";
    private static final String PROJECT_NAME = "cdd";
    private static final String LOG_FOLDER = "logs";

    private Properties properties = new Properties();

    private PropertyUtils() {
        InputStream homeSettings = null;
        // A null result means no home folder was found, and the constructor then keeps only the
        // bundled settings.
        String homeFolder = new HomeFolderLocator(PROJECT_NAME).getHomeFolderLocation(logger, true);
        try {
            logger.info("Home Folder = '{}' ", homeFolder);

            logger.info("Starting reading properties");
            // Bundled defaults load first so that the home file, loaded later into the same
            // Properties, overrides any key both define.
            try (InputStream bundledSettings = PropertyUtils.class.getClassLoader().getResourceAsStream(SETTINGS_PROPERTIES)) {
                properties.load(bundledSettings);
            }

            // Without a home folder or a home settings file, the log location is left unchanged.
            if (homeFolder == null) {
                logger.info("Failed to find home folder. Using default properties.");
                return;
            }

            if (!isSettingPropertiesExist(homeFolder)) {
                logger.error("Failed to find settings.properties file in home folder = '{}'", homeFolder);
                return;
            }

            String settingsPropertiesLocation = getSettingsPropertiesLocation(homeFolder);
            logger.info("start reading properties from = '{}'", settingsPropertiesLocation);
            homeSettings = new FileInputStream(settingsPropertiesLocation);
            properties.load(homeSettings);
            logger.info("finished reading properties from = '{}' properties count = '{}'", settingsPropertiesLocation, properties.size());
            // Logs move only after the home settings have loaded, to <home>/logs.
            Path logFolderPath = Paths.get(homeFolder, LOG_FOLDER);
            LogUtils.changeLogLocation(logFolderPath);
        } catch (Exception e) {
            // Any failure is rethrown unchecked carrying only the original message, not the
            // original exception as cause.
            throw new RuntimeException(e.getMessage());
        } finally {
            // The home stream is opened outside try-with-resources, so it is closed here on every
            // path, including the early returns.
            if (null != homeSettings) {
                try {
                    homeSettings.close();
                } catch (IOException e) {
                    // Do nothing - nothing we can do if this fails!
                }
            }
        }
    }

    public static PropertyUtils getInstance() {
        return instance;
    }

    public String getProperty(String key) {
        // Missing and blank values both give null: a key set to spaces reads as absent.
        return !StringUtils.isBlank(properties.getProperty(key)) ? properties.getProperty(key) : null;
    }

    public String getProperty(String key, String defaultValue) {
        String propValue = getProperty(key);
        // Example: with the key set to spaces and default 10, getProperty returns 10.
        if (StringUtils.isBlank(propValue)) {
            propValue = defaultValue;
        }
        return propValue;
    }

    /**
     * Each value is split on colons into a key and the remaining parts: a:b:c maps a to [b, c].
     * Entries without a second part, such as a or a:, are skipped because split drops trailing
     * empty strings; a repeated key keeps the last entry's list; null or empty input gives an
     * empty map.
     */
    public static Map<String, List<String>> generateMap(List<String> values) {
        Map<String, List<String>> map = new HashMap<>();
        if (!CollectionUtils.isEmpty(values)) {
            for (String val : values) {
                String[] splitted = val.split(":");
                if (splitted.length > 1) {
                    String key = splitted[0];
                    List<String> value = new ArrayList<>();
                    for (int i = 1; i < splitted.length; i++) {
                        value.add(splitted[i]);
                    }
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    private boolean isSettingPropertiesExist(String homeFolder) {
        logger.info("Start validate home folder location");

        // Checks the home folder, then conf, then the file, logging only the first level found
        // missing.
        if (!Files.exists(Paths.get(homeFolder))) {
            logger.error("Could not find home folder in = '{}'", homeFolder);
            return false;
        }

        if (!Files.exists(Paths.get(homeFolder + File.separator + CONF))) {
            logger.error("Could not find conf folder in home folder = '{}", homeFolder + File.separator + CONF);
            return false;
        }

        String settingsPropertiesLocation = getSettingsPropertiesLocation(homeFolder);
        if (!Files.exists(Paths.get(settingsPropertiesLocation))) {
            logger.error("Could not find settings.properties file at ='{}'", settingsPropertiesLocation);
            return false;
        }

        return true;
    }

    private String getSettingsPropertiesLocation(String homeFolder) {
        return homeFolder + File.separator + CONF + File.separator + SETTINGS_PROPERTIES;
    }
}
