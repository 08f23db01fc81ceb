/*
 * Reads and writes the logger settings as keys of the root preferences node, on top of the
 * inherited application preferences. exportLoggerPreferences writes a fixed set of values when
 * isEnableLogging() is true, or removes every key when it is false, and in both cases applies that
 * state to RRCLogger and LoggerMediator at once. importLoggerSettings reads the keys, falls back
 * to defaults for absent or unparsable ones, applies them, and sets enableLogging from the result.
 * RRCApplication calls importPreferences before importLoggerSettings.
 */
package com.cydavik.rrc.data;

import com.cydavik.rrc.ui.RRCScreenContext;

import java.util.prefs.Preferences;

import elmetia.utils.RRCLogger;

import nn.pp.rc.LoggerMediator;

/**
 * This class adds the logger preferences.
 */
public class ApplicationPreferences extends nn.pp.ext.pref.ApplicationPreferences {
    private static final String LOG_LEVEL = "LogLevel";
    private static final String LOG_CATS = "LogCats";
    private static final String LOG_CONSOLE = "LogConsole";
    private static final String LOG_FILE = "LogFile";
    private static final String LOG_SIZE = "LogSize";
    private static final String LOG_BACKUP_INDEX = "LogBackupIndex";

    public void exportLoggerPreferences() {
        Preferences gPrefs = getRootPrefs();

        if (isEnableLogging()) {
        	gPrefs.putInt(LOG_LEVEL, 400);
        	gPrefs.putInt(LOG_CATS, -1);
        	gPrefs.putBoolean(LOG_CONSOLE, false);
        	gPrefs.putBoolean(LOG_FILE, true);
        	gPrefs.putLong(LOG_SIZE, RRCLogger.getMaxSize());
        	gPrefs.putInt(LOG_BACKUP_INDEX, RRCLogger.getMaxBackupIndex());

        	RRCLogger.setLog(400, -1, false, true);
        	LoggerMediator.setLogPattern(4);
        	LoggerMediator.setLogEnabled(true, RRCLogger.getBridgeStream());
        } else {
        	gPrefs.remove(LOG_LEVEL);
        	gPrefs.remove(LOG_CATS);
        	gPrefs.remove(LOG_CONSOLE);
        	gPrefs.remove(LOG_FILE);
        	gPrefs.remove(LOG_SIZE);
        	gPrefs.remove(LOG_BACKUP_INDEX);

        	RRCLogger.setLog(-1, 0, false, false);
        	LoggerMediator.setLogEnabled(false);
        }
    }

    public void importLoggerSettings() {
        Preferences gPrefs = getRootPrefs();

        int level = gPrefs.getInt(LOG_LEVEL, -1);
        String strCats = gPrefs.get(LOG_CATS, "0");
        int cats = 0;
        try {
            // The categories are parsed as hex text. putInt stores -1 as the string "-1", which
            // base 16 parses back to -1; text that does not parse leaves 0.
            cats = Integer.parseInt(strCats, 16);
        }
        catch (Exception ex) {
        }

        // 1024 and 10 are the defaults. They stay in place when a key is absent or its text does
        // not parse.
        long size = 1024;
        strCats = gPrefs.get(LOG_SIZE, String.valueOf(size));
        try {
            size = Long.parseLong(strCats);
        }
        catch (Exception ex) {
        }

        int backupIndex = 10;
        strCats = gPrefs.get(LOG_BACKUP_INDEX, String.valueOf(backupIndex));
        try {
            backupIndex = Integer.parseInt(strCats);
        } catch (Exception e) {
        }

        boolean logToConsole = gPrefs.getBoolean(LOG_CONSOLE, false);
        boolean logToFile = gPrefs.getBoolean(LOG_FILE, false);

        LoggerMediator.setLogEnabled(true, RRCLogger.getBridgeStream());
        LoggerMediator.setLogPattern(4);
        RRCLogger.setMaxSize(size);
        RRCLogger.setMaxBackupIndex(backupIndex);
        RRCLogger.setLog(level, cats, logToConsole, logToFile);

        // enableLogging follows the state RRCLogger reaches after setLog, not any single stored
        // key.
        enableLogging = RRCLogger.logEnabled;
    }

    @Override
    public void postImportPreferences() {
        super.postImportPreferences();
        // For "Ctrl+Alt+M", lastIndexOf('+') is 8, so the key is "M". A hotkey with no '+' gives
        // -1, so the whole string is used.
        RRCScreenContext.setKvmPopupKey(this.getKeyboardMenuHotkey().substring(this.getKeyboardMenuHotkey().lastIndexOf('+') + 1));
    }

}
