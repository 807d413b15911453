/*
 * Stores the channel list in the SQLite table ttnews_channel and turns rows back into
 * ChannelEntity objects. createTableSql supplies the schema, replaceAll rewrites the whole table
 * inside one transaction, and queryAll reads every row. The two update methods each change only
 * some columns. The entity's dotNotify value is kept in the isShowTips column, and boolean flags
 * are stored as integers that the int-flag constructor turns back into booleans by comparing with
 * 1.
 */
package com.evrovan.weixintopic.channel;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrovan.base.db.DbManager;

import java.util.ArrayList;

/**
 * 频道数据存取
 */


public class ChannelTable {

    private static final String TABLE_NAME = "ttnews_channel";


    public static String createTableSql() {
        StringBuffer sb = new StringBuffer();

        // Ids default to -1 and flags to 0 when an insert omits them. _id is an autoincrement key
        // that nothing in this class reads.
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,").append("channelId").append(" INTEGER default -1 , ")
                .append("channelSubid").append(" INTEGER default -1 , ").append("channelName").append(" TEXT , ")
                .append("h5_link").append(" TEXT , ").append("channelSelect").append(" INTEGER default 0 , ")
                .append("isDragEnable").append(" INTEGER default 0 , ").append("isShowTips").append(" INTEGER default 0, ")
                .append("isNew").append(" INTEGER default 0, ").append("external_entrance").append(" TEXT, ")
                .append("h5_entrance").append(" TEXT").append(")");

        return sb.toString();
    }

    public static ArrayList<ChannelEntity> queryAll() {
        ArrayList<ChannelEntity> channels = null;

        Cursor cursor = null;
        try {
            cursor = DbManager.getSession2().query(TABLE_NAME, null, null, null, null, null, null);
            // An empty table or any exception returns null rather than an empty list, so callers
            // have to check for null.
            if (cursor != null && cursor.moveToFirst()) {
                final int len = cursor.getCount();
                channels = new ArrayList<ChannelEntity>();
                int channelId, subid, selected, dragable, isNew, isShowTips;
                String name, h5Link, external_entrance, h5Entrance;
                // Reads exactly getCount rows, moving the cursor forward once after building each
                // entity.
                for (int i = 0; i < len; i++) {
                    channelId = cursor.getInt(cursor.getColumnIndex("channelId"));
                    subid = cursor.getInt(cursor.getColumnIndex("channelSubid"));
                    name = cursor.getString(cursor.getColumnIndex("channelName"));
                    selected = cursor.getInt(cursor.getColumnIndex("channelSelect"));
                    dragable = cursor.getInt(cursor.getColumnIndex("isDragEnable"));
                    isNew = cursor.getInt(cursor.getColumnIndex("isNew"));
                    h5Link = cursor.getString(cursor.getColumnIndex("h5_link"));
                    isShowTips = cursor.getInt(cursor.getColumnIndex("isShowTips"));
                    external_entrance = cursor.getString(cursor.getColumnIndex("external_entrance"));
                    h5Entrance = cursor.getString(cursor.getColumnIndex("h5_entrance"));

                    // isShowTips is passed in the dotnotify position, which matches how replaceAll
                    // writes getDotNotify into that column.
                    ChannelEntity channel = new ChannelEntity(channelId, subid, name, selected, dragable, isNew, h5Link, isShowTips, external_entrance, h5Entrance);
                    channels.add(channel);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return channels;
    }

    public static void updateShowTips(ChannelEntity channelEntity) {
        ContentValues cv = new ContentValues();
        int isShowTips = channelEntity.getDotNotify();
        cv.put("isShowTips", isShowTips);
        // Only the row matching both channelId and subId is updated.
        String[] whereArgs = new String[]{"" + channelEntity.getChannelId(), ""+channelEntity.getSubId()};
        DbManager.getSession2().update(TABLE_NAME, cv, "channelId =? and channelSubid =?", whereArgs);
    }

    /**
     * 用channelId作为唯一id，更新channelSubid和channelName
     * @param channelEntity
     * @return true 更新成功
     */
    public static boolean updateChannel(ChannelEntity channelEntity) {
        boolean result = false;
        if (channelEntity != null) {
            ContentValues cv = new ContentValues();
            cv.put("channelSubid", channelEntity.getSubId());
            cv.put("channelName", channelEntity.getName());
            
            String[] whereArgs = new String[]{"" + channelEntity.getChannelId()};
            // Matches on channelId alone, so every row with that id gets the new subid and name.
            // rowsId is the number of rows changed, and any positive count returns true.
            int rowsId = DbManager.getSession2().update(TABLE_NAME, cv, "channelId =? ", whereArgs);
            queryAll();
            result = rowsId > 0 ? true : false;
        }

        return result;
    }

    /**
     * synchronized keeps two rewrites from interleaving. Rows are cleared and reinserted inside
     * one transaction. An exception skips setTransactionSuccessful, so endTransaction does not
     * commit and the method returns false.
     */
    public synchronized static boolean replaceAll(ArrayList<ChannelEntity> channels) {
        boolean result = false;
        DbManager.getSession2().beginTransaction();
        try {
            clearAll();
         
            ContentValues cv;
            ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
            for (ChannelEntity channel : channels) {
                cv = new ContentValues();
                cv.put("channelId", channel.getChannelId());
                cv.put("channelSubid", channel.getSubId());
                cv.put("channelName", channel.getName());
                cv.put("h5_link", channel.getH5Link());
                // ContentValues holds these flags as booleans, which SQLite stores as 1 or 0;
                // queryAll reads them back as integers.
                cv.put("channelSelect", channel.isSelected());
                cv.put("isDragEnable", channel.isEditable());
                cv.put("isNew", channel.getIsNew());
                cv.put("isShowTips", channel.getDotNotify());
                cv.put("external_entrance",channel.getExternalEntrance());
                cv.put("h5_entrance",channel.getH5Entrance());

                cvs.add(cv);
            }
            DbManager.getInstance().batchInsert(TABLE_NAME, cvs);
            DbManager.getSession2().setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbManager.getSession2().endTransaction();
        }
        return result;
    }
    
    /**
     * With null where arguments, the delete removes every row of the table.
     */
    public static boolean clearAll(){
        return DbManager.getInstance().delete(TABLE_NAME, null, null);
    }

}
