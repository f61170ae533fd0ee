/*
 * Keeps every device setting as one row of a single SQLite table, looked up by a text description,
 * with the current value in data and the seeded value in defaultData. onCreate builds the table
 * and fills it through initDb. update and insert write rows, and each getter queries a fixed set
 * of descriptions and wraps each row in a Setting subclass that parses the stored text. Leash
 * presets are reached indirectly: the leash_list row holds a comma-separated list of row
 * descriptions, which createLeash extends and getLeashSettings expands. update and every getter
 * close the database before returning, so the next call opens it again through the helper.
 */
package com.quavidor.dl2000.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHandler";

    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade when an existing database file carries a
     * lower version than this.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "dl_labs";

    private static final String TABLE_SETTINGS = "settings";

    /**
     * The description column is the lookup key for every query, update and delete here. data holds
     * the current value, and defaultData keeps the text the row was created with.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_DATA = "data";
    private static final String KEY_DEFAULT = "defaultData";

    private enum SettingType {
        PULSE, PULSED_TIMER, AROUSAL, LEASH, SILENT_COMMAND, LED
    }

    public enum SettingsType {PULSE, TIMED_PULSE, AROUSAL, LEASH, SILENT_COMMAND, LED_COLORS};

    /**
     * SQLiteOpenHelper opens nothing yet; the dl_labs file is created or opened on the first
     * getReadableDatabase or getWritableDatabase call, and that is when onCreate runs.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // description has no UNIQUE constraint, so inserting an existing description adds a second
        // row instead of replacing the first. All three text columns are NOT NULL, so writing a
        // null value into any of them fails.
        String CREATE_SETTINGS_TABLE = "CREATE TABLE " + TABLE_SETTINGS
                + "(" + KEY_ID + " integer primary key autoincrement,"
                + KEY_DESCRIPTION + " text not null, " + KEY_DATA + " text not null" +
                ", " + KEY_DEFAULT +" text not null);";

        db.execSQL(CREATE_SETTINGS_TABLE);
        // Seeding must use the db passed in, because calling getWritableDatabase from inside
        // onCreate would re-enter the helper while it is still opening.
        initDb(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Seeds one row per default and writes the same text into data and defaultData, so the seeded
     * value stays in defaultData after update later changes data.
     */
    private void initDb(SQLiteDatabase db) {
        List<DefaultSetting> settings = new ArrayList<>();
        // Pulse values are JSON objects whose onTime, offTime and reps keys PulseSetting.parseJson
        // reads as ints.
        settings.add(new DefaultSetting("pulse_low_power",
                "{\"onTime\": 3," +
                "\"offTime\": 3," +
                "\"reps\": 1}"));
        settings.add(new DefaultSetting("pulse_medium_power",
                "{\"onTime\": 15," +
                "\"offTime\": 15," +
                "\"reps\": 1}"));
        settings.add(new DefaultSetting("pulse_high_power",
                "{\"onTime\": 7," +
                "\"offTime\": 7," +
                "\"reps\": 2}"));

        settings.add(new DefaultSetting("timer_pattern_1",
                "{\"pulseLevel\": 1," +
                "\"activations\": 3," +
                "\"interval\": 1}"));
        settings.add(new DefaultSetting("timer_pattern_2",
                "{\"pulseLevel\": 1," +
                "\"activations\": 3," +
                "\"interval\": 1}"));
        settings.add(new DefaultSetting("timer_pattern_3",
                "{\"pulseLevel\": 3," +
                "\"activations\": 9," +
                "\"interval\": 2}"));

        settings.add(new DefaultSetting("arousal_pattern_1",
                "{\"onTime\": 70, " +
                "\"offTime\": 2.5," +
                "\"reps\": 10," +
                "\"count\": 8, " +
                "\"interval\": 500}"));
        settings.add(new DefaultSetting("arousal_pattern_2",
                "{\"onTime\": 70, " +
                "\"offTime\": 5," +
                "\"reps\": 255," +
                "\"count\": 255, " +
                "\"interval\": 300}"));
        settings.add(new DefaultSetting("arousal_pattern_3",
                "{\"onTime\": 50, " +
                "\"offTime\": 2," +
                "\"reps\": 2," +
                "\"count\": 5, " +
                "\"interval\": 10}"));

        // A comma-separated list of leash row descriptions with no spaces. getLeashSettings splits
        // it on commas and createLeash appends to it, so each name listed here needs a row of its
        // own below.
        settings.add(new DefaultSetting("leash_list",
                "leash_preset1,leash_preset2,leash_preset3"));
        // Each preset carries the six keys LeashSetting.parseJson reads, with title first.
        settings.add(new DefaultSetting("leash_preset1",
                "{\"title\": \"Confine to PC\"," +
                "\"signal_level_1\": 31," +
                "\"signal_level_2\": 27," +
                "\"signal_level_3\": 20," +
                "\"grace_ticks\": 15," +
                "\"tx_strength\": 3}"));
        settings.add(new DefaultSetting("leash_preset2",
                "{\"title\": \"Confine to living room\"," +
                "\"signal_level_1\": 30," +
                "\"signal_level_2\": 27," +
                "\"signal_level_3\": 20," +
                "\"grace_ticks\": 15," +
                "\"tx_strength\": 3}"));
        settings.add(new DefaultSetting("leash_preset3",
                "{\"title\": \"House\"," +
                "\"signal_level_1\": 30," +
                "\"signal_level_2\": 27," +
                "\"signal_level_3\": 20," +
                "\"grace_ticks\": 15," +
                "\"tx_strength\": 3}"));

        // Stored as plain decimal text rather than JSON, because getSilentCommandSettings reads it
        // with Integer.parseInt.
        settings.add(new DefaultSetting("silent_command_tempo", "100"));
        settings.add(new DefaultSetting("silent_command_1",
                "{\"title\": \"Untitled\", \"pattern\": \"111100001000000000000000\"}"));
        settings.add(new DefaultSetting("silent_command_2",
                "{\"title\": \"Untitled\", \"pattern\": \"111100001010000000000000\"}"));
        settings.add(new DefaultSetting("silent_command_3",
                "{\"title\": \"Untitled\", \"pattern\": \"111100001010100000000000\"}"));
        settings.add(new DefaultSetting("silent_command_4",
                "{\"title\": \"Untitled\", \"pattern\": \"111100001010101000000000\"}"));
        settings.add(new DefaultSetting("silent_command_5",
                "{\"title\": \"Untitled\", \"pattern\": \"111100001010101010000000\"}"));
        settings.add(new DefaultSetting("silent_command_6",
                "{\"title\": \"Untitled\", \"pattern\": \"111100001010101010100000\"}"));
        settings.add(new DefaultSetting("silent_command_7",
                "{\"title\": \"Untitled\", \"pattern\": \"111100001010101010101000\"}"));
        settings.add(new DefaultSetting("silent_command_8",
                "{\"title\": \"Untitled\", \"pattern\": \"111100001010101010101010\"}"));
        settings.add(new DefaultSetting("silent_command_9",
                "{\"title\": \"Report to PC\", \"pattern\": \"111100001010101010101111\"}"));
        settings.add(new DefaultSetting("silent_command_10",
                "{\"title\": \"Enter Canine Mode\", \"pattern\": \"111100001010101011110111\"}"));

        // LED values are the signed decimal form of an Android color int. Color.WHITE (0xFFFFFFFF)
        // is stored as "-1", and LEDSetting turns the text back into an int with Integer.parseInt.
        settings.add(new DefaultSetting("led_color_pulse_low", String.valueOf(Color.WHITE)));
        settings.add(new DefaultSetting("led_color_pulse_med", "-622081"));
        settings.add(new DefaultSetting("led_color_pulse_high", "-49345"));
        settings.add(new DefaultSetting("led_color_pager", String.valueOf(Color.WHITE)));

        // A single JSON row, read back by getChronovaultSettings.
        settings.add(new DefaultSetting("chronovault", "{\"dimLedOnBattery\": true}"));

        ContentValues values;
        for (DefaultSetting setting : settings) {
            values = new ContentValues();
            values.put(KEY_DESCRIPTION, setting.getDescription());
            values.put(KEY_DATA, setting.getDefaultValue());
            values.put(KEY_DEFAULT, setting.getDefaultValue());

            //insert the setting
            db.insert(TABLE_SETTINGS, null, values);
        }
    }

    /**
     * Rewrites only the data column of each row whose description matches, leaving defaultData as
     * seeded. If no row has that description, nothing changes. The database is closed afterwards.
     */
    public void update(String description, String data) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_DATA, data);
        db.update(TABLE_SETTINGS, values, KEY_DESCRIPTION + " = ?", new String[]{description});
        db.close();
    }

    /**
     * Adds a row whose data and defaultData are both the given text, without checking whether the
     * description already exists. Unlike update, it does not close the database.
     */
    public void insert(String description, String data) {
        SQLiteDatabase db = this.getWritableDatabase();
        Log.i(TAG, "Key = " + description + "    Value =  " + data);
        ContentValues values = new ContentValues();
        values.put(KEY_DESCRIPTION, description);
        values.put(KEY_DATA, data);
        values.put(KEY_DEFAULT, data);

        // Inserting Row
        db.insert(TABLE_SETTINGS, null, values);
    }

    /**
     * Saves a setting object under its description, storing whatever its toJson returns as the new
     * data.
     */
    public void updateSetting(Setting setting) {
        update(setting.getDescription(), setting.toJson());
    }

    /**
     * Pairs a row description with the text seeded for it while initDb builds its list.
     */
    class DefaultSetting {
        private String description;
        private String defaultValue;

        DefaultSetting(String description, String defaultValue) {
            this.description = description;
            this.defaultValue = defaultValue;
        }

        String getDescription(){return description;};
        String getDefaultValue(){return defaultValue;};
    }

    /**
     * Adds a user leash. It picks the lowest n from 1 for which leash_custom_n does not occur in
     * leash_list, appends that name to the list, then inserts a row holding the default leash
     * JSON. With the seeded list leash_preset1,leash_preset2,leash_preset3, n is 1 and the list
     * gains ",leash_custom_1".
     */
    public LeashSetting createLeash() {
        SQLiteDatabase db = this.getReadableDatabase();
        String COLUMNS[] = {KEY_DATA};
        Cursor cursor = db.query(TABLE_SETTINGS, COLUMNS, KEY_DESCRIPTION + " = 'leash_list'",
                null, null, null, null);
        // leash_list is seeded by initDb, so a first row is expected to be there.
        cursor.moveToFirst();
        String list = cursor.getString(0);
        cursor.close();

        // find the first free custom leash number
        int i=0;
        // The do-while increments before its first test, so the search starts at 1, not 0.
        do {
            i++;
        } while (list.contains("leash_custom_" + i));

        // update closes the database, and the insert below opens it again through
        // getWritableDatabase.
        update("leash_list", list.concat(",leash_custom_" + i));

        // Building the object first means the stored row is LeashSetting's own toJson output, with
        // the keys parseJson expects.
        LeashSetting newLeash = new LeashSetting("leash_custom_" + i, "{\"title\": \"Untitled\"," +
                "\"signal_level_1\": 30," +
                "\"signal_level_2\": 27," +
                "\"signal_level_3\": 20," +
                "\"grace_ticks\": 15," +
                "\"tx_strength\": 3}");
        insert("leash_custom_" + i, newLeash.toJson());
        return newLeash;
    }

    /**
     * Removes every row with the leash's description. leash_list is not edited here;
     * getLeashSettings queries with IN, so a listed name with no row simply yields no entry.
     */
    public void deleteLeash(LeashSetting leash) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SETTINGS, KEY_DESCRIPTION
                +"=?", new String[]{leash.getDescription()});

    }

    /**
     * Returns one ArousalSetting for each row found among the three arousal_pattern rows, passing
     * the raw data text to it. No ORDER BY is given, so list order is whatever SQLite returns.
     */
    public List<ArousalSetting> getArousalSettings() {
        SQLiteDatabase db = this.getReadableDatabase();
        String keys = "'arousal_pattern_1',"
                +" 'arousal_pattern_2',"
                +" 'arousal_pattern_3'";

        String COLUMNS[] = {KEY_DESCRIPTION, KEY_DATA};

        Cursor cursor = db.query(TABLE_SETTINGS, COLUMNS, KEY_DESCRIPTION + " IN (" + keys + ")", null, null, null, null);

        List<ArousalSetting> returnList = new ArrayList<>();
        String desc;
        String data;
        // On an empty result, moveToFirst leaves the cursor past the last row. The loop is then
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            desc = cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION));
            data = cursor.getString(cursor.getColumnIndex(KEY_DATA));

            returnList.add(new ArousalSetting(desc, data));
            cursor.moveToNext();

        }
        cursor.close();
        db.close();
        return returnList;
    }

    /**
     * Same query-and-wrap loop as getArousalSettings, over the three pulse power rows, building a
     * PulseSetting from each row's JSON.
     */
    public List<PulseSetting> getPulseSettings() {
        SQLiteDatabase db = this.getReadableDatabase();
        String keys = "'pulse_low_power',"
                +" 'pulse_medium_power',"
                +" 'pulse_high_power'";

        String COLUMNS[] = {KEY_DESCRIPTION, KEY_DATA};

        Cursor cursor = db.query(TABLE_SETTINGS, COLUMNS, KEY_DESCRIPTION + " IN (" + keys + ")", null, null, null, null);

        List<PulseSetting> returnList = new ArrayList<>();
        String desc;
        String data;
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            desc = cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION));
            data = cursor.getString(cursor.getColumnIndex(KEY_DATA));

            returnList.add(new PulseSetting(desc, data));
            cursor.moveToNext();

        }
        cursor.close();
        db.close();
        return returnList;
    }

    /**
     * Same loop over the three timer_pattern rows, each wrapped in a PulseTimerSetting.
     */
    public List<PulseTimerSetting> getPulseTimerSettings() {
        SQLiteDatabase db = this.getReadableDatabase();
        String keys = "'timer_pattern_1',"
                +" 'timer_pattern_2',"
                +" 'timer_pattern_3'";

        String COLUMNS[] = {KEY_DESCRIPTION, KEY_DATA};

        Cursor cursor = db.query(TABLE_SETTINGS, COLUMNS, KEY_DESCRIPTION + " IN (" + keys + ")", null, null, null, null);

        List<PulseTimerSetting> returnList = new ArrayList<>();
        String desc;
        String data;
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            desc = cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION));
            data = cursor.getString(cursor.getColumnIndex(KEY_DATA));

            returnList.add(new PulseTimerSetting(desc, data));
            cursor.moveToNext();

        }
        cursor.close();
        db.close();
        return returnList;
    }

    /**
     * Reads silent_command_tempo first, then loads the ten silent_command rows and gives that one
     * tempo to every SilentCommandSetting. The cursor variable is reused, so the first cursor is
     * closed before the second query.
     */
    public List<SilentCommandSetting> getSilentCommandSettings() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        String COLUMNS[] = {KEY_DATA};

        cursor = db.query(TABLE_SETTINGS, COLUMNS,
                KEY_DESCRIPTION + " = 'silent_command_tempo' ", null, null, null, null);
        cursor.moveToFirst();
        // Integer.parseInt throws NumberFormatException if the stored tempo is not decimal integer
        // text; the seeded value is "100".
        int tempo = Integer.parseInt(cursor.getString(0));
        cursor.close();
        String keys = "'silent_command_1',"
                + "'silent_command_2',"
                + "'silent_command_3',"
                + "'silent_command_4',"
                + "'silent_command_5',"
                + "'silent_command_6',"
                + "'silent_command_7',"
                + "'silent_command_8',"
                + "'silent_command_9',"
                + "'silent_command_10'";

        String COLUMNS2[] = {KEY_DESCRIPTION, KEY_DATA};

        cursor = db.query(TABLE_SETTINGS, COLUMNS2, KEY_DESCRIPTION + " IN (" + keys + ")", null, null, null, null);

        List<SilentCommandSetting> returnList = new ArrayList<>();
        String desc;
        String data;
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            desc = cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION));
            data = cursor.getString(cursor.getColumnIndex(KEY_DATA));

            returnList.add(new SilentCommandSetting(desc, data, tempo));
            cursor.moveToNext();

        }
        cursor.close();
        db.close();
        return returnList;
    }

    /**
     * Loads the four led_color rows. LEDSetting parses each row's data text as a decimal int.
     */
    public List<LEDSetting> getLEDSettings() {
        SQLiteDatabase db = this.getReadableDatabase();
        String keys = "'led_color_pulse_low',"
                +" 'led_color_pulse_med',"
                +" 'led_color_pulse_high',"
                +" 'led_color_pager'";

        String COLUMNS[] = {KEY_DESCRIPTION, KEY_DATA};

        Cursor cursor = db.query(TABLE_SETTINGS, COLUMNS, KEY_DESCRIPTION + " IN (" + keys + ")", null, null, null, null);

        List<LEDSetting> returnList = new ArrayList<>();
        String desc;
        String data;
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            desc = cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION));
            data = cursor.getString(cursor.getColumnIndex(KEY_DATA));

            returnList.add(new LEDSetting(desc, data));
            cursor.moveToNext();

        }
        cursor.close();
        db.close();
        return returnList;
    }

    /**
     * Expands leash_list into an IN clause and returns one LeashSetting for each row that exists.
     * For the list leash_preset1,leash_preset2, the loop below builds
     * 'leash_preset1','leash_preset2'.
     */
    public List<LeashSetting> getLeashSettings() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;

        String COLUMN[] = {KEY_DATA};

        cursor = db.query(TABLE_SETTINGS, COLUMN,
                KEY_DESCRIPTION + "='leash_list'" , null, null, null, null);
        cursor.moveToFirst();
        String list = cursor.getString(0);
        cursor.close();
        Log.i(TAG, list);
        // split does not trim, so names must be stored without spaces around the commas or they
        // will not match any description.
        String[] leashlist = list.split(",");

        // Starts with the first name, so each later name adds its own leading comma.
        String keys = "'" + leashlist[0] + "'";
        for (int i=1;i<leashlist.length;i++) {
            keys = keys.concat(",'" + leashlist[i] + "'");
        }
        Log.i(TAG, keys);

        String COLUMNS[] = {KEY_DESCRIPTION, KEY_DATA};
        cursor = db.query(TABLE_SETTINGS, COLUMNS, KEY_DESCRIPTION + " IN (" + keys + ")", null, null, null, null);

        List<LeashSetting> returnList = new ArrayList<>();
        String desc;
        String data;
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            desc = cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION));
            data = cursor.getString(cursor.getColumnIndex(KEY_DATA));

            returnList.add(new LeashSetting(desc, data));
            cursor.moveToNext();

        }
        cursor.close();
        db.close();
        return returnList;
    }

    /**
     * Looks up one leash by description with a bound parameter; IN (?) with a single argument acts
     * as an equality test. Only the first row is read, and a matching row is expected to exist.
     */
    public LeashSetting getLeashSetting(String description) {
        SQLiteDatabase db = this.getReadableDatabase();


        String COLUMNS[] = {KEY_DESCRIPTION, KEY_DATA};
        Cursor cursor = db.query(TABLE_SETTINGS, COLUMNS, KEY_DESCRIPTION + " IN (?)", new String[]{description}, null, null, null);

        String desc;
        String data;
        cursor.moveToFirst();

        desc = cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION));
        data = cursor.getString(cursor.getColumnIndex(KEY_DATA));


        cursor.close();
        db.close();
        return new LeashSetting(desc, data);
    }

    /**
     * Reads the single chronovault row and hands its text to ChronovaultSetting.
     */
    public ChronovaultSetting getChronovaultSettings() {
        SQLiteDatabase db = this.getReadableDatabase();
        String keys = "'chronovault'";

        String COLUMNS[] = {KEY_DESCRIPTION, KEY_DATA};

        Cursor cursor = db.query(TABLE_SETTINGS, COLUMNS, KEY_DESCRIPTION + " IN (" + keys + ")", null, null, null, null);

        String desc;
        String data;
        cursor.moveToFirst();

        desc = cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION));
        data = cursor.getString(cursor.getColumnIndex(KEY_DATA));

        cursor.close();
        db.close();
        return new ChronovaultSetting(desc, data);
    }
}
