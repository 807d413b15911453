/*
 * Stores the video channel list in the ttnews_video_channel SQLite table. One method gives the
 * schema, loadChannels reads every row back into ChannelEntity objects, and saveChannels replaces
 * the whole table by deleting all rows and batch-inserting the given list inside a transaction.
 * The query and the transaction go through DbManager.getSession2(), while the delete and the batch
 * insert go through DbManager.getInstance(). Column names are written out as literals in the
 * schema, the read and the write, so a renamed column must change in all three.
 */
package com.evrovan.weixintopic.channel;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrovan.base.db.DbManager;

import java.util.ArrayList;

public class ChannelDao {

    /**
     * 建表语句
     */
    public static String buildCreateTableSql() {
        // Because the statement uses CREATE TABLE IF NOT EXISTS, it does nothing on an existing
        // table, so a column added here never reaches a table that is already there.
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE TABLE IF NOT EXISTS ").append("ttnews_video_channel")
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("channelId").append(" INTEGER default -1 , ")
                .append("channelSubid").append(" INTEGER default -1 , ")
                .append("channelName").append(" TEXT , ")
                .append("h5_link").append(" TEXT , ")
                .append("channelSelect").append(" INTEGER default 0 , ")
                .append("isDragEnable").append(" INTEGER default 0 , ")
                .append("isShowTips").append(" INTEGER default 0, ")
                .append("isNew").append(" INTEGER default 0, ")
                .append("external_entrance").append(" TEXT, ")
                .append("h5_entrance").append(" TEXT")
                .append(")");
        return buffer.toString();
    }

    /**
     * 从数据库加载栏目
     * 
     * @return 保存的栏目列表
     */
    public static ArrayList<ChannelEntity> loadChannels() {
        Cursor cursor = null;
        // Stays null when the query returns no rows or throws before the first row, so callers
        // receive null, not an empty list.
        ArrayList<ChannelEntity> entities = null;
        try {
            cursor = DbManager.getSession2().query("ttnews_video_channel", null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getCount();
                entities = new ArrayList<ChannelEntity>();
                for (int i = 0; i < count; i++) {
                    // Each column index is looked up by name for every row. If a lookup or read
                    // throws partway through, the exception is caught below and the rows already
                    // added are still returned.
                    int cId = cursor.getInt(cursor.getColumnIndex("channelId"));
                    int subId = cursor.getInt(cursor.getColumnIndex("channelSubid"));
                    String name = cursor.getString(cursor.getColumnIndex("channelName"));
                    int select = cursor.getInt(cursor.getColumnIndex("channelSelect"));
                    int isEditable = cursor.getInt(cursor.getColumnIndex("isDragEnable"));
                    int isNew = cursor.getInt(cursor.getColumnIndex("isNew"));
                    String h5Link = cursor.getString(cursor.getColumnIndex("h5_link"));
                    int dotNotify = cursor.getInt(cursor.getColumnIndex("isShowTips"));
                    String externalEntrance = cursor.getString(cursor.getColumnIndex("external_entrance"));
                    String h5Entrance = cursor.getString(cursor.getColumnIndex("h5_entrance"));
                    entities.add(new ChannelEntity(cId, subId, name, select, isEditable, isNew, h5Link, dotNotify, externalEntrance, h5Entrance));
                    // Moves one row per pass; the loop is bounded by the count read after
                    // moveToFirst succeeded.
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entities;
    }

    /**
     * 保存栏目设置到数据库
     */
    public static synchronized boolean saveChannels(ArrayList<ChannelEntity> channels) {
        // The method is synchronized, so two saves through this class cannot interleave their
        // clear and insert steps.
        final ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();

        // The transaction is marked successful only after the batch insert returns; on any
        // exception endTransaction in the finally block ends it without that mark.
        DbManager.getSession2().beginTransaction();
        try {
            // All existing rows are removed first, so the table ends up holding just the passed
            // list. An empty list leaves the table empty.
            clearChannels();
            for (ChannelEntity entity : channels) {
                ContentValues cv = new ContentValues();
                cv.put("channelId", entity.getChannelId());
                cv.put("channelSubid", entity.getSubId());
                cv.put("channelName", entity.getName());
                cv.put("h5_link", entity.getH5Link());
                cv.put("channelSelect", entity.isSelected());
                cv.put("isDragEnable", entity.isEditable());
                cv.put("isNew", entity.getIsNew());
                cv.put("isShowTips", entity.getDotNotify());
                cv.put("external_entrance", entity.getExternalEntrance());
                cv.put("h5_entrance", entity.getH5Entrance());

                cvList.add(cv);
            }
            DbManager.getInstance().batchInsert("ttnews_video_channel", cvList);
            DbManager.getSession2().setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a null channels list failing in the loop, is logged and
            // reported as false.
            return false;
        } finally {
            DbManager.getSession2().endTransaction();
        }
    }

    /**
     * 清空栏目数据
     */
    public static boolean clearChannels() {
        // A null where clause deletes every row in the table.
        return DbManager.getInstance().delete("ttnews_video_channel", null, null);
    }

}
