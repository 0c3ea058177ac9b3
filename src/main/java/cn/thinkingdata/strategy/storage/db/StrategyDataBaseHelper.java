/*
 * Stores the strategy engine's local state in one SQLite database: strategy payloads
 * (gzip-compressed), per-trigger hit records, frequency-limit timestamps, per-channel touch-limit
 * timestamps and completed-task records. Most tables are scoped by app id and client user id.
 * getHelper hands out one static helper and builds a new one when the database file disappears.
 * Every successful write stores the file's last-modified time in shared preferences through
 * updateModifyInfo. Every public read first calls isDbModified, which compares that stored time
 * with the file's current time; a gap over one minute makes the read return an empty result (or -1
 * for counts) and notifies the registered listener. Failures are logged, not thrown, so callers
 * get empty or default values.
 */
package cn.thinkingdata.strategy.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.thinkingdata.core.utils.ZipUtils;
import cn.thinkingdata.strategy.TDStrategy;
import cn.thinkingdata.strategy.core.trigger.BaseTrigger;
import cn.thinkingdata.strategy.utils.AnalyticUtils;
import cn.thinkingdata.strategy.utils.SpUtils;
import cn.thinkingdata.strategy.utils.StrategyLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Schema version 3 with five tables: onCreate builds all of them for a fresh install, and
 * onUpgrade brings databases from versions 1 or 2 forward. All instances share the static dbFile
 * that change detection reads.
 */
public class StrategyDataBaseHelper extends SQLiteOpenHelper {

    /**
     * 数据库名
     */
    private static final String DB_NAME = "td_strategy.db";

    /**
     * 数据库版本号
     */
    private static final int DB_VERSION = 3;

    /**
     * ID
     */
    private static final String KEY_ID = "id";

    /**
     * 保存策略报文信息
     */
    private static final String TABLE_NAME_TASK = "t_task";
    /**
     * App id and client user id together scope rows per user in every table except the touch-limit
     * table, which has no user column.
     */
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_CLIENT_UID = "client_uid";
    public static final String KEY_TASK_ID = "task_id";
    /**
     * Holds the String returned by ZipUtils.gzip; getTasksByUser reverses it with ZipUtils.unGzip,
     * so writers and readers must keep using that pair.
     */
    public static final String KEY_TASK = "raw_data";
    public static final String KEY_TASK_VERSION = "task_version";
    /**
     * No unique constraint covers (app_id, client_uid, task_id), so two createNewTask calls for
     * the same task leave two rows; getTasksByUser keys its map by taskId, so the row read later
     * wins.
     */
    private static final String CREATE_TASK_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_TASK + " (" + KEY_ID +
                    " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_APP_ID + " TEXT NOT NULL," +
                    KEY_CLIENT_UID + " TEXT NOT NULL, " + KEY_TASK_ID + " TEXT NOT NULL, " +
                    KEY_TASK + " TEXT NOT NULL, " +
                    KEY_TASK_VERSION + " INTEGER NULL)";

    /**
     * 保存策略命中信息
     */
    private static final String TABLE_NAME_EVENT = "t_event";
    /**
     * Column "key" holds TriggerResultInfo.key; deleteTriggerResultByKey deletes rows by matching
     * this column.
     */
    private static final String KEY_EVENT = "key";
    private static final String KEY_TRIGGER_ID = "trigger_id";
    private static final String KEY_TRIGGER_TIME = "event_time";
    /**
     * Declared NUMERIC and read with getDouble, so a fractional result keeps its fraction.
     */
    private static final String KEY_TRIGGER_RESULT = "num";
    /**
     * Column "event" is reused: relation properties in t_event, and
     * CompleteTaskInfo.eventProperties in t_complete_task.
     */
    private static final String KEY_EVENT_PROPERTIES = "event";
    /**
     * event_time is nullable in the schema, but addTriggerResult fills it with the current
     * timestamp and migrateEventData keeps the old one. The time-window queries and the trimming in
     * deleteTriggerResultLimit depend on it.
     */
    private static final String CREATE_ANALYTIC_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_EVENT + " (" + KEY_ID +
                    " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_APP_ID + " TEXT NOT NULL," +
                    KEY_CLIENT_UID + " TEXT NOT NULL, " + KEY_TASK_ID + " TEXT NOT NULL, " +
                    KEY_TRIGGER_ID + " INTEGER NOT NULL, " +
                    KEY_EVENT + " TEXT NOT NULL, " +
                    KEY_EVENT_PROPERTIES + " TEXT NULL, " +
                    KEY_TRIGGER_RESULT + " NUMERIC NULL, " +
                    KEY_TRIGGER_TIME + " INTEGER NULL)";

    /**
     * 频率频控时间戳
     */
    private static final String TABLE_NAME_LIMIT = "t_task_trigger";
    /**
     * trigger_time is shared by the frequency-limit and touch-limit tables; both add methods stamp
     * it with the current time.
     */
    private static final String KEY_LIMIT_TIME = "trigger_time";
    /**
     * One row per frequency-limit hit. getFrequencyLimitCount counts rows in a time window, and
     * deleteFrequencyByLimit caps the table size.
     */
    private static final String CREATE_LIMIT_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_LIMIT + " (" + KEY_ID +
                    " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_APP_ID + " TEXT NOT NULL," +
                    KEY_CLIENT_UID + " TEXT NOT NULL, " + KEY_TASK_ID + " TEXT NOT NULL, " +
                    KEY_LIMIT_TIME + " INTEGER NOT NULL)";


    /**
     * 触达频控
     */
    private static final String TABLE_NAME_TOUCH_LIMIT = "t_channel_trigger";
    /**
     * Touch limits are keyed by push id and channel id within an app, not by user.
     */
    private static final String KEY_PUSH_ID = "push_id";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String CREATE_TOUCH_LIMIT_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_TOUCH_LIMIT + " (" + KEY_ID +
                    " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_APP_ID + " TEXT NOT NULL," +
                    KEY_PUSH_ID + " TEXT NOT NULL, " + KEY_CHANNEL_ID + " TEXT NOT NULL, " +
                    KEY_LIMIT_TIME + " INTEGER NOT NULL)";


    /**
     * 策略完成信息
     */
    private static final String TABLE_NAME_COMPLETE_TASK = "t_complete_task";
    /**
     * push_type, delay_time and end_time are copied from CompleteTaskInfo; all columns of this
     * table are NOT NULL.
     */
    private static final String KEY_PUSH_TYPE = "push_type";
    private static final String KEY_DELAY_TIME = "delay_time";
    private static final String KEY_END_TIME = "end_time";
    private static final String CREATE_COMPLETE_TASK_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_COMPLETE_TASK + " (" + KEY_ID +
                    " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_APP_ID + " TEXT NOT NULL," +
                    KEY_CLIENT_UID + " TEXT NOT NULL, " +
                    KEY_TASK_ID + " TEXT NOT NULL, " +
                    KEY_EVENT_PROPERTIES + " TEXT NOT NULL, " +
                    KEY_PUSH_TYPE + " INTEGER NOT NULL, " +
                    KEY_TRIGGER_TIME + " INTEGER NOT NULL, " +
                    KEY_DELAY_TIME + " INTEGER NOT NULL, " +
                    KEY_END_TIME + " INTEGER NOT NULL)";

    /**
     * Cached instance; getHelper replaces it whenever the database file it opened no longer
     * exists.
     */
    private static StrategyDataBaseHelper mDataBaseHelper = null;
    /**
     * Single slot: addDatabaseChangeListener overwrites any earlier listener, and isDbModified
     * calls it when it detects an outside change.
     */
    private static OnDatabaseChangeListener mListener;
    /**
     * Set by every constructor call. Because it is static, updateModifyInfo and isDbModified use
     * the path of the most recently built instance.
     */
    private static File dbFile = null;

    /**
     * Returns the cached helper, or builds a new one if none exists yet or the database file was
     * deleted, closing the old one. The new helper lets SQLiteOpenHelper run onCreate and rebuild
     * the schema on its next open. TDStrategy.mContext must be set before the first call.
     */
    public static StrategyDataBaseHelper getHelper() {
        // dbFile is null only before the first construction. Once set, a missing file forces a
        // rebuild instead of reusing a helper whose file is gone.
        if (mDataBaseHelper == null || (dbFile != null && !dbFile.exists())) {
            if (mDataBaseHelper != null) {
                mDataBaseHelper.close();
            }
            mDataBaseHelper = new StrategyDataBaseHelper(TDStrategy.mContext);
        }
        return mDataBaseHelper;
    }

    /**
     * Registers the callback for detected outside changes; passing null removes notification.
     */
    public static void addDatabaseChangeListener(OnDatabaseChangeListener listener) {
        mListener = listener;
    }

    public StrategyDataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // getDatabasePath returns the path even before the file is created. Until the first open,
        // exists() is false, so isDbModified reports no change and updateModifyInfo stores
        // nothing.
        dbFile = context.getDatabasePath(DB_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All five tables are created in one pass, so a fresh install at version 3 never goes
        // through onUpgrade.
        db.execSQL(CREATE_TASK_TABLE);
        db.execSQL(CREATE_ANALYTIC_TABLE);
        db.execSQL(CREATE_LIMIT_TABLE);
        db.execSQL(CREATE_TOUCH_LIMIT_TABLE);
        db.execSQL(CREATE_COMPLETE_TASK_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the 1→3 and 2→3 paths are handled. Any other version pair leaves the schema as it
        // is.
        if (oldVersion == 1 && newVersion == 3) {
            // 重建命中信息表并迁移旧数据
            List<TriggerResultInfo> list = getAllTriggerResult(db);
            // Dropping and recreating the table gives it the version 3 column set; the rows saved
            // just above are then inserted again.
            db.execSQL("DROP TABLE " + TABLE_NAME_EVENT);
            db.execSQL(CREATE_ANALYTIC_TABLE);
            migrateEventData(db, list);
            /*
             * 更新表结构
             * */
            db.execSQL(CREATE_COMPLETE_TASK_TABLE);
        } else if (oldVersion == 2 && newVersion == 3) {
            // Version 2 databases only lack the completed-task table; the hit table is kept as it
            // is.
            db.execSQL(CREATE_COMPLETE_TASK_TABLE);
        }
    }

    /**
     * Inserts each saved hit into the rebuilt table with its old triggerTimestamp. A failure partway
     * through is logged, and the rows already inserted stay.
     */
    private void migrateEventData(SQLiteDatabase db, List<TriggerResultInfo> list) {
        try {
            long rowId = 0;
            for (int x = 0; x < list.size(); x++) {
                TriggerResultInfo info = list.get(x);
                ContentValues cValues = new ContentValues();
                cValues.put(KEY_APP_ID, info.appId);
                cValues.put(KEY_CLIENT_UID, info.userId);
                cValues.put(KEY_TASK_ID, info.taskId);
                cValues.put(KEY_TRIGGER_ID, info.triggerId);
                cValues.put(KEY_EVENT, info.key);
                cValues.put(KEY_TRIGGER_RESULT, info.result);
                cValues.put(KEY_EVENT_PROPERTIES, info.relationProperties);
                cValues.put(KEY_TRIGGER_TIME, info.triggerTimestamp);
                rowId = db.insert(TABLE_NAME_EVENT, null, cValues);
            }
            // rowId holds only the last insert's result. For an empty list it stays 0, so no
            // modification time is stored.
            if (rowId > 0) {
                updateModifyInfo();
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    /**
     * 保存策略报文信息
     *
     * @param taskInfo
     */
    public void createNewTask(StrategyTaskInfo taskInfo) {
        try {
            // getWritableDatabase may create or upgrade the file on first use. Any exception from
            // it is caught below like an insert failure.
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cValues = new ContentValues();
            cValues.put(KEY_APP_ID, taskInfo.appId);
            cValues.put(KEY_CLIENT_UID, taskInfo.userId);
            cValues.put(KEY_TASK_ID, taskInfo.taskId);
            // Compressed before storage; getTasksByUser decompresses it.
            cValues.put(KEY_TASK, ZipUtils.gzip(taskInfo.task));
            cValues.put(KEY_TASK_VERSION, taskInfo.taskVersion);
            // SQLiteDatabase.insert returns -1 on failure, so a positive row id means the row was
            // written.
            long rowId = db.insert(TABLE_NAME_TASK, null, cValues);
            if (rowId > 0) {
                // Storing the new last-modified time after every successful write keeps
                // isDbModified from treating the app's own writes as an outside change.
                updateModifyInfo();
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    /**
     * Rewrites the payload and version of rows matching app, user and task id. If none match,
     * nothing is inserted; callers create rows with createNewTask.
     */
    public void updateTask(StrategyTaskInfo taskInfo) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cValues = new ContentValues();
            cValues.put(KEY_TASK, ZipUtils.gzip(taskInfo.task));
            cValues.put(KEY_TASK_VERSION, taskInfo.taskVersion);
            // Zero updated rows means no match, and then no modification time is stored.
            long updatedRows = db.update(TABLE_NAME_TASK, cValues,
                    KEY_APP_ID + "=? AND " + KEY_CLIENT_UID + "=? "
                            + " AND " + KEY_TASK_ID + "=?",
                    new String[]{taskInfo.appId, taskInfo.userId, taskInfo.taskId});
            if (updatedRows > 0) {
                updateModifyInfo();
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    /**
     * Deletes all task rows for the app, user and task id, including any duplicates from repeated
     * inserts.
     */
    public void deleteTask(String appId, String userId, String taskId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            long deletedRows = db.delete(TABLE_NAME_TASK, KEY_APP_ID + "=? AND " + KEY_CLIENT_UID + "=? "
                            + " AND " + KEY_TASK_ID + "=?",
                    new String[]{appId, userId, taskId});
            if (deletedRows > 0) {
                updateModifyInfo();
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    /**
     * Caps the task table. Above 1000 rows it deletes the oldest rows so that 900 remain.
     */
    public void deleteTaskByLimit() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME_TASK, null);
            cursor.moveToFirst();
            // COUNT(*) is read with getInt and widened; it is always one row, so moveToFirst
            // succeeds.
            long count = cursor.getInt(0);
            cursor.close();
            // Example: with 1050 rows, count - 900 = 150, so the 150 lowest ids go and 900 remain.
            // At 1000 rows or fewer nothing is deleted.
            if (count > 1000) {
                SQLiteDatabase db2 = getWritableDatabase();
                // AUTOINCREMENT ids only grow, so ordering by id removes the earliest inserted
                // tasks first, for every app and user.
                long deletedRows = db2.delete(TABLE_NAME_TASK, KEY_ID + " IN "
                                + "(SELECT " + KEY_ID + " FROM " + TABLE_NAME_TASK + " ORDER BY " + KEY_ID  + " ASC" + " LIMIT " + (count - 900) + ")", null);
                if (deletedRows > 0) {
                    updateModifyInfo();
                }
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    /**
     * Returns the user's stored tasks keyed by task id, with payloads decompressed. The map is
     * empty on any failure or when an outside change is detected.
     */
    public Map<String, StrategyTaskInfo> getTasksByUser(String appId, String userId) {

        // When the file looks changed from outside, the stored data is not trusted. isDbModified
        // has already cleared the baseline and notified the listener.
        if (isDbModified()) {
            return new HashMap<>();
        }

        Map<String, StrategyTaskInfo> result = new HashMap<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLE_NAME_TASK, null, KEY_APP_ID + "=? AND " + KEY_CLIENT_UID + "=?",
                    new String[]{appId, userId}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    StrategyTaskInfo taskInfo = new StrategyTaskInfo();
                    taskInfo.appId = cursor.getString(cursor.getColumnIndex(KEY_APP_ID));
                    taskInfo.userId = cursor.getString(cursor.getColumnIndex(KEY_CLIENT_UID));
                    taskInfo.taskId = cursor.getString(cursor.getColumnIndex(KEY_TASK_ID));
                    // A row whose payload cannot be decompressed throws out of the loop; the catch
                    // logs it and returns the tasks read so far.
                    taskInfo.task = ZipUtils.unGzip(cursor.getString(cursor.getColumnIndex(KEY_TASK)));
                    taskInfo.taskVersion = cursor.getLong(cursor.getColumnIndex(KEY_TASK_VERSION));
                    // Keyed by task id, so of duplicate rows only the last one the cursor reads
                    // survives.
                    result.put(taskInfo.taskId, taskInfo);
                }
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reads every hit row with no filter and no modification check. It takes the db handle as a
     * parameter so onUpgrade can call it before the table is dropped.
     */
    public List<TriggerResultInfo> getAllTriggerResult(SQLiteDatabase db) {
        List<TriggerResultInfo> resultList = new ArrayList<>();
        Cursor cursor = null;

        try {
            String querySql = "SELECT * FROM " + TABLE_NAME_EVENT;
            cursor = db.rawQuery(querySql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    TriggerResultInfo info = new TriggerResultInfo();
                    info._id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                    info.appId = cursor.getString(cursor.getColumnIndex(KEY_APP_ID));
                    info.userId = cursor.getString(cursor.getColumnIndex(KEY_CLIENT_UID));
                    info.taskId = cursor.getString(cursor.getColumnIndex(KEY_TASK_ID));
                    info.triggerId = cursor.getInt(cursor.getColumnIndex(KEY_TRIGGER_ID));
                    info.key = cursor.getString(cursor.getColumnIndex(KEY_EVENT));
                    info.result = cursor.getDouble(cursor.getColumnIndex(KEY_TRIGGER_RESULT));
                    info.relationProperties = cursor.getString(cursor.getColumnIndex(KEY_EVENT_PROPERTIES));
                    info.triggerTimestamp = cursor.getLong(cursor.getColumnIndex(KEY_TRIGGER_TIME));
                    resultList.add(info);
                }
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultList;

    }

    /**
     * Returns hits for one trigger of one task within [startTime, endTime], newest first. The list
     * is empty on failure, on null info, or when an outside change is detected.
     */
    public List<TriggerResultInfo> getTriggerResultList(TriggerResultInfo info, long startTime, long endTime) {

        // The modification check runs before the null check, so even a null argument can trigger
        // the listener.
        if (isDbModified()) {
            return new ArrayList<>();
        }

        List<TriggerResultInfo> resultList = new ArrayList<>();
        Cursor cursor = null;

        if (info == null) {
            return resultList;
        }

        try {
            SQLiteDatabase db = getReadableDatabase();
            // Both bounds are inclusive: with start 1000 and end 2000, rows at 1000 and at 2000
            // are both returned. The string arguments compare as numbers because SQLite applies
            // the column's INTEGER affinity to them.
            String querySql = "SELECT * FROM " + TABLE_NAME_EVENT
                    + " WHERE " + KEY_APP_ID + "=? "
                    + " AND " + KEY_CLIENT_UID + "=? "
                    + " AND " + KEY_TASK_ID + "=? "
                    + " AND " + KEY_TRIGGER_ID + "=? "
                    + " AND " + KEY_TRIGGER_TIME + ">=? "
                    + " AND " + KEY_TRIGGER_TIME + "<=? "
                    + " ORDER BY " + KEY_TRIGGER_TIME + " DESC";
            // triggerId and the bounds are bound as strings, because rawQuery accepts only String
            // arguments.
            cursor = db.rawQuery(querySql, new String[]{info.appId, info.userId, info.taskId,
                    info.triggerId + "", startTime + "", endTime + ""});
            while (cursor.moveToNext()) {
                TriggerResultInfo resultInfo = new TriggerResultInfo();
                resultInfo._id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                resultInfo.appId = cursor.getString(cursor.getColumnIndex(KEY_APP_ID));
                resultInfo.userId = cursor.getString(cursor.getColumnIndex(KEY_CLIENT_UID));
                resultInfo.taskId = cursor.getString(cursor.getColumnIndex(KEY_TASK_ID));
                resultInfo.triggerId = cursor.getInt(cursor.getColumnIndex(KEY_TRIGGER_ID));
                resultInfo.key = cursor.getString(cursor.getColumnIndex(KEY_EVENT));
                resultInfo.result = cursor.getDouble(cursor.getColumnIndex(KEY_TRIGGER_RESULT));
                resultInfo.relationProperties = cursor.getString(cursor.getColumnIndex(KEY_EVENT_PROPERTIES));
                resultInfo.triggerTimestamp = cursor.getLong(cursor.getColumnIndex(KEY_TRIGGER_TIME));
                resultList.add(resultInfo);
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }  finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultList;
    }

    /**
     * startTime < endTime
     *
     * @param triggerResultInfo
     * @param startTime
     * @param endTime
     * @param relationProperties
     * @return
     */
    public HashMap<Integer, List<TriggerResultInfo>> getTriggerSequenceList(TriggerResultInfo triggerResultInfo
            , long startTime, long endTime, BaseTrigger trigger, JSONObject relationProperties) {

        // Returns an empty map when an outside change is detected, before even checking the
        // arguments.
        if (isDbModified()) {
            return new HashMap<>();
        }

        // Maps trigger id to its matching hits in ascending time order, for every trigger of the
        // task.
        HashMap<Integer, List<TriggerResultInfo>> resultMap = new HashMap<>();
        Cursor cursor = null;

        if (triggerResultInfo == null) {
            return resultMap;
        }

        List<TriggerResultInfo> currentList;

        try {
            SQLiteDatabase db = getReadableDatabase();
            // Unlike getTriggerResultList, this query has no trigger id filter and sorts oldest
            // first, so callers can rebuild the order in which the task's triggers fired.
            String querySql = "SELECT * FROM " + TABLE_NAME_EVENT
                    + " WHERE " + KEY_APP_ID + "=? "
                    + " AND " + KEY_CLIENT_UID + "=? "
                    + " AND " + KEY_TASK_ID + "=? "
                    + " AND " + KEY_TRIGGER_TIME + ">=? "
                    + " AND " + KEY_TRIGGER_TIME + "<=? "
                    + " ORDER BY " + KEY_TRIGGER_TIME + " ASC";
            cursor = db.rawQuery(querySql, new String[]{triggerResultInfo.appId, triggerResultInfo.userId, triggerResultInfo.taskId,
                    startTime + "", endTime + ""});
            while (cursor.moveToNext()) {
                TriggerResultInfo info = new TriggerResultInfo();
                info._id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                info.appId = cursor.getString(cursor.getColumnIndex(KEY_APP_ID));
                info.userId = cursor.getString(cursor.getColumnIndex(KEY_CLIENT_UID));
                info.taskId = cursor.getString(cursor.getColumnIndex(KEY_TASK_ID));
                info.triggerId = cursor.getInt(cursor.getColumnIndex(KEY_TRIGGER_ID));
                info.key = cursor.getString(cursor.getColumnIndex(KEY_EVENT));
                info.result = cursor.getDouble(cursor.getColumnIndex(KEY_TRIGGER_RESULT));
                info.relationProperties = cursor.getString(cursor.getColumnIndex(KEY_EVENT_PROPERTIES));
                info.triggerTimestamp = cursor.getLong(cursor.getColumnIndex(KEY_TRIGGER_TIME));

                // Looks up the list built so far for this trigger, or starts a new one. New lists
                // enter the map only once they have an element.
                currentList = resultMap.get(info.triggerId);
                if (currentList == null) {
                    currentList = new ArrayList<>();
                }
                // Rows whose stored relation properties fail trigger.matchRelationProps against
                // the given properties are dropped. A null trigger throws here; the catch logs it
                // and the map built so far is returned.
                if (trigger.matchRelationProps(info.relationProperties, relationProperties)) {
                    currentList.add(info);
                }
                // Only non-empty lists are stored, so a trigger with no matching hit is absent
                // rather than mapped to an empty list. Example: rows (trigger 1, match), (trigger
                // 2, no match), (trigger 1, match) give {1: [first, third]}.
                if (!currentList.isEmpty()) {
                    resultMap.put(info.triggerId, currentList);
                }
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultMap;
    }

    /**
     * Records one hit. The stored time is always the current timestamp, and info.triggerTimestamp
     * is ignored.
     */
    public void addTriggerResult(TriggerResultInfo info) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cValues = new ContentValues();
            cValues.put(KEY_APP_ID, info.appId);
            cValues.put(KEY_CLIENT_UID, info.userId);
            cValues.put(KEY_TASK_ID, info.taskId);
            cValues.put(KEY_TRIGGER_ID, info.triggerId);
            cValues.put(KEY_EVENT, info.key);
            cValues.put(KEY_TRIGGER_RESULT, info.result);
            cValues.put(KEY_EVENT_PROPERTIES, info.relationProperties);
            cValues.put(KEY_TRIGGER_TIME, AnalyticUtils.getCurrentTimeStamp());
            long rowId = db.insert(TABLE_NAME_EVENT, null, cValues);
            if (rowId > 0) {
                updateModifyInfo();
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    public void addCompleteTask(CompleteTaskInfo completeTaskInfo) {
        // A null record is ignored silently, without logging.
        if (completeTaskInfo == null) {
            return;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cValues = new ContentValues();
            cValues.put(KEY_APP_ID, completeTaskInfo.appId);
            cValues.put(KEY_CLIENT_UID, completeTaskInfo.userId);
            cValues.put(KEY_TASK_ID, completeTaskInfo.taskId);
            cValues.put(KEY_EVENT_PROPERTIES, completeTaskInfo.eventProperties);
            cValues.put(KEY_PUSH_TYPE, completeTaskInfo.pushType);
            // The trigger time is stamped now; delay and end times come from the caller. All
            // columns are NOT NULL, so a null eventProperties makes the insert fail and return -1.
            cValues.put(KEY_TRIGGER_TIME, AnalyticUtils.getCurrentTimeStamp());
            cValues.put(KEY_DELAY_TIME, completeTaskInfo.delayTimeStamp);
            cValues.put(KEY_END_TIME, completeTaskInfo.endTimeStamp);
            long rowId = db.insert(TABLE_NAME_COMPLETE_TASK, null, cValues);
            if (rowId > 0) {
                updateModifyInfo();
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    /**
     * Lists the user's completed tasks across all task ids.
     */
    public List<CompleteTaskInfo> getCompleteTaskList(String appId, String userId) {

        if (isDbModified()) {
            return new ArrayList<>();
        }

        List<CompleteTaskInfo> resultList = new ArrayList<>();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();
            String querySql = "SELECT * FROM " + TABLE_NAME_COMPLETE_TASK
                    + " WHERE " + KEY_APP_ID + "=? "
                    + " AND " + KEY_CLIENT_UID + "=? ";
            cursor = db.rawQuery(querySql, new String[]{appId, userId});
            // rawQuery returns a non-null cursor, so the loop can run without a null check; an
            // empty result skips it.
            while (cursor.moveToNext()) {
                CompleteTaskInfo completeTaskInfo = new CompleteTaskInfo();
                completeTaskInfo._id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                completeTaskInfo.appId = cursor.getString(cursor.getColumnIndex(KEY_APP_ID));
                completeTaskInfo.userId = cursor.getString(cursor.getColumnIndex(KEY_CLIENT_UID));
                completeTaskInfo.taskId = cursor.getString(cursor.getColumnIndex(KEY_TASK_ID));
                completeTaskInfo.eventProperties = cursor.getString(cursor.getColumnIndex(KEY_EVENT_PROPERTIES));
                completeTaskInfo.pushType = cursor.getInt(cursor.getColumnIndex(KEY_PUSH_TYPE));
                completeTaskInfo.triggerTimeStamp = cursor.getLong(cursor.getColumnIndex(KEY_TRIGGER_TIME));
                completeTaskInfo.delayTimeStamp = cursor.getLong(cursor.getColumnIndex(KEY_DELAY_TIME));
                completeTaskInfo.endTimeStamp = cursor.getLong(cursor.getColumnIndex(KEY_END_TIME));
                resultList.add(completeTaskInfo);
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return resultList;
    }

    /**
     * Lists completed records for one task. This reader fills eventProperties but leaves
     * endTimeStamp at its default.
     */
    public List<CompleteTaskInfo> getCompleteListByTaskId(String appId, String userId, String taskId) {
        if (isDbModified()) {
            return new ArrayList<>();
        }

        List<CompleteTaskInfo> resultList = new ArrayList<>();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();
            String querySql = "SELECT * FROM " + TABLE_NAME_COMPLETE_TASK
                    + " WHERE " + KEY_APP_ID + "=? "
                    + " AND " + KEY_CLIENT_UID + "=? "
                    + " AND " + KEY_TASK_ID + "=?";
            cursor = db.rawQuery(querySql, new String[]{appId, userId, taskId});
            while (cursor.moveToNext()) {
                CompleteTaskInfo completeTaskInfo = new CompleteTaskInfo();
                completeTaskInfo._id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                completeTaskInfo.appId = cursor.getString(cursor.getColumnIndex(KEY_APP_ID));
                completeTaskInfo.userId = cursor.getString(cursor.getColumnIndex(KEY_CLIENT_UID));
                completeTaskInfo.taskId = cursor.getString(cursor.getColumnIndex(KEY_TASK_ID));
                completeTaskInfo.eventProperties = cursor.getString(cursor.getColumnIndex(KEY_EVENT_PROPERTIES));
                completeTaskInfo.pushType = cursor.getInt(cursor.getColumnIndex(KEY_PUSH_TYPE));
                completeTaskInfo.triggerTimeStamp = cursor.getLong(cursor.getColumnIndex(KEY_TRIGGER_TIME));
                completeTaskInfo.delayTimeStamp = cursor.getLong(cursor.getColumnIndex(KEY_DELAY_TIME));
                resultList.add(completeTaskInfo);
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return resultList;
    }

    /**
     * Deletes completed-task rows by primary key. Ids arrive as strings and compare against the
     * INTEGER id through column affinity. A null list throws and is logged.
     */
    public void deleteCompleteTaskByIds(List<String> completeTaskIdsList) {
        try {
            // Builds one placeholder per id: three ids give "?,?,?", so the values are bound and
            // never concatenated into the SQL.
            String[] placeholders = new String[completeTaskIdsList.size()];
            Arrays.fill(placeholders, "?");
            String placeholderStr = TextUtils.join(",", placeholders);
            SQLiteDatabase db = getWritableDatabase();
            long deletedRows = db.delete(TABLE_NAME_COMPLETE_TASK, KEY_ID + " IN (" + placeholderStr + ")",
                    completeTaskIdsList.toArray(new String[0]));
            if (deletedRows > 0) {
                updateModifyInfo();
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    /**
     * Deletes every hit of one task for one user, for all its triggers.
     */
    public void deleteTriggerResult(String appId, String userId, String taskId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            long deletedRows = db.delete(TABLE_NAME_EVENT, KEY_APP_ID + "=? AND " + KEY_CLIENT_UID + "=? "
                            + " AND " + KEY_TASK_ID + "=?",
                    new String[]{appId, userId, taskId});
            if (deletedRows > 0) {
                updateModifyInfo();
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    /**
     * Caps the hit table at the same sizes as the task table (above 1000, trim to 900). The oldest
     * rows by event_time go first.
     */
    public void deleteTriggerResultLimit() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME_EVENT, null);
            cursor.moveToFirst();
            long count = cursor.getInt(0);
            cursor.close();
            if (count > 1000) {
                SQLiteDatabase db2 = getWritableDatabase();
                long deletedRows = db2.delete(TABLE_NAME_EVENT, KEY_ID + " IN "
                                + "(SELECT " + KEY_ID + " FROM " + TABLE_NAME_EVENT + " ORDER BY " + KEY_TRIGGER_TIME  + " ASC" + " LIMIT " + (count - 900) + ")", null);
                if (deletedRows > 0) {
                    updateModifyInfo();
                }
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    /**
     * Deletes hit rows by primary key. The emptiness check skips the delete for an empty list; a
     * null list throws and is logged.
     */
    public void deleteTriggerResultByIds(List<String> triggerResultIdsList) {
        try {
            if (!triggerResultIdsList.isEmpty()) {
                String[] placeholders = new String[triggerResultIdsList.size()];
                Arrays.fill(placeholders, "?");
                String placeholderStr = TextUtils.join(",", placeholders);
                SQLiteDatabase db = getWritableDatabase();
                long deletedRows = db.delete(TABLE_NAME_EVENT, KEY_ID + " IN (" + placeholderStr + ")",
                        triggerResultIdsList.toArray(new String[0]));
                if (deletedRows > 0) {
                    updateModifyInfo();
                }
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    /**
     * The list holds event keys, not row ids. Every hit whose key is in the list is deleted,
     * except rows whose key equals excludedKey, across all apps and users. Example: list [a, b, c]
     * with excludedKey b deletes rows keyed a and c.
     */
    public void deleteTriggerResultByKey(List<String> triggerKeys, String excludedKey) {
        try {
            if (triggerKeys != null && !triggerKeys.isEmpty()) {
                List<String> keyList = new ArrayList<>();
                for (int i = 0; i < triggerKeys.size(); i++) {
                    String key = triggerKeys.get(i);
                    // TextUtils.equals treats two nulls as equal, so a null entry is excluded when
                    // excludedKey is null.
                    if (!TextUtils.equals(key, excludedKey)) {
                        keyList.add(key);
                    }
                }
                String[] placeholders = new String[keyList.size()];
                Arrays.fill(placeholders, "?");
                String placeholderStr = TextUtils.join(",", placeholders);

                SQLiteDatabase db = getWritableDatabase();
                long deletedRows = db.delete(TABLE_NAME_EVENT, KEY_EVENT + " IN (" + placeholderStr + ")",
                        keyList.toArray(new String[0]));
                if (deletedRows > 0) {
                    updateModifyInfo();
                }
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    /**
     * 查询频率频控次数
     *
     * @param info
     * @param startTime
     * @param endTime
     * @return
     */
    public int getFrequencyLimitCount(FrequencyLimitInfo info, long startTime, long endTime) {

        // -1 means the count is unknown: an outside change was detected, info was null, or the
        // query failed. Callers can tell it apart from a real count of 0.
        if (isDbModified()) {
            return -1;
        }

        Cursor cursor = null;

        if (info == null) {
            return -1;
        }

        int count;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // The window is inclusive at both ends, like the hit queries.
            String querySql = "SELECT COUNT(*) FROM " + TABLE_NAME_LIMIT
                    + " WHERE " + KEY_APP_ID + "=? "
                    + " AND " + KEY_CLIENT_UID + "=? "
                    + " AND " + KEY_TASK_ID + "=? "
                    + " AND " + KEY_LIMIT_TIME + ">=? "
                    + " AND " + KEY_LIMIT_TIME + "<=?";
            cursor = db.rawQuery(querySql, new String[]{info.appId, info.userId, info.taskId, startTime + "", endTime + ""});
            cursor.moveToFirst();
            // COUNT(*) always yields exactly one row, so moveToFirst and getInt(0) are valid even
            // when nothing matches.
            count = cursor.getInt(0);
        } catch (Exception e) {
            StrategyLogger.logError(e);
            // The finally block still closes the cursor after this early return.
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Adds one timestamp row per frequency-limit hit; getFrequencyLimitCount later counts these
     * rows in a window.
     */
    public void addFrequencyLimit(FrequencyLimitInfo info) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cValues = new ContentValues();
            cValues.put(KEY_APP_ID, info.appId);
            cValues.put(KEY_CLIENT_UID, info.userId);
            cValues.put(KEY_TASK_ID, info.taskId);
            cValues.put(KEY_LIMIT_TIME, AnalyticUtils.getCurrentTimeStamp());
            long rowId = db.insert(TABLE_NAME_LIMIT, null, cValues);
            if (rowId > 0) {
                updateModifyInfo();
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    /**
     * Removes all frequency-limit timestamps for one task of one user, which resets its count to
     * zero.
     */
    public void deleteFrequencyLimit(String appId, String userId, String taskId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            long deletedRows = db.delete(TABLE_NAME_LIMIT, KEY_APP_ID + "=? AND " + KEY_CLIENT_UID + "=? "
                            + " AND " + KEY_TASK_ID + "=?",
                    new String[]{appId, userId, taskId});
            if (deletedRows > 0) {
                updateModifyInfo();
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    /**
     * Caps the frequency-limit table at the same sizes (above 1000, trim to 900), removing the
     * earliest trigger_time values first.
     */
    public void deleteFrequencyByLimit() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME_LIMIT, null);
            cursor.moveToFirst();
            long count = cursor.getInt(0);
            cursor.close();
            if (count > 1000) {
                SQLiteDatabase db2 = getWritableDatabase();
                long deletedRows = db2.delete(TABLE_NAME_LIMIT, KEY_ID + " IN "
                                + "(SELECT " + KEY_ID + " FROM " + TABLE_NAME_LIMIT + " ORDER BY " + KEY_LIMIT_TIME  + " ASC" + " LIMIT " + (count - 900) + ")", null);
                if (deletedRows > 0) {
                    updateModifyInfo();
                }
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    /**
     * Records one touch on a push and channel, stamped with the current time.
     */
    public void addTouchLimit(TouchLimitInfo touchLimitInfo) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cValues = new ContentValues();
            cValues.put(KEY_APP_ID, touchLimitInfo.appId);
            cValues.put(KEY_PUSH_ID, touchLimitInfo.pushId);
            cValues.put(KEY_CHANNEL_ID, touchLimitInfo.channelId);
            cValues.put(KEY_LIMIT_TIME, AnalyticUtils.getCurrentTimeStamp());
            long rowId = db.insert(TABLE_NAME_TOUCH_LIMIT, null, cValues);
            if (rowId > 0) {
                updateModifyInfo();
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    /**
     * 查询触达频控次数
     *
     * @param info
     * @param startTime
     * @param endTime
     * @return
     */
    public int getTouchLimitCount(TouchLimitInfo info, long startTime, long endTime) {

        // Same -1 rule as getFrequencyLimitCount: -1 for detected outside change, null info or
        // query failure.
        if (isDbModified()) {
            return -1;
        }

        Cursor cursor = null;

        if (info == null) {
            return -1;
        }

        int count;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Counts by app, push id and channel id within an inclusive window; the user is not
            // part of the key.
            String querySql = "SELECT COUNT(*) FROM " + TABLE_NAME_TOUCH_LIMIT
                    + " WHERE " + KEY_APP_ID + "=? "
                    + " AND " + KEY_PUSH_ID + "=? "
                    + " AND " + KEY_CHANNEL_ID + "=? "
                    + " AND " + KEY_LIMIT_TIME + ">=? "
                    + " AND " + KEY_LIMIT_TIME + "<=?";
            cursor = db.rawQuery(querySql,
                    new String[]{info.appId, info.pushId, info.channelId, startTime + "", endTime + ""});
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception e) {
            StrategyLogger.logError(e);
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Removes touch rows at or before endTime, inclusive. This is the only cleanup for this table,
     * since it has no count cap.
     */
    public void deleteTouchLimitByTime(long endTime) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            long deletedRows = db.delete(TABLE_NAME_TOUCH_LIMIT, KEY_LIMIT_TIME + "<=?", new String[]{endTime + ""});
            if (deletedRows > 0) {
                updateModifyInfo();
            }
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }


    /**
     * Stores the file's last-modified time in milliseconds as a string under td_modify_time.
     * isDbModified treats that value as the baseline for the app's own writes.
     */
    private void updateModifyInfo() {
        try {
            // Nothing is stored while the file does not exist, so the baseline only tracks a real
            // file.
            if (dbFile == null || !dbFile.exists()) {
                return;
            }
            long time = dbFile.lastModified();
            SpUtils.getInstance().putString("td_modify_time", time + "", true);
        } catch (Exception e) {
            StrategyLogger.logError(e);
        }
    }

    /**
     * 查看数据库文件是否被外部修改
     *
     * @return
     */
    private boolean isDbModified() {
        // The outer exception is kept so it can be logged after the try block, before reporting no
        // change.
        Exception exception = null;
        long dbModifyTime = -1;

        try {
            // A missing file counts as unchanged; getHelper handles rebuilding it.
            if (dbFile == null || !dbFile.exists()) {
                return false;
            }

            long dbNewModifyTime = dbFile.lastModified();
            String modifyTimeStr = SpUtils.getInstance().getString("td_modify_time", "");

            try {
                // An empty or malformed stored value fails to parse and becomes -1, meaning no
                // baseline.
                dbModifyTime = Long.parseLong(modifyTimeStr);
            } catch (Exception e) {
                dbModifyTime = -1;
            }

            // With no baseline (first run, or cleared after a detection), the current file time
            // becomes the baseline and the read goes ahead. Each outside change is therefore
            // reported to one read only; the next read re-baselines.
            if (dbModifyTime <= 0) {
                SpUtils.getInstance().putString("td_modify_time", dbNewModifyTime + "", true);
                return false;
            }

            // Allows one minute of drift either way. Example: baseline 100000 and file time 170000
            // differ by 70000, more than 60000, so the file counts as modified. A file time of
            // 150000 differs by 50000 and does not.
            boolean isModified = Math.abs(dbNewModifyTime - dbModifyTime) > 60 * 1000;
            if (isModified) {
                // Clearing the baseline makes the next isDbModified call adopt the current file
                // time, so reads work again after one call.
                SpUtils.getInstance().putString("td_modify_time", "", true);
                // The static field is copied to a local so that a concurrent re-registration
                // cannot change it between the null check and the call.
                OnDatabaseChangeListener listener = mListener;
                if (listener != null) {
                    listener.onDbModified();
                }
            }
            return isModified;
        } catch (Exception e) {
            exception = e;
        }
        // Reached only when an exception escaped the outer try; the failure is logged and reported
        // as no change, so reads go ahead.
        StrategyLogger.logError(exception);
        return false;
    }

    /**
     * Called synchronously on the thread of the read that detected the outside change, before that
     * read returns its empty result.
     */
    public interface OnDatabaseChangeListener {
        void onDbModified();
    }
}
