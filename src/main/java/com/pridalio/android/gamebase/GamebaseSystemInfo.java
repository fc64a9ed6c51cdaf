/*
 * Gives process-wide access, through an eagerly made singleton, to one GamebaseLanguage that looks
 * up Gamebase's texts by key.
 */
package com.pridalio.android.gamebase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Holds what Gamebase knows of the system it runs on, such as the language of its own texts.
 */
public final class GamebaseSystemInfo {

    private static final GamebaseSystemInfo INSTANCE = new GamebaseSystemInfo();

    private final GamebaseLanguage mGamebaseLanguage = new GamebaseLanguage();

    private GamebaseSystemInfo() {
    }

    public static GamebaseSystemInfo getInstance() {
        return INSTANCE;
    }

    public GamebaseLanguage getGamebaseLanguage() {
        return mGamebaseLanguage;
    }

    /**
     * The texts Gamebase shows, from gamebase_strings.properties beside this class (a
     * gamebase_strings_&lt;language&gt;.properties there wins for the device language).
     */
    public static final class GamebaseLanguage {

        private static final String STRINGS = "com.pridalio.android.gamebase.gamebase_strings";

        private GamebaseLanguage() {
        }

        public String getLocalizedStringValue( String key ) {
            // The default locale is read on each call, so a language change applies to the next
            // lookup, and ResourceBundle caches the bundles it loads. A missing bundle or key
            // throws MissingResourceException.
            return ResourceBundle.getBundle( STRINGS, Locale.getDefault() ).getString( key );
        }
    }
}
