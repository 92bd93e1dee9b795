/*
 * Downloads an update package with the system DownloadManager and installs it, using JavaScript
 * calls that share this module's fields. download stores the context and expected MD5 and enqueues
 * the request. getStat is polled to report progress and records the local file path once the
 * status is successful. install checks the MD5 and opens the package installer, so it works only
 * after a getStat call has seen the download finish; download_self is a separate blocking HTTP
 * download.
 */
package cn.mirevio.client.extend.module;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * WEEX下升级
 * 1.下载，支持监控进度与中断
 */
public class UpgradeModule extends WXModule {

    /**
     * 0 means nothing is queued; otherwise it is the DownloadManager id used by getStat and
     * cancelDownload.
     */
    private long downloadId=0;
    private Context context=null;
    /**
     * Set only by getStat when the entry reports success and emptied otherwise; install treats
     * empty as no file.
     */
    private String downloaded_path="";
    private String md5="";

    @JSMethod(uiThread = false)
    public void download(String url,String md5,JSCallback callback,JSCallback errcallback) {
        // Earlier state is cleared before enqueueing so a previously finished file cannot be
        // installed for this request. callback fires right after enqueueing, not on completion.
        context=mWXSDKInstance.getContext();
        downloaded_path="";
        downloadId=0;
        this.md5=md5;
        downloadByManager(url);
        if(callback!=null) callback.invoke(null);
    }

    @JSMethod(uiThread = false)
    public void cancelDownload(JSCallback callback) {//什么时候调用？界面隐退时，再不下载就没有了？
        if(downloadId!=0){
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.remove(downloadId);
        }
        downloadId=0;
        if(callback!=null) callback.invoke(null);
    }

    @JSMethod(uiThread = false)
    public void getStat(JSCallback progresscallback) {
        // Before the first download call there is no context, so nothing is reported; the method
        // also returns silently when no entry matches downloadId.
        if(context==null) return;
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor=manager.query(query);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        //取状态
        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        downloaded_path = status!=DownloadManager.STATUS_SUCCESSFUL ? "" : cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        long downloadedSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        long totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        cursor.close();
        Map<String,String>  infos = new HashMap<String, String>();
        // All values are sent as strings: status is the DownloadManager status constant in
        // decimal, and totalSize can be -1 while the size is unknown.
        infos.put("downloadedSoFar", ""+downloadedSoFar);
        infos.put("totalSize", ""+totalSize);
        infos.put("status", ""+status);

        if(progresscallback!=null) progresscallback.invoke(infos);
    }

    @JSMethod(uiThread = false)
    public void install(JSCallback callback,JSCallback errcallback) {
        if(downloaded_path==""){
            errcallback.invoke("没有找到安装文件");
            return;
        }
        // The check runs only when a non-empty MD5 was passed to download. It ignores case, so an
        // upper-case expected hash matches the lower-case hex from fileMd5.
        if(md5!=null && md5.length()>0){
            try {
                if(!md5.equalsIgnoreCase(fileMd5(Uri.parse(downloaded_path)))){
                    errcallback.invoke("安装文件校验失败");
                    return;
                }
            } catch (Exception e) {
                errcallback.invoke(e.toString());
                return;
            }
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse(downloaded_path), "application/vnd.android.package-archive");

        try {
            context.startActivity(intent);
            //停止程序
            android.os.Process.killProcess(android.os.Process.myPid());    //结束进程之前可以把你程序的注销或者退出代码放在这段代码之前

        } catch (Exception e) {
            errcallback.invoke(e.toString());
            return;
        }

        if(callback!=null) callback.invoke(null);
    }

    /**
     * Reads the file in 8 KiB chunks and returns the digest as lower-case hex, two digits per
     * byte. A byte of -1 becomes b & 0xff = 255, which is written as ff.
     */
    private String fileMd5(Uri uri) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream is = context.getContentResolver().openInputStream(uri);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            is.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    protected void downloadByManager(String downloadUrl){
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle("推客猫更新");
        request.setDescription("推客猫安装文件下载中");
        //设置下载后文件存放的位置
        File saveFile = new File(context.getExternalCacheDir(), "mirevio.apk");
        request.setDestinationUri(Uri.fromFile(saveFile));

        //将下载请求放入队列， 返回下载编号
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId=manager.enqueue(request);
    }

    //传输进度，使用保活回调返回
    protected File download_self(String serverPath, String savedPath,JSCallback progresscallback) {
        // Returns the saved file only for an HTTP 200 response; any other status or any exception
        // yields null, with nothing sent to JavaScript.
        try {
            URL url = new URL(serverPath);
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setRequestMethod("GET");
            // 获取到文件的大小
            if (conn.getResponseCode() == 200) {
                int i=conn.getContentLength()/1024;
                InputStream is = conn.getInputStream();
                File file = new File(savedPath);
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len = 0;
                int total=0;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    total += len;
                    // Progress is the running total in whole KiB, so 5000 bytes report 4.
                    // invokeAndKeepAlive lets the same callback fire on every chunk.
                    progresscallback.invokeAndKeepAlive(total/1024);
                }
                fos.flush();
                fos.close();
                is.close();
                return file;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
