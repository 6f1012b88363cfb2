/*
 * Checks that a property map holds a usable value for a key, and otherwise throws
 * PluginMissingInputException naming that key.
 */
package com.ca.cdd.plugins.shared.validators;

import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PropertiesValidator {

    private PropertiesValidator() {
    }

    /**
     * An absent or blank value counts as missing.
     */
    public static void validateMissingProperty(Map<String, String> properties, String key) {
        if (StringUtils.isBlank(properties.get(key))) {
            throw new PluginMissingInputException(key);
        }
    }
}
