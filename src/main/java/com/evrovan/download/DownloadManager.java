/*
 * Keeps download records in a downloads content provider through the ContentResolver and reads
 * them back as DownloadItem objects or cursors. New downloads enter through addDownload, which
 * first reconciles any existing row for the same URL, then turns a DownloadInfo into a
 * DownloadRequest, its ContentValues and a few extra flag columns before inserting. Reads ask for
 * the raw rawColumns projection through a QueryBuilder and usually wrap the result in
 * CursorTranslator, which presents translatedColumns and derives status flags, reasons and
 * local_uri. Pause, resume, restart, removal and flag clearing are plain update or delete calls
 * keyed by _id. Most methods swallow failures and return -1, null, 0 or an empty list.
 */
package com.evrovan.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.evrovan.app.SogouApplication;
import com.evrovan.log.Logger;
import com.evrovan.log.StorageDirs;
import com.taltevel.common.util.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Process-wide singleton; every public instance method except getStatusById is synchronized on it,
 * so calls from different threads run one at a time, and a synchronized method may call another
 * without blocking.
 */
public class DownloadManager {
    private Context context;
    /**
     * Created lazily by either getInstance overload; whichever runs first fixes the Context used
     * for the rest of the process.
     */
    private static DownloadManager instance = null;

    /**
     * Every query, update and delete goes to this URI; only the insert in addDownload targets
     * Downloads.CONTENT_URI.
     */
    private Uri baseUri = Downloads.ALL_DOWNLOADS_CONTENT_URI;
    private ContentResolver resolver;
    /**
     * Shared builder limited to rows with is_visible_in_downloads_ui not '0'. Methods that should
     * also see hidden rows create their own new QueryBuilder instead of using this one.
     */
    private QueryBuilder queryBuilder;

    private DownloadManager(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
        // No ids are set on this shared builder, so its queries cover every visible row and the
        // URL lookups filter the rows in Java.
        this.queryBuilder = new QueryBuilder().withVisibleOnly(true);

    }

    /**
     * The context argument is used only on the first call; later calls return the existing
     * instance and ignore it. The null check is not synchronized.
     */
    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    /**
     * Same lazy creation as the other overload, but it builds the instance from the application
     * object's context when no instance exists yet.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager(SogouApplication.getInstance());
        }
        return instance;
    }

    /**
     * 添加 下载信 息到 缓存数据库 同时 添加到 下载服务 中
     */
    public synchronized long addDownload(DownloadInfo downloadInfo) {
        // Returns the row id of the inserted download, the id of an existing unfinished download
        // it resumed, or -1 when any Exception or Error was thrown and caught, for example a
        // non-HTTP URL rejected by DownloadRequest or a null insert result that makes
        // parseIdFromUri fail.
        long id = -1;
        try {
            /*
             *  防止 重复 下载
             *  不替换已有文件时：
             *  1. 下载中（继续下载或暂停）则直接恢复该任务
             *  2. 下载完成则删除历史记录及已下载的文件
             */
            if (!downloadInfo.replaceExisting) {
                /* 判断是否存在 下载数据库 中，判断是否存在 下载目录中 */
                long downloadingId = checkInDownloadingByUrl(downloadInfo.url);
                // An unfinished visible row with exactly this URL is resumed instead of adding a
                // second row, and its id is returned right away, so none of the directory or
                // insert steps below run.
                if (downloadingId > 0) {
                    resumeDownloadById(downloadingId);
                    return downloadingId;
                }
                // A completed row for the URL is removed from the provider before its file is
                // deleted, so the insert below starts from a clean record.
                long downloadedId = checkInDownloadedByUrl(downloadInfo.url);
                if (downloadedId > 0) {
                    //数据库有记录 同时判断文件是否存在
                    removeDownloadById(downloadedId);
                    // Joined with no separator, so directory must end with a path separator and
                    // fileSuffix must carry its own dot; for example "/sdcard/dl/" + "cat" +
                    // ".png" gives "/sdcard/dl/cat.png".
                    String fileNameTmp = downloadInfo.directory + downloadInfo.fileName + downloadInfo.fileSuffix;
                    File file = new File(fileNameTmp);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
            // Runs for both replaceExisting modes, before the name is built and before the
            // request's destination is set.
            FileUtils2.ensureDirectory(downloadInfo.directory);
            // The name returned here is later joined with fileSuffix again in toContentValues, so
            // the stored title is this result plus the suffix.
            String fileName = FileUtils2.buildFileName(downloadInfo.directory, downloadInfo.fileName, downloadInfo.fileSuffix);

            // In replace mode a completed row is kept only while its file still exists; a row
            // whose path cannot be rebuilt (null) or whose file is gone is deleted, so lookups by
            // URL stop returning it.
            if(downloadInfo.replaceExisting){
                // 已下载记录对应的文件不存在时删除该记录
                long fileId = checkInDownloadedByUrl(downloadInfo.url);
                if (fileId > 0){
                    String downloadedPath = getFilePathByUrl(downloadInfo.url);
                    if (downloadedPath == null || !new File(downloadedPath).exists()){
                        removeDownloadById(fileId);
                    }
                }
            }

            /* 下载 配置 */
            final Uri downloadUri = Uri.parse(downloadInfo.url);
            // The constructor throws for a null URI or a scheme other than http or https; the
            // outer catch turns that into the -1 return.
            DownloadRequest request = new DownloadRequest(downloadUri);
            // Passes the download directory as the type argument of getExternalFilesDir with "/"
            // as the sub-path. If that fails the request keeps a null destination, and
            // toContentValues then writes destination 0 instead of 4.
            request.setDestinationInExternalFilesDir(context, downloadInfo.directory, "/");
            request.setMimeType(downloadInfo.mimeType);
            // The title becomes fileName plus suffix and the hint becomes directory plus that
            // title; CursorTranslator later reports the hint as local_uri for destination-4 rows.
            ContentValues values = request.toContentValues(context.getPackageName(), downloadInfo.directory, fileName + downloadInfo.fileSuffix);
            if (downloadInfo.autoOpen) {
                values.put("is_auto_open", 1);
            }
            // is_show_in_list is always written, 1 or 0, because the list queries keep only rows
            // whose value is 1; the other flags are written only when set.
            if (downloadInfo.showInList) {
                /* 显示在 下载列表 中 */
                values.put("is_show_in_list", 1);
            } else {
                /* 不显示在 下载列表 中 */
                values.put("is_show_in_list", 0);
            }
            if (downloadInfo.showNotification) {
                values.put("is_show_notification", 1);
            }
            if (downloadInfo.sendBroadcast) {
                values.put("is_send_broadcast",1);
            }
            values.put("tasktype", downloadInfo.taskType);
            /* 向DownloadProvider 插入 下载字段 */
            Uri downloadingUri = resolver.insert(Downloads.CONTENT_URI, values);
            // The id comes from the inserted row's URI; see parseIdFromUri for the expected
            // segment layout.
            id = parseIdFromUri(downloadingUri);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        // Stays -1 if anything before the insert threw, because id is assigned only after a
        // successful insert.
        return id;
    }

    /**
     * 查询下载完成的图片
     */
    public synchronized Cursor queryDownloadedPics() {
        // Returns the raw, untranslated provider cursor, so callers read rawColumns names such as
        // mimetype and total_bytes. The caller must close it. Any query exception yields null.
        // Neither visibility nor deleted rows are filtered here.
        Cursor rawResults = null;
        try {
            rawResults = resolver.query(baseUri
                , rawColumns, String.format("%s='%s' AND %s IN(%s)",
                        "status", String.valueOf(200),
                        "mimetype", "'image/bmp', 'image/jpg', 'image/jpeg', 'image/png', 'image/gif'"),
                null, null);
        } catch (Exception e) {
        }
        return rawResults;
    }

    /**
     * 对查询结果中下载完成的文件存在个数
     * param：缓存记录结果
     * return 实际存在的文件个数
     */
    public synchronized int countExistingFiles(Cursor cursor) {
        // Counts rows whose rebuilt file path exists on disk. The wrapper is never closed here, so
        // the caller still owns and closes the cursor it passed in. An exception stops the loop
        // and returns the count reached so far, and reading starts from the cursor's current
        // position.
        int count = 0;
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor = new CursorTranslator(cursor, baseUri);
                int indexFileUrl = cursor.getColumnIndexOrThrow("local_uri");
                int indexFileName = cursor.getColumnIndexOrThrow("title");
                while (cursor.moveToNext()) {
                    String tempTitle = cursor.getString(indexFileName);
                    final String tempPath = cursor.getString(indexFileUrl).trim().replace("file://", "");
                    String localFilePath = tempPath.substring(0, tempPath.lastIndexOf("/") + 1) + tempTitle;
                    File localFile = new File(localFilePath);
                    if (localFile.exists()) {
                        //本地存在文件
                        count++;
                    }
                }
            }
        } catch (Exception e) {}
        return count;
    }

    /**
     * Lists completed, visible image downloads shown in the list whose file exists, newest lastmod
     * first, since queryCompleted orders by lastmod DESC. An exception ends the scan and returns
     * the items collected so far.
     */
    public synchronized List<DownloadItem> getAllDownloadedPicData() {
        Logger.logDebug("DownloadManager -> getAllDownloadedPicData.");
        Cursor cursor = null;
        List<DownloadItem> result = new ArrayList<DownloadItem>();
        try {
            // Uses the shared visible-only builder, which adds status == '200', so only completed
            // rows arrive here.
            cursor = queryBuilder.queryCompleted(resolver, rawColumns, baseUri);
            if (cursor != null) {
                cursor = new CursorTranslator(cursor, baseUri);
                int indexID = cursor.getColumnIndexOrThrow("_id");
                int indexFileName = cursor.getColumnIndexOrThrow("title");
                int indexFileSize = cursor.getColumnIndexOrThrow("total_size");
                int indexMIMEType = cursor.getColumnIndexOrThrow("media_type");
                int indexTime = cursor.getColumnIndexOrThrow("last_modified_timestamp");
                int indexFileUrl = cursor.getColumnIndexOrThrow("local_uri");
                int indexShowInList = cursor.getColumnIndexOrThrow("is_show_in_list");
                while (cursor.moveToNext()) {
                    //赛选出真正的图片
                    String mimeType = cursor.getString(indexMIMEType);
                    String title = cursor.getString(indexFileName);
                    // MimeUtils.isImage decides using both the stored MIME type and the title, so
                    // image rows are picked out by that helper rather than in the SQL.
                    if (!MimeUtils.isImage(mimeType, title) ) {
                        continue;
                    }
                    //过滤出在列表显示处的下载管理
                    int flag = cursor.getInt(indexShowInList);
                    if(flag == 0) {
                        continue;
                    }

                    DownloadItem item = new DownloadItem();
                    item.setFileType(mimeType);
                    item.setId(cursor.getLong(indexID));
                    item.setFileName(title);
                    item.setDownloadTime(cursor.getLong(indexTime));
                    item.setTotalByteSize(cursor.getLong(indexFileSize));
                    // Rows with a total size of zero or less are skipped before any path is built,
                    // as are rows whose rebuilt path does not exist on disk.
                    if (item.getTotalByteSize() > 0) {
                        String tempPath = cursor.getString(indexFileUrl);
                        item.setFileExtension(tempPath);
                        final String localfilePath = tempPath.trim().replace("file://", "");
                        String localFilePath = localfilePath.substring(0, localfilePath.lastIndexOf("/") + 1) + title;
                        item.setFilePath(localFilePath);
                        item.logDetails();
                        File localFile = new File(localFilePath);
                        if (localFile.exists()) {
                            //本地存在文件
                            result.add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // Closing the translator closes the provider cursor it wraps, so this finally block
            // releases the query even after an early exception.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    /**
     * 查询 缓存  数据库 中所有显示在下载列表中的资源文件
     */
    public synchronized List<DownloadItem> getAllDownloadedPics(boolean isIncludeAll) {
        // Unlike getAllDownloadedPicData, this applies no status or visibility filter and does not
        // check that files exist. It returns every row shown in the list, in any state, newest
        // lastmod first. With isIncludeAll false the image MIME types are excluded in SQL.
        Logger.logDebug("DownloadManager -> getAllDownloadedPicData.");
        Cursor cursor = null;
        List<DownloadItem> result = new ArrayList<DownloadItem>();
        try {
            // A fresh builder is used here so that rows hidden from the downloads UI are included
            // too.
            cursor = new QueryBuilder().queryAll(resolver, rawColumns, baseUri, isIncludeAll);
            if (cursor != null) {
                Logger.logDebug("DownloadManager -> getAllDownloadedPicData cursor is not null.");
                cursor = new CursorTranslator(cursor, baseUri);
                int indexID = cursor.getColumnIndexOrThrow("_id");
                int indexFileName = cursor.getColumnIndexOrThrow("title");
                int indexFileSize = cursor.getColumnIndexOrThrow("total_size");
                int indexMIMEType = cursor.getColumnIndexOrThrow("media_type");
                int indexTime = cursor.getColumnIndexOrThrow("last_modified_timestamp");
                int indexFileUrl = cursor.getColumnIndexOrThrow("local_uri");
                int indexShowInList = cursor.getColumnIndexOrThrow("is_show_in_list");
                Logger.logDebug("DownloadManager -> queryAllDownloaded mIsShowInList1 : " + indexShowInList);
                while (cursor.moveToNext()) {
                    //赛选出缓存状态
                    int flag = cursor.getInt(indexShowInList);
                    if (flag == 0) {
                        continue;
                    }

                    DownloadItem item = new DownloadItem();
                    item.setId(cursor.getLong(indexID));
                    String title = cursor.getString(indexFileName);
                    item.setFileName(title);
                    item.setDownloadTime(cursor.getLong(indexTime));
                    item.setFileType(cursor.getString(indexMIMEType));
                    item.setTotalByteSize(cursor.getLong(indexFileSize));
                    String tempPath = cursor.getString(indexFileUrl);
                    // Passes the whole local_uri string, not a bare extension; DownloadItem
                    // decides what to extract from it.
                    item.setFileExtension(tempPath);
                    final String localfilePath = tempPath.trim().replace("file://", "");
                    String localFilePath = localfilePath.substring(0, localfilePath.lastIndexOf("/") + 1) + title;
                    item.setFilePath(localFilePath);
                    item.logDetails();
                    result.add(item);
                }
            } else {
                Logger.logDebug("DownloadManager -> queryAllDownloaded cursor is null.");
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    /**
     * 查询所有下载中的资源文件
     */
    public synchronized Cursor queryAllDownloading() {
        // Returns visible, non-deleted rows shown in the list, excluding only completed images;
        // completed non-image rows are returned as well. The cursor is translated, ordered by _id
        // DESC, and must be closed by the caller.
        Logger.logDebug("DownloadManager -> queryAllDownloading.");
        // The text is appended directly to queryFiltered's selection after its deleted condition,
        // so it must start with AND and stay a valid SQL fragment.
        String orderByExtension = String.format("AND %s='1' AND NOT(%s IN(%s) AND %s='%s')",
                "is_show_in_list", "mimetype", "'image/bmp', 'image/jpg', 'image/jpeg', 'image/png', 'image/gif'",
                "status", 200);
        return queryTranslated(new QueryBuilder().withVisibleOnly(true), orderByExtension);
    }

    /**
     * 检查 缓存  数据库 是否包含正在下载的资源文件
     *
     * @return>0 包含下载中的documents ; =-1不包含 下载中的documents
     */
    public synchronized long checkInDownloadingByUrl(String url) {
        // Scans every visible, non-deleted row whose raw status is not 200, failed ones included,
        // and returns the _id of the first exact URL match. Because rows come ordered by _id DESC,
        // that is the newest one; the result is -1 when nothing matches or the query throws.
        long flag = -1;
        Logger.logDebug("DownloadManager -> checkInDownloadingByUrl url : " + url);
        try {
            String strNotUse = " AND status !='200'";
            // The cursor is not translated, so "uri" and "_id" resolve to the raw provider
            // columns.
            Cursor cursor = queryBuilder.queryFiltered(resolver, rawColumns, baseUri, strNotUse);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    int indexId = cursor.getColumnIndexOrThrow("_id");
                    int indexUrl = cursor.getColumnIndexOrThrow("uri");
                    while (cursor.moveToNext()) {
                        String mUrl = cursor.getString(indexUrl);
                        String mId = cursor.getString(indexId);
                        if (mUrl.equals(url)) {
                            flag = Long.valueOf(mId);
                            break;
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        Logger.logDebug("DownloadManager -> checkInDownloading flag : " + flag);
        return flag;
    }

    /**
     * 检查 缓存  数据库 是否包含已经下载完成的资源文件
     *
     * @return>0 下载完成
     */
    public synchronized long checkInDownloadedByUrl(String url) {
        // Returns the _id of the most recently modified completed visible row with exactly this
        // URL, or -1. queryCompleted has no deleted condition, so rows marked deleted can also
        // match here.
        long flag = -1;
        Logger.logDebug("DownloadManager -> checkInDownloadedByUrl url : " + url);
        try {
            Cursor cursor = queryBuilder.queryCompleted(resolver, rawColumns, baseUri);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    int indexId = cursor.getColumnIndexOrThrow("_id");
                    int indexUrl = cursor.getColumnIndexOrThrow("uri");
                    while (cursor.moveToNext()) {
                        String mUrl = cursor.getString(indexUrl);
                        String mId = cursor.getString(indexId);
                        if (mUrl.equals(url)) {
                            flag = Long.valueOf(mId);
                            break;
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        Logger.logDebug("DownloadManager -> checkInDownloaded flag : " + flag);
        return flag;
    }

    /**
     * Looks up one row by id among non-deleted rows shown in the list, hidden ones included, and
     * returns the first matching item or null. The status set on the item is the translated flag
     * (1, 2, 4, 8 or 16), not the raw provider code.
     */
    public synchronized DownloadItem getDownloadById(long id) {
        Cursor cursor = null;
        try {
            String orderByExtension = String.format("AND %s='1'",
                    "is_show_in_list");
            // withIds supplies "(_id = ? )" with the id bound as an argument, and the
            // is_show_in_list condition is appended after the deleted check.
            cursor = queryTranslated(new QueryBuilder().withIds(id), orderByExtension);
            if (cursor != null && cursor.getCount() > 0) {
                DownloadItem item = null;
                int idIndex = cursor.getColumnIndexOrThrow("_id");
                int fileNameIndex = cursor.getColumnIndexOrThrow("title");
                int totalSizeIndex = cursor.getColumnIndexOrThrow("total_size");
                int mediaTypeIndex = cursor.getColumnIndexOrThrow("media_type");
                int downloadTimeIndex = cursor.getColumnIndexOrThrow("last_modified_timestamp");
                int fileUrlIndex = cursor.getColumnIndexOrThrow("local_uri");
                int showInListIndex = cursor.getColumnIndexOrThrow("is_show_in_list");
                int statusIndex = cursor.getColumnIndexOrThrow("status");
                while (cursor.moveToNext()) {
                    int temp = cursor.getInt(showInListIndex);
                    if (temp == 0) {
                        continue;
                    }

                    item = new DownloadItem();
                    item.setId(cursor.getLong(idIndex));

                    String tempTitle = cursor.getString(fileNameIndex);
                    item.setFileName(tempTitle);
                    item.setDownloadTime(cursor.getLong(downloadTimeIndex));
                    item.setFileType(cursor.getString(mediaTypeIndex));
                    item.setTotalByteSize(cursor.getLong(totalSizeIndex));
                    String tempPath = cursor.getString(fileUrlIndex);
                    // An empty local_uri leaves the file extension and path unset, while the rest
                    // of the item is still filled.
                    if(!TextUtils.isEmpty(tempPath)){
                        item.setFileExtension(tempPath);
                        final String localfilePath = tempPath.trim().replace("file://", "");
                        String localFilePath = localfilePath.substring(0, localfilePath.lastIndexOf("/") + 1) + tempTitle;
                        item.setFilePath(localFilePath);
                    }
                    int status = cursor.getInt(statusIndex);
                    item.setStatus(status);
                    break;
                }
                // Stays null if every returned row was skipped by the is_show_in_list check.
                return item;
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
                cursor = null;
            }
        }

        return null;
    }


    /**
     * 在数据库中查找是否已经存在此url的记录
     * 返回相应的数据，没有则为null
     */
    public synchronized DownloadItem getDownloadByUrl(String url) {
        // Finds the newest non-deleted row, by _id DESC, that is shown in the list and whose uri
        // equals the URL, across hidden and visible rows, or returns null. A null url is formatted
        // as the text null, so it matches only a uri stored as that literal text.
        Cursor cursor = null;
        try {
            // 单引号加倍，使url始终位于SQL字符串字面量内
            String escapedUrl = url == null ? null : url.replace("'", "''");
            // The URL is placed inside quotes in the selection text itself, not passed as a
            // selection argument, which is why the quotes are doubled above; for example it'd
            // becomes it''d.
            String orderByExtension = String.format("AND %s='1' AND %s='%s'",
                    "is_show_in_list", "uri", escapedUrl);
            cursor = queryTranslated(new QueryBuilder(), orderByExtension);
            if (cursor != null && cursor.getCount() > 0) {
                DownloadItem item = null;
                int idIndex = cursor.getColumnIndexOrThrow("_id");
                int fileNameIndex = cursor.getColumnIndexOrThrow("title");
                int totalSizeIndex = cursor.getColumnIndexOrThrow("total_size");
                cursor.getColumnIndexOrThrow("bytes_so_far");
                int mediaTypeIndex = cursor.getColumnIndexOrThrow("media_type");
                int downloadTimeIndex = cursor.getColumnIndexOrThrow("last_modified_timestamp");
                int fileUrlIndex = cursor.getColumnIndexOrThrow("local_uri");
                int showInListIndex = cursor.getColumnIndexOrThrow("is_show_in_list");
                int statusIndex = cursor.getColumnIndexOrThrow("status");
                while (cursor.moveToNext()) {
                    int temp = cursor.getInt(showInListIndex);
                    if (temp == 0) {
                        continue;
                    }

                    item = new DownloadItem();
                    item.setId(cursor.getLong(idIndex));

                    String tempTitle = cursor.getString(fileNameIndex);
                    item.setFileName(tempTitle);
                    item.setDownloadTime(cursor.getLong(downloadTimeIndex));
                    item.setFileType(cursor.getString(mediaTypeIndex));
                    item.setTotalByteSize(cursor.getLong(totalSizeIndex));
                    String tempPath = cursor.getString(fileUrlIndex);
                    if(!TextUtils.isEmpty(tempPath)){
                        item.setFileExtension(tempPath);
                        final String localfilePath = tempPath.trim().replace("file://", "");
                        String localFilePath = localfilePath.substring(0, localfilePath.lastIndexOf("/") + 1) + tempTitle;
                        item.setFilePath(localFilePath);
                    }
                    int status = cursor.getInt(statusIndex);
                    item.setStatus(status);
                    break;
                }
                return item;
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
                cursor = null;
            }
        }

        return null;
    }

    /**
     * Returns the title of the most recently modified completed visible row whose uri equals the
     * URL, or null. It reads the raw cursor, so title is the stored name, which addDownload set to
     * fileName plus suffix.
     */
    public synchronized  String getFileNameByUrl(String url){
        String tempFileName = null;
        Logger.logDebug("DownloadManager -> getDownloadedFileNameByUrl url : " + url);
        try {
            Cursor cursor = queryBuilder.queryCompleted(resolver, rawColumns, baseUri);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    int indexUri = cursor.getColumnIndexOrThrow("uri");
                    int indexTitle = cursor.getColumnIndexOrThrow("title");
                    while (cursor.moveToNext()) {
                        String mUrl = cursor.getString(indexUri);
                        String title = cursor.getString(indexTitle);
                        if (mUrl.equals(url)) {
                            tempFileName = title;
                            break;
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        Logger.logDebug("DownloadManager -> getDownloadedFileNameByUrl tempFileName : " + tempFileName);
        return tempFileName;
    }

    /**
     * Rebuilds the local file path of the most recently modified completed visible row with this
     * URL by joining the directory part of local_uri with the title. It returns null when no row
     * matches, local_uri is empty, or any step throws. addDownload relies on this to decide
     * whether a completed record's file is gone.
     */
    public synchronized  String getFilePathByUrl(String url){
        String tempFilePath = null;
        String tempFileName = null;
        Logger.logDebug("DownloadManager -> getDownloadedFileNameByUrl url : " + url);
        try {
            Cursor cursor = queryBuilder.queryCompleted(resolver, rawColumns, baseUri);
            if (cursor != null) {
                cursor = new CursorTranslator(cursor, baseUri);
            }
            String localUri = null;
            if (cursor != null && cursor.getCount() > 0) {
                int indexUri = cursor.getColumnIndexOrThrow("uri");
                int indexLocal = cursor.getColumnIndexOrThrow("local_uri");
                int indexTitle = cursor.getColumnIndexOrThrow("title");
                while (cursor.moveToNext()) {
                    String mUrl = cursor.getString(indexUri);
                    String tempPath = cursor.getString(indexLocal);
                    String title = cursor.getString(indexTitle);
                    if (mUrl.equals(url)) {
                        tempFileName = title;
                        localUri = tempPath;
                        break;
                    }
                }
            }
            // 关闭游标或拼接路径失败时不返回路径
            try {
                if (cursor != null) {
                    cursor.close();
                }
                if(!TextUtils.isEmpty(localUri)){
                    final String localfilePath = localUri.trim().replace("file://", "");
                    tempFilePath = localfilePath.substring(0, localfilePath.lastIndexOf("/") + 1) + tempFileName;
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
        Logger.logDebug("DownloadManager -> getDownloadedFileNameByUrl tempFileName : " + tempFileName);
        return tempFilePath;
    }


    /**
     * The orderBy text is handed to queryFiltered as the extra selection fragment, not as a sort
     * order; results are always ordered by _id DESC. A null provider cursor gives null instead of
     * an empty wrapper.
     */
    private Cursor queryTranslated(QueryBuilder baseQuery, String orderBy) {
        Cursor rawResults = baseQuery.queryFiltered(resolver, rawColumns, baseUri, orderBy);
        if (rawResults == null) {
            return null;
        }
        return new CursorTranslator(rawResults, baseUri);
    }


    /**
     * 清除指定条目 的发送广播标志
     */
    public synchronized void clearSendBroadcastFlag(long... ids) {
        // Sets is_send_broadcast to false on every row whose _id is in ids. Exceptions from the
        // update are not caught here and reach the caller.
        Logger.logDebug("DownloadManager -> clearSendBroadcastFlag.");
        ContentValues sendBroadcastUpdate = new ContentValues();
        sendBroadcastUpdate.put("is_send_broadcast", false);
        resolver.update(baseUri, sendBroadcastUpdate, getWhereClauseForIds(ids), getWhereArgsForIds(ids));
    }

    /**
     * 从  下载列表 和数据库中 移除某个资源文件
     *
     * @return 删除的行数，出错时为-1
     */
    public synchronized int removeDownloadById(long id) {
        // The notification for this id is cancelled before the row is deleted, even if the delete
        // then fails. The result is the provider's deleted-row count, 0 when no row had this id,
        // or -1 after an Exception or Error.
        Logger.logDebug("DownloadManager -> removeDownloadById.");
        DownloadNotificationManager.getInstance(context).cancelNotification(id);
        int rows = -1;
        try {
            rows = resolver.delete(baseUri, getWhereClauseForId(id), getWhereArgsForId(id));
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return rows;
    }

    /**
     * 暂停所有下载中的资源文件
     */
    public synchronized void pauseAllDownloading() {
        // Pauses each visible, non-deleted row whose raw status is not 200, which includes failed
        // rows. Each pause is a separate update through pauseDownloadById, re-entering this
        // instance's lock. Exceptions stop the loop silently.
        Logger.logDebug("DownloadManager -> pauseAllDownloading.");
        try {
            String strNotSuccess = " AND status !='200'";
            Cursor cursor = queryTranslated(queryBuilder, strNotSuccess);
            if (cursor != null) {
                long id = 0;
                while (cursor.moveToNext()) {
                    // On the translated cursor getColumnIndex reads translatedColumns, so "_id"
                    // resolves to index 0 and getLong returns the raw _id.
                    id = cursor.getLong(cursor.getColumnIndex("_id"));
                    pauseDownloadById(id);
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 暂停某个下载中的资源文件
     */
    public synchronized void pauseDownloadById(long id) {
        // Writes raw status 193 with control 1. The translator reports 193 as paused flag 4, and
        // getPausedReason(193) falls to its default, so reason reads 4. no_integrity is also set
        // to 1. Failures are only printed.
        Logger.logDebug("DownloadManager -> pauseDownloadById ids : " + id);
        try {
            ContentValues values = new ContentValues();
            values.put("status", 193);
            values.put("control", 1);
            values.put("no_integrity", 1);
            Logger.logDebug("DownloadManager -> pauseDownloadByOne sql : " + getWhereClauseForId(id) + getWhereArgsForId(id));
            resolver.update(baseUri, values, getWhereClauseForId(id), getWhereArgsForId(id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 恢复 某个 下载暂停的 资源文件
     */
    public synchronized void resumeDownloadById(long id) {
        // Writes raw status 190 with control 0, which the translator reports as flag 1.
        // no_integrity and the downloaded bytes are left as they are, so the provider can continue
        // from current_bytes.
        Logger.logDebug("DownloadManager -> resumeDownloadById ids : " + id);
        try {
            ContentValues values = new ContentValues();
            values.put("status", 190);
            values.put("control", 0);
            Logger.logDebug("DownloadManager -> resumeDownloadOne sql : " + getWhereClauseForId(id) + getWhereArgsForId(id));
            Logger.logDebug("DownloadManager -> resumeDownloadOne getWhereClasueForId : " + getWhereClauseForId(id));
            Logger.logDebug("DownloadManager -> resumeDownloadOne getWhereArgsForId : " + getWhereArgsForId(id));
            resolver.update(baseUri, values, getWhereClauseForId(id), getWhereArgsForId(id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新下载
     */
    public synchronized void restartDownload(long... ids) {
        // Resets progress for the given ids: current_bytes 0, total_bytes -1, _data null and raw
        // status 190. control is not changed. Exceptions from the update propagate to the caller.
        Logger.logDebug("DownloadManager -> restartDownload.");
        ContentValues values = new ContentValues();
        values.put("current_bytes", 0);
        values.put("total_bytes", -1);
        values.putNull("_data");
        values.put("status", 190);
        resolver.update(baseUri, values, getWhereClauseForIds(ids), getWhereArgsForIds(ids));
    }

    /**
     * Not synchronized, unlike the other instance methods. It returns the translated status flag,
     * 1, 2, 4, 8 or 16, rather than the raw code the pause and resume methods write, or -1 when
     * the row is missing, deleted or the query throws.
     */
    public int getStatusById(long id) {
        Logger.logDebug("DownloadManager -> getStatusById.");
        int status = -1;
        Cursor cursor = null;
        try {
            cursor = queryTranslated(new QueryBuilder().withIds(id), null);
            if (cursor != null) {
                // The id filter matches at most one row, so the loop leaves status set to that
                // row's value.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    status = cursor.getInt(cursor.getColumnIndex("status"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * Extracts the download Id from the download URI.
     */
    private long parseIdFromUri(Uri uri) {
        // Takes the second path segment as the id; for a URI whose path is /my_downloads/42 the
        // segments are my_downloads and 42, giving 42. A URI with fewer segments throws, and the
        // caller's catch handles that.
        List<String> pathSegments = uri.getPathSegments();
        String idString = pathSegments.get(1);
        return !TextUtils.isEmpty(idString) ? Long.valueOf(idString) : -1;
    }

    /**
     * The id itself is never placed in the text; it is bound through getWhereArgsForId.
     */
    private static String getWhereClauseForId(long id) {
        return new StringBuilder().append("(").append("_id").append(" = ? ").append(")").toString();
    }

    /**
     * Builds one placeholder per id joined by OR; for ids {3, 7} it produces "(_id = ? OR _id = ?
     * )", paired with args {"3", "7"} from getWhereArgsForIds.
     */
    private static String getWhereClauseForIds(long[] ids) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("(");
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                whereClause.append("OR ");
            }
            whereClause.append("_id");
            whereClause.append(" = ? ");
        }
        whereClause.append(")");
        Logger.logDebug(whereClause.toString());
        return whereClause.toString();
    }

    private static String[] getWhereArgsForId(long id) {
        return new String[] { Long.toString(id) };
    }

    /**
     * Argument order matches the placeholder order produced by getWhereClauseForIds for the same
     * array.
     */
    private static String[] getWhereArgsForIds(long[] ids) {
        String[] whereArgs = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            whereArgs[i] = Long.toString(ids[i]);
        }
        return whereArgs;
    }

    /**
     * Option holder read once by addDownload. directory is taken from StorageDirs when the object
     * is constructed, and because replaceExisting defaults to true, the lookups for unfinished and
     * completed rows with the same URL are skipped unless a caller turns it off.
     */
    public static class DownloadInfo {
        /* 下载链接 */
        public String url = "";
        /* 下载文件的存放目录 */
        public String directory = StorageDirs.getDownloadDir();
        /*文件的类型*/
        public String mimeType = "";
        /* 下载后文件的存放的名字 */
        public String fileName = "";
        /* 下载文件的后缀名 */
        public String fileSuffix = "";
        /* 是否下载后自动打开 */
        public boolean autoOpen = false;
        /*  是否在系统 栏显示下载 */
        public boolean showNotification = false;
        /* 是否 添加广播 */
        public boolean sendBroadcast = false;
        /* 是否替换文件 */
        public boolean replaceExisting = true;
        /* app内下载管理 */
        public int taskType;
        /**
         * 是否显示在下载列表中
         */
        public boolean showInList = true;
    }

    /**
     * 对下载缓存 数据库 中的字段 进行过滤
     */
    private static final String[] translatedColumns =
        new String[] { "_id", "title", "description", "uri", "media_type", "total_size", "local_uri", "status",
            "reason", "bytes_so_far", "last_modified_timestamp", "is_show_in_list" };

    /**
     * The columns we need to fetch
     */
    public static final String[] rawColumns =
        new String[] { "_id", "title", "description", "uri", "mimetype", "total_bytes", "status", "current_bytes",
            "lastmod", "destination", "hint", "is_show_in_list", "_data" };

    /**
     * Names from translatedColumns that the translator serves as numbers; getString on them
     * returns the number's decimal text. The order of translatedColumns defines the translated
     * column indices, so reordering it changes every index callers get.
     */
    private static final Set<String> longColumns = new HashSet<String>();

    static {
        // title, description, uri, media_type and local_uri are left out, so they are read as
        // strings, and local_uri is computed.
        longColumns
            .addAll(Arrays.asList("_id", "total_size", "status", "reason", "bytes_so_far", "last_modified_timestamp",
                "is_show_in_list"));
    }

    /**
     * Wraps a raw download cursor and presents the translated column set. Some columns map directly
     * to raw columns; others, such as local_uri, status and reason, are derived from raw values.
     */
    private static class CursorTranslator extends CursorWrapper {
        private Uri baseUri;

        public CursorTranslator(Cursor cursor, Uri baseUri) {
            super(cursor);
            this.baseUri = baseUri;
        }

        /**
         * Index lookups use translatedColumns only, so raw names such as mimetype or total_bytes
         * return -1 here even though the wrapped cursor has them.
         */
        @Override
        public int getColumnIndex(String columnName) {
            return Arrays.asList(translatedColumns).indexOf(columnName);
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
            final int index = getColumnIndex(columnName);
            Logger.logDebug("DownloadManager -> CursorTranslator -> getColumnIndexOrThrow columnName ： " + columnName
                + " ,index : " + index);
            if (index == -1) {
                throw new IllegalArgumentException("No such column: " + columnName);
            }
            return index;
        }

        /**
         * Every typed getter goes through this check, so only indices 0 to 11 of translatedColumns
         * can be read.
         */
        @Override
        public String getColumnName(int columnIndex) {
            int numColumns = translatedColumns.length;
            if (columnIndex < 0 || columnIndex >= numColumns) {
                throw new IllegalArgumentException("Invalid column index " + columnIndex + ", " + numColumns
                    + " columns exist");
            }
            return translatedColumns[columnIndex];
        }

        /**
         * Returns a copy, so callers cannot modify the shared static array.
         */
        @Override
        public String[] getColumnNames() {
            String[] returnColumns = new String[translatedColumns.length];
            System.arraycopy(translatedColumns, 0, returnColumns, 0, translatedColumns.length);
            return returnColumns;
        }

        @Override
        public int getColumnCount() {
            return translatedColumns.length;
        }

        /**
         * No translated column holds binary data, so blob reads are refused outright.
         */
        @Override
        public byte[] getBlob(int columnIndex) {
            throw new UnsupportedOperationException();
        }

        /**
         * Floating-point reads go through getLong, so they fail for text columns that do not parse
         * as numbers.
         */
        @Override
        public double getDouble(int columnIndex) {
            return getLong(columnIndex);
        }

        private boolean isLongColumn(String column) {
            return longColumns.contains(column);
        }

        @Override
        public float getFloat(int columnIndex) {
            return (float) getDouble(columnIndex);
        }

        /**
         * Casts from the long value, so values beyond int range are truncated; status, reason and
         * the 0 or 1 flags stay small.
         */
        @Override
        public int getInt(int columnIndex) {
            return (int) getLong(columnIndex);
        }

        /**
         * Values are resolved by column name, not by the wrapped cursor's positions, because
         * translated and raw columns are in different orders.
         */
        @Override
        public long getLong(int i) {
            final String column = getColumnName(i);
            return getLongValue(column);
        }

        @Override
        public short getShort(int columnIndex) {
            return (short) getLong(columnIndex);
        }

        @Override
        public String getString(int columnIndex) {
            final String column = getColumnName(columnIndex);
            return getStringValue(column);
        }

        /**
         * Numeric columns are formatted from their derived long value, so status reads as "8"
         * rather than "200". Any name not matched above reaches the local_uri branch.
         */
        private String getStringValue(String column) {
            if (isLongColumn(column)) {
                return Long.toString(getLongValue(column));
            }
            if (column.equals("title")) {
                return getRawString("title");
            }
            if (column.equals("description")) {
                return getRawString("description");
            }
            if (column.equals("uri")) {
                return getRawString("uri");
            }
            if (column.equals("media_type")) {
                return getRawString("mimetype");
            }
            assert column.equals("local_uri");
            return getLocalUri();
        }

        private String getLocalUri() {
            long destinationType = getRawLong("destination");
            if (destinationType == 4) {
                return getRawString("hint");
            }

            if (destinationType == 0) {
                String localPath = getRawString("_data");
                if (localPath == null) {
                    return null;
                }

                return Uri.fromFile(new File(localPath)).toString();
            }

            long id = getRawLong("_id");
            return ContentUris.withAppendedId(baseUri, id).toString();
        }

        /**
         * Text columns are parsed with Long.valueOf and throw NumberFormatException when the text
         * is not a number. Numeric columns map to their raw sources: total_size to total_bytes,
         * bytes_so_far to current_bytes and last_modified_timestamp to lastmod.
         */
        private long getLongValue(String column) {
            Logger.logDebug("translateLong column : " + column);
            if (!isLongColumn(column)) {
                Logger.logDebug("translateLong column1 : " + column);
                return Long.valueOf(getStringValue(column));
            }
            Logger.logDebug("translateLong column3 : " + column);
            if (column.equals("_id")) {
                return getRawLong("_id");
            }
            if (column.equals("total_size")) {
                return getRawLong("total_bytes");
            }
            if (column.equals("status")) {
                return toPublicStatus((int) getRawLong("status"));
            }
            if (column.equals("reason")) {
                return getReason((int) getRawLong("status"));
            }
            if (column.equals("bytes_so_far")) {
                return getRawLong("current_bytes");
            }
            if (column.equals("is_show_in_list")) {
                return getRawLong("is_show_in_list");
            }
            assert column.equals("last_modified_timestamp");
            return getRawLong("lastmod");
        }

        /**
         * Reason comes from the same raw status as the status column. Raw 195 gives paused flag 4
         * and reason 2, raw 404 gives failed flag 16 and reason 404, and raw 200 gives 0.
         */
        private long getReason(int status) {
            switch (toPublicStatus(status)) {
                case 4:
                    return getPausedReason(status);

                case 16:
                    return getErrorCode(status);

                default:
                    return 0; // value when status is neither paused nor failed
            }
        }

        /**
         * Raw 194, 195 and 196 map to 1, 2 and 3; every other paused status, including the 193
         * written by pauseDownloadById, maps to 4.
         */
        private long getPausedReason(int status) {
            switch (status) {
                case 194:
                    return 1;

                case 195:
                    return 2;

                case 196:
                    return 3;

                default:
                    return 4;
            }
        }

        /**
         * Raw codes from 400 to 487 and from 500 to 599 pass through unchanged. The listed codes
         * from 488 to 499 map to 1001 through 1009, and anything else, such as 496 or 600, becomes
         * 1000.
         */
        private long getErrorCode(int status) {
            if ((400 <= status && status < 488) || (500 <= status && status < 600)) {
                // HTTP status code
                return status;
            }

            switch (status) {
                case 488:
                    return 1009;

                case 489:
                    return 1008;

                case 492:
                    return 1001;

                case 493:
                case 494:
                    return 1002;

                case 495:
                    return 1004;

                case 497:
                    return 1005;

                case 498:
                    return 1006;

                case 499:
                    return 1007;

                default:
                    return 1000;
            }
        }

        /**
         * Resolves the name with the wrapped cursor's own getColumnIndex, bypassing the translated
         * indices, so every raw column read here must be in the rawColumns projection.
         */
        private long getRawLong(String column) {
            return super.getLong(super.getColumnIndex(column));
        }

        private String getRawString(String column) {
            return super.getString(super.getColumnIndex(column));
        }

        // maps a raw provider status to the bit flag used by status queries
        private int toPublicStatus(int status) {
            // Raw 190 gives 1, 192 gives 2, 193 to 196 give 4 and 200 gives 8; every other value,
            // including 191, gives 16. These flags equal the bits queryFiltered tests in
            // statusFlags.
            switch (status) {
                case 190:
                    return 1;

                case 192:
                    return 2;

                case 193:
                case 194:
                case 195:
                case 196:
                    return 4;

                case 200:
                    return 8;

                default:
                    assert Downloads.isStatusError(status);
                    return 16;
            }
        }
    }

    /**
     * This class may be used to filter download manager queries.
     */
    public static class QueryBuilder {
        /**
         * Holds optional filters; only withIds and withVisibleOnly change state, and each query
         * method reads the current values when called.
         */
        private long[] ids = null;
        /**
         * When non-null, queryCompleted adds only a status='200' condition, while queryFiltered
         * expands each set bit into raw status conditions.
         */
        private Integer statusFlags = null;
        private String selectionOverride = null;
        /**
         * Sort column for queryCompleted and queryAll; queryFiltered always sorts by _id DESC
         * instead.
         */
        private String orderByColumn = "lastmod";
        // 1 = ascending, otherwise descending
        private int orderDirection = 2;
        /**
         * Adds an is_visible_in_downloads_ui != '0' condition in all three query methods.
         */
        private boolean onlyIncludeVisibleInDownloadsUi = false;

        /**
         * Include only the downloads with the given IDs.
         *
         * @return this object
         */
        public QueryBuilder withIds(long... ids) {
            // Stores the caller's array itself, and the ids are bound as selection arguments when
            // a query runs.
            this.ids = ids;
            return this;
        }

        public QueryBuilder withVisibleOnly(boolean isVisibleOnly) {
            this.onlyIncludeVisibleInDownloadsUi = isVisibleOnly;
            return this;
        }

        /**
         * @return a SQL {@link Cursor} representing the current query
         */
        Cursor queryCompleted(ContentResolver resolver, String[] projection, Uri res) {
            // With the shared builder the selection is "is_visible_in_downloads_ui != '0' AND
            // status == '200'", ordered "lastmod DESC". There is no deleted condition, unlike
            // queryFiltered.
            List<String> selectionParts = new ArrayList<String>();
            String[] selectionArgs = null;

            if (ids != null) {
                selectionParts.add(getWhereClauseForIds(ids));
                selectionArgs = getWhereArgsForIds(ids);
            }

            if (statusFlags != null) {
                List<String> parts = new ArrayList<String>();
                parts.add(statusCondition("=", 200));
                selectionParts.add(joinStrings(" AND ", parts));
            }

            if (onlyIncludeVisibleInDownloadsUi) {
                selectionParts.add("is_visible_in_downloads_ui != '0'");
            }

            // Added on every call, so completed rows are required even when statusFlags is null.
            selectionParts.add("status == '200'");

            String selection = joinStrings(" AND ", selectionParts);
            // Any direction value other than 1 sorts descending; the default 2 sorts by newest
            // lastmod first.
            String orderDirection = (this.orderDirection == 1 ? "ASC" : "DESC");
            String orderBy = orderByColumn + " " + orderDirection;

            return resolver.query(res, projection, selection, selectionArgs, orderBy);
        }

        /**
         * Ids and visibility are optional; isIncludeAll false adds the image MIME exclusion. With
         * none of these the selection is an empty string and the provider decides how to treat it.
         */
        Cursor queryAll(ContentResolver resolver, String[] projection, Uri res, boolean isIncludeAll) {
            List<String> selectionParts = new ArrayList<String>();
            String[] selectionArgs = null;

            if (ids != null) {
                selectionParts.add(getWhereClauseForIds(ids));
                selectionArgs = getWhereArgsForIds(ids);
            }
            if (onlyIncludeVisibleInDownloadsUi) {
                selectionParts.add("is_visible_in_downloads_ui != '0'");
            }

            if (!isIncludeAll) {
                selectionParts.add("mimetype NOT IN('image/bmp', 'image/jpg', 'image/jpeg', 'image/png', 'image/gif')");
            }

            String selection = joinStrings(" AND ", selectionParts);
            String orderDirection = (this.orderDirection == 1 ? "ASC" : "DESC");
            String orderBy = orderByColumn + " " + orderDirection;
            return resolver.query(res, projection, selection, selectionArgs, orderBy);
        }

        /**
         * @return a SQL {@link Cursor} representing the current query
         */
        Cursor queryFiltered(ContentResolver resolver, String[] projection, Uri res, String strNotUse) {
            // The deleted condition is always added, then strNotUse is concatenated verbatim, so
            // it must begin with AND; for example the shared builder with " AND status !='200'"
            // gives "is_visible_in_downloads_ui != '0' AND deleted != '1' AND status !='200'".
            List<String> selectionParts = new ArrayList<String>();
            String[] selectionArgs = null;

            if (ids != null) {
                selectionParts.add(getWhereClauseForIds(ids));
                selectionArgs = getWhereArgsForIds(ids);
            }

            // Each set bit adds raw status tests matching toPublicStatus; for flags 4 | 8 the
            // parts are status='193' through status='196' plus status='200', joined with OR.
            if (statusFlags != null) {
                List<String> parts = new ArrayList<String>();
                if ((statusFlags & 1) != 0) {
                    parts.add(statusCondition("=", 190));
                }
                if ((statusFlags & 2) != 0) {
                    parts.add(statusCondition("=", 192));
                }
                if ((statusFlags & 4) != 0) {
                    parts.add(statusCondition("=", 193));
                    parts.add(statusCondition("=", 194));
                    parts.add(statusCondition("=", 195));
                    parts.add(statusCondition("=", 196));
                }
                if ((statusFlags & 8) != 0) {
                    parts.add(statusCondition("=", 200));
                }
                if ((statusFlags & 0x10) != 0) {
                    parts.add("(" + statusCondition(">=", 400) + " AND " + statusCondition("<", 600) + ")");
                }
                selectionParts.add(joinStrings(" OR ", parts));
            }

            if (onlyIncludeVisibleInDownloadsUi) {
                selectionParts.add("is_visible_in_downloads_ui != '0'");
            }

            // only return rows which are not marked 'deleted = 1'
            selectionParts.add("deleted != '1'");

            String selection = joinStrings(" AND ", selectionParts);
            if (!TextUtils.isEmpty(strNotUse)) {
                selection += strNotUse;
            }
            return resolver.query(res, projection, selection, selectionArgs, "_id DESC");
        }

        /**
         * An empty list gives an empty string, and the joiner goes only between parts.
         */
        private String joinStrings(String joiner, Iterable<String> parts) {
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            for (String part : parts) {
                if (!first) {
                    builder.append(joiner);
                }
                builder.append(part);
                first = false;
            }
            return builder.toString();
        }

        /**
         * Produces text such as status='200'; the value is quoted as text in the SQL.
         */
        private String statusCondition(String operator, int value) {
            return "status" + operator + "'" + value + "'";
        }
    }

    /**
     * This class contains all the information necessary to request a new download. The URI is the only
     * required parameter.
     */
    public static class DownloadRequest {
        /**
         * Never null after construction, because the constructor rejects null and non-HTTP URIs.
         */
        private Uri uri;
        private Uri destinationUri;
        private List<Pair<String, String>> httpHeaders = new ArrayList<Pair<String, String>>();
        private CharSequence description;
        private String mimeType;
        private boolean visibleNotification = true;
        private boolean allowRoaming = true;
        /**
         * All bits set (-1), written as-is to allowed_network_types.
         */
        private int allowedNetworkTypes = ~0;
        private boolean visibleInDownloadsUi = true;

        /**
         * @param uri the HTTP URI to download.
         */
        public DownloadRequest(Uri uri) {
            // Rejects a null URI with NullPointerException and any scheme other than http or https
            // with IllegalArgumentException, so no request object exists for other URIs.
            if (uri == null) {
                throw new NullPointerException();
            }
            String scheme = uri.getScheme();
            if (scheme == null || (!scheme.equals("http") && !scheme.equals("https"))) {
                throw new IllegalArgumentException("Can only download HTTP URIs: " + uri);
            }
            this.uri = uri;
        }

        /**
         * Set the local destination for the downloaded file inside the application's external
         * files directory. Failures are only logged.
         *
         * @param baseDirectory the local path.
         * @param subPath       the path of the file below the base directory.
         * @return this object
         */
        public DownloadRequest setDestinationInExternalFilesDir(
            Context context, String baseDirectory, String subPath) {
            // baseDirectory is used as the type argument of getExternalFilesDir; a null result
            // makes setDestinationFromBase throw, which is only printed, leaving destinationUri
            // null.
            try{
                setDestinationFromBase(context.getExternalFilesDir(baseDirectory), subPath);

            }catch (Exception e){
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Both arguments are checked before anything is assigned, so a failure leaves the previous
         * destination in place.
         */
        private void setDestinationFromBase(File base, String subPath) {
            if (subPath == null) {
                throw new NullPointerException("subPath cannot be null");
            }
            if (base == null) {
                throw new NullPointerException("base cannot be null");
            }
            // The URI only decides whether toContentValues writes destination 4; the stored
            // location comes from the hint value.
            destinationUri = Uri.withAppendedPath(Uri.fromFile(base), subPath);
        }

        /**
         * Set the MIME type of the file being downloaded.
         */
        public DownloadRequest setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /**
         * Put everything in a ContentValues
         */
        ContentValues toContentValues(String packageName, String directory, String fileName) {
            // Builds the insert row; addDownload then adds its own flag columns and tasktype on
            // top of these values.
            ContentValues values = new ContentValues();
            assert uri != null;
            values.put("uri", uri.toString());
            values.put("is_public_api", true);
            values.put("notificationpackage", packageName);

            // Joined with no separator, so directory needs a trailing separator; with
            // "/sdcard/dl/" and "cat.png" the hint is "/sdcard/dl/cat.png".
            values.put("hint", directory + fileName);

            // 4 marks a request with a destination set, and CursorTranslator then reports the hint
            // as local_uri; 0 makes it report the _data path instead.
            if (destinationUri != null) {
                values.put("destination", 4);
            } else {
                values.put("destination", 0);
            }

            if (!httpHeaders.isEmpty()) {
                putHeaders(values);
            }

            putIfNotNull(values, "title", fileName);
            putIfNotNull(values, "description", description);
            putIfNotNull(values, "mimetype", mimeType);

            // Visibility 0 when the notification should show and 2 otherwise.
            values.put("visibility", visibleNotification ? 0 : 2);
            values.put("allowed_network_types", allowedNetworkTypes);
            values.put("allow_roaming", allowRoaming);
            values.put("is_visible_in_downloads_ui", visibleInDownloadsUi);
            values.put("no_integrity", 1);

            return values;
        }

        /**
         * Headers are stored under numbered keys in list order, http_header_0, http_header_1 and
         * so on, each as "Name: value".
         */
        private void putHeaders(ContentValues values) {
            int i = 0;
            for (Pair<String, String> header : httpHeaders) {
                String headerString = header.first + ": " + header.second;
                values.put("http_header_" + (i), headerString);
                i++;
            }
        }

        /**
         * Null values are left out of the row entirely rather than stored as NULL; other values
         * are stored as their toString text.
         */
        private void putIfNotNull(ContentValues values, String key, Object value) {
            if (value != null) {
                values.put(key, value.toString());
            }
        }
    }
}
