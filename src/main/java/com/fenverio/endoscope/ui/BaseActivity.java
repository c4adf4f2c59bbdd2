/*
 * Applies the language saved in the private "language" preferences to the resources before any
 * subclass builds its views, and keeps a static reference to the most recently resumed activity.
 */
package com.fenverio.endoscope.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * 主界面基类，用于国际化处理
 */

public class BaseActivity extends Activity {
    /**
     * Set in onResume and not cleared on pause, so getCurActivity returns the last resumed
     * activity, or null before any has resumed.
     */
    private static BaseActivity m_instance;

    public static BaseActivity getCurActivity() {
        return m_instance;
    }

    /**
     * Values stored under the "language" key. NONE is the default when nothing is saved.
     */
    private static final int DEFAULT = 0;
    private static final int SIMPLIFIED_CHINESE = 1;
    private static final int TRADITIONAL_CHINESE = 2;
    private static final int ENGLISH = 3;
    private static final int GERMANY = 4;
    private static final int ENGLISHSPA = 5;
    private static final int FRANCE = 6;
    private static final int JAPAN = 7;
    private static final int NONE = 8;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration config = getResources().getConfiguration();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: a stored 4 selects Locale.GERMANY. With no stored value the result is NONE,
        // which has no case and leaves the locale as it was.
        int mLanguage = getSharedPreferences("language", MODE_PRIVATE).getInt(
                "language", NONE);
        switch (mLanguage) {
            case DEFAULT:
                config.locale = getResources().getConfiguration().locale;
                break;
            case SIMPLIFIED_CHINESE:
                config.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case TRADITIONAL_CHINESE:
                config.locale = Locale.TRADITIONAL_CHINESE;
                break;
            case ENGLISH:
                config.locale = Locale.ENGLISH;
                break;
            case GERMANY:
                config.locale = Locale.GERMANY;
                break;
            // ENGLISHSPA uses the same plain English locale as ENGLISH.
            case ENGLISHSPA:
                config.locale = Locale.ENGLISH;
                break;
            case FRANCE:
                config.locale = Locale.FRANCE;
                break;
            case JAPAN:
                config.locale = Locale.JAPAN;
                break;
        }
        // Runs inside the subclasses' super.onCreate, before their setContentView, so layouts and
        // strings load in the chosen locale.
        getResources().updateConfiguration(config, dm);
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_instance = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
