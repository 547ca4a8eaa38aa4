package com.ibm.jzos;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Get translatable message strings.
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.jzos.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE =
        ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * Get the message for a key.
     * @param key Message key
     * @return the message, or the key enclosed in '!' if it is missing
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

}
