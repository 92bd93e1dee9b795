/*
 * Weex module that gives JavaScript device and package facts, cache upkeep, app exit and restart,
 * analytics events and link opening. The methods share no fields. Each one reads the current Weex
 * instance's context, or the application context for package data, and replies only through the
 * JSCallback it is given. Device and package facts go back as one string map, and the cache calls
 * sum or wipe the internal and external cache directories.
 */
package cn.mirevio.client.extend.module;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.mirevio.client.Utils;
import cn.mirevio.client.WXApplication;

import com.taobao.weex.WXEnvironment;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.utils.WXLogUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class PhoneInfoModule extends WXModule {

    @JSMethod(uiThread = false)
    public void getPhoneInfo(JSCallback callback) {
        Map<String,String>  infos = new HashMap<String, String>();
        infos.put("board", Build.BOARD);
        infos.put("brand", Build.BRAND);
        infos.put("device", Build.DEVICE);
        infos.put("model", Build.MODEL);
        // Boolean checks are sent as the strings "1" or "0" so the whole reply stays a map of
        // strings.
        infos.put("notification", Utils.isNotificationEnabled(mWXSDKInstance.getContext()) ? "1":"0");
        infos.put("wifi", Utils.isWifiConnected(mWXSDKInstance.getContext()) ? "1":"0");

        Context context=WXEnvironment.getApplication();
        // A failure here, such as metaData being null when the manifest declares no meta-data, is
        // only logged. Keys put before the failing line stay in the map, and the callback below
        // still fires with them.
        try {
            PackageManager pm = context.getPackageManager();
            String pkgname=context.getPackageName();
            PackageInfo pi = pm.getPackageInfo(pkgname, 0);
            ApplicationInfo ai=pm.getApplicationInfo(pkgname, PackageManager.GET_META_DATA);
            infos.put("versionCode", "" + pi.versionCode);
            infos.put("packageName", pi.packageName);
            infos.put("versionName", pi.versionName);
            String channel=ai.metaData.getString("UMENG_CHANNEL");
            // An absent or empty channel value is sent as an empty string rather than null.
            if(TextUtils.isEmpty(channel)) channel="";
            infos.put("channel", channel);
        } catch (Exception e) {
            WXLogUtils.e("WXEnvironment getAppVersionName Exception: ", e);
        }

        callback.invoke(infos);
    }

    @JSMethod(uiThread = false)
    public void quitAPP() {
        // Only the activity held in WXApplication.currentActivity is finished; when none is held
        // the call does nothing.
        if(WXApplication.currentActivity!=null){
            WXApplication.currentActivity.finish();
        }
    }

    @JSMethod(uiThread = false)
    public void restartAPP() {
        //启动器启动的时候设置 FLAG_ACTIVITY_CLEAR_TOP
        Intent i = mWXSDKInstance.getContext().getPackageManager()
                .getLaunchIntentForPackage(mWXSDKInstance.getContext().getPackageName());

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mWXSDKInstance.getContext().startActivity(i);
    }


    @JSMethod(uiThread = false)
    public void getCacheSize(JSCallback callback, JSCallback errcallback){
        try{
            long size1=Utils.getFolderSize(mWXSDKInstance.getContext().getCacheDir());
            long size2=Utils.getFolderSize(mWXSDKInstance.getContext().getExternalCacheDir());
            // The reply is the sum of both directory sizes as one number. A failure in either
            // lookup goes to errcallback instead, and only when one was passed.
            callback.invoke(size1+size2);
        }catch (Exception e){
            if(errcallback!=null) errcallback.invoke(e.toString());
        }
    }

    @JSMethod(uiThread = false)
    public void clearCache(JSCallback callback, JSCallback errcallback){
        try{
            Utils.deleteFolderFile(mWXSDKInstance.getContext().getCacheDir().getPath(), false);
            Utils.deleteFolderFile(mWXSDKInstance.getContext().getExternalCacheDir().getPath(), false);
            // callback receives null only after both deletions returned without throwing.
            callback.invoke(null);
        }catch (Exception e){
            if(errcallback!=null) errcallback.invoke(e.toString());
        }
    }

    @JSMethod(uiThread = false)
    public void analyticsEvent(String id,Map<String, String> m){
        MobclickAgent.onEvent(mWXSDKInstance.getContext(), id, m);
    }

    @JSMethod(uiThread = false)
    public void analyticsEventValue(String id,Map<String, String>m,int du){
        // du is forwarded unchanged as the numeric value attached to the event.
        MobclickAgent.onEventValue(mWXSDKInstance.getContext(), id, m, du);
    }

    @JSMethod(uiThread = true)
    public void openURL(String url){
        try {
            //使用自带浏览器打开链接
            Intent browserIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the viewer start from a context that may not be an activity. Failures
            // such as no handler for the URL are sent to analytics and never reach JavaScript.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            WXApplication.wxsdkInstance.getContext().startActivity(browserIntent);
        } catch (Exception e) {
            // Invoke your default on error
            MobclickAgent.reportError(WXApplication.wxsdkInstance.getContext(),e);
        }
    }

}
