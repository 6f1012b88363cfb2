/*
 * Tests the PropertyUtils singleton against a settings file written under a temporary home folder,
 * and also its static generateMap helper. The first test reads settings back, including a
 * whitespace-only one that should read as absent, and checks that log output now goes to
 * logs/shared.log under that home.
 */
package com.ca.cdd.plugins.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.cdd.plugins.shared.utils.PropertyUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class PropertyUtilsTest {

    private static File home;

    /**
     * The home folder is named before PropertyUtils is first used, as its settings load only once.
     */
    @BeforeClass
    public static void nameHomeFolder() throws Exception {
        home = Files.createTempDirectory("cdd-home").toFile();
        new File(home, "conf").mkdir();
        Files.write(new File(home, "conf/settings.properties").toPath(),
                "answer=from home\nblank=  \n".getBytes(StandardCharsets.UTF_8));
        // Set after the file is written, since the settings are read on first use.
        System.setProperty("cdd.home", home.getPath());
    }

    @Test
    public void homeSettingsOverrideBundledOnesAndLogsMoveToHome() throws Exception {
        PropertyUtils properties = PropertyUtils.getInstance();
        // Logged after getInstance, so the message lands in the log file under the home that is
        // read back below.
        LoggerFactory.getLogger(PropertyUtilsTest.class).info("after the move");

        assertEquals("from home", properties.getProperty("answer"));
        assertNull(properties.getProperty("blank"));
        assertEquals("default", properties.getProperty("blank", "default"));
        assertEquals("default", properties.getProperty("absent", "default"));
        String log = new String(Files.readAllBytes(new File(home, "logs/shared.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("after the move"));
    }

    @Test
    public void generateMapSplitsKeyFromValuesAndSkipsEntriesWithoutColon() {
        // "a:1:2" gives key a with values 1 and 2, "b:3" gives b with 3, and "plain" has no colon,
        // so the map has 2 keys.
        Map<String, List<String>> map = PropertyUtils.generateMap(Arrays.asList("a:1:2", "plain", "b:3"));

        assertEquals(Arrays.asList("1", "2"), map.get("a"));
        assertEquals(Arrays.asList("3"), map.get("b"));
        assertEquals(2, map.size());
    }
}
