/*
 * Shares remote images plus text to one installed app through an explicit ACTION_SEND_MULTIPLE
 * intent. Each JavaScript entry point first copies its arguments into the module's fields and then
 * calls _shareToCheck, which picks the target package and activity from sharetype and checks
 * storage permission. Only when that returns true are the images fetched synchronously with
 * Picasso, optionally merged into one collage, and passed to _shareTo. _shareTo writes them as
 * JPEG files and starts the target activity, reading the package, activity, uuid, text and
 * callbacks left by the latest call, so those fields must be set before the check runs.
 */
package cn.mirevio.client.extend.module;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cn.mirevio.client.Utils;
import cn.mirevio.client.WXApplication;

import com.squareup.picasso.Picasso;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ShareModule extends WXModule{

    /**
     * Request code for the storage permission request; onRequestPermissionsResult only forwards to
     * super, so the user must start the share again after granting.
     */
    private int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE=1;
    /**
     * Filled by _shareToCheck with the first installed candidate package and its share activity;
     * an empty package name means no target was found.
     */
    private String mPackageName = "";
    private String mActivityName = "";
    private String sharetype="weixin";

    /**
     * errcallback is invoked without a null check in the share paths, so callers must pass one.
     */
    private JSCallback callback=null;
    private JSCallback errcallback=null;
    private String uuid="";
    private String shareTxt="";

    @JSMethod(uiThread = false)
    public void postshareToMulti(final String sharetype,final String[] urlstr, final String txt, JSCallback callback, JSCallback errcallback, final String uuid){
        this.sharetype=sharetype;
        this.shareTxt=txt;
        this.uuid=uuid;
        this.callback=callback;
        this.errcallback=errcallback;
        if(_shareToCheck()){
            //分享环境正常，才进行
            //处理下载
            final ArrayList<Bitmap> imgs=new ArrayList<Bitmap>();
            try{
                for(int i=0;i<urlstr.length;i++){
                    // Picasso's get() blocks until the bitmap is downloaded, which is why these
                    // methods run with uiThread = false.
                    Bitmap mBitmap = Picasso.with(WXEnvironment.getApplication()).load(urlstr[i]).get();
                    imgs.add(mBitmap);
                }
            }catch(Exception e){
                errcallback.invoke("加载图片出错");
                return;
            }
            _shareTo(imgs);
        }
    }

    @JSMethod(uiThread = false)
    public void shareToMulti(final String sharetype,final String[] urlstr,final  String txt,JSCallback callback,JSCallback errcallback,final String uuid){
        this.sharetype=sharetype;
        this.shareTxt=txt;
        this.uuid=uuid;
        this.callback=callback;
        this.errcallback=errcallback;
        if(_shareToCheck()){
            //分享环境正常，才进行
            //处理下载
            final ArrayList<Bitmap> imgs=new ArrayList<Bitmap>();
            Bitmap mBitmap1=null;
            Bitmap mBitmap2=null;
            Bitmap mBitmap3=null;
            Bitmap mBitmap4=null;
            Bitmap mBitmap5=null;
            Bitmap mBitmap6=null;
            Bitmap mBitmap7=null;
            int piccount=urlstr.length;
            try{
                mBitmap1 = Picasso.with(WXEnvironment.getApplication()).load(urlstr[0]).get();
                if(piccount>2){
                    mBitmap2 = Picasso.with(WXEnvironment.getApplication()).load(urlstr[1]).get();
                    mBitmap3 = Picasso.with(WXEnvironment.getApplication()).load(urlstr[2]).get();
                }
                if(piccount>3){
                    mBitmap4 = Picasso.with(WXEnvironment.getApplication()).load(urlstr[3]).get();
                }
                if(piccount>6){
                    mBitmap5 = Picasso.with(WXEnvironment.getApplication()).load(urlstr[4]).get();
                    mBitmap6 = Picasso.with(WXEnvironment.getApplication()).load(urlstr[5]).get();
                    mBitmap7 = Picasso.with(WXEnvironment.getApplication()).load(urlstr[6]).get();
                }
            }catch(Exception e){
                errcallback.invoke("加载图片出错");
                return;
            }

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            // The first image's size fixes the collage width and sets the unit for every
            // thumbnail; rows are separated by 2-pixel white gaps.
            int w = mBitmap1.getWidth();
            int h = mBitmap1.getHeight();

            int width=w;
            int height=h;
            // Example with a 900x900 first image: three URLs give a height of 900+2+450 = 1352,
            // four to six give 900+2+300 = 1202, and seven or more give 900+2+300+2+300 = 1504.
            if(piccount==3){
                height=h+2+h/2;
            }else if(piccount>=4&&piccount<=6){
                height=h+2+h/3;
            }else if(piccount>=7){
                height=h+2+h/3+2+h/3;
            }


            Bitmap fullbitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(fullbitmap);
            // The canvas is painted white first so the gaps between thumbnails show as white.
            canvas.drawRect(0,0,fullbitmap.getWidth(),fullbitmap.getHeight(), paint);
            canvas.drawBitmap(mBitmap1, 0, 0, null);

            if(piccount==3){
                // extractThumbnail scales and center-crops each image to its cell. For w = 900
                // both cells are 449 wide, at x = 0 and x = 452, with y = h + 2.
                canvas.drawBitmap(ThumbnailUtils.extractThumbnail(mBitmap2,w/2-1,h/2) , 0, h+2, null);
                canvas.drawBitmap(ThumbnailUtils.extractThumbnail(mBitmap3,w/2-1,h/2) , w/2+2, h+2, null);
            }else if(piccount>=4&&piccount<=6){
                canvas.drawBitmap(ThumbnailUtils.extractThumbnail(mBitmap2,w/3-1,h/3) , 0, h+2, null);
                // For w = 900 the three cells are 299, 298 and 299 wide, placed at x = 0, 302 and
                // 602.
                canvas.drawBitmap(ThumbnailUtils.extractThumbnail(mBitmap3,w/3-2,h/3) , w/3+2, h+2, null);
                canvas.drawBitmap(ThumbnailUtils.extractThumbnail(mBitmap4,w/3-1,h/3) , w/3*2+2, h+2, null);
            }else if(piccount>=7){
                canvas.drawBitmap(ThumbnailUtils.extractThumbnail(mBitmap2,w/3-1,h/3) , 0, h+2, null);
                canvas.drawBitmap(ThumbnailUtils.extractThumbnail(mBitmap3,w/3-2,h/3) , w/3+2, h+2, null);
                canvas.drawBitmap(ThumbnailUtils.extractThumbnail(mBitmap4,w/3-1,h/3) , w/3*2+2, h+2, null);
                // The second row starts at h + 2 + h/3 + 2, which is 1204 for h = 900.
                canvas.drawBitmap(ThumbnailUtils.extractThumbnail(mBitmap5,w/3-1,h/3) , 0, h+2+h/3+2, null);
                canvas.drawBitmap(ThumbnailUtils.extractThumbnail(mBitmap6,w/3-2,h/3) , w/3+2, h+2+h/3+2, null);
                canvas.drawBitmap(ThumbnailUtils.extractThumbnail(mBitmap7,w/3-1,h/3) , w/3*2+2, h+2+h/3+2, null);
            }

            imgs.add(fullbitmap);
            _shareTo(imgs);
        }
    }

    @JSMethod(uiThread = false)
    public void shareTo(final String sharetype,final String urlstr,final String txt,JSCallback callback,JSCallback errcallback,final String uuid){
        this.sharetype=sharetype;
        this.shareTxt=txt;
        this.uuid=uuid;

        this.callback=callback;
        this.errcallback=errcallback;

        if(_shareToCheck()){
            //分享环境正常，才进行
            //处理下载
            final ArrayList<Bitmap> imgs=new ArrayList<Bitmap>();
            try{
                Bitmap mBitmap = Picasso.with(WXEnvironment.getApplication()).load(urlstr).get();
                imgs.add(mBitmap);
            }catch(Exception e){
                errcallback.invoke("加载图片出错");
                return;
            }
            _shareTo(imgs);
        }
    }

    /**
     * Returns true only when a candidate package for sharetype is installed and
     * WRITE_EXTERNAL_STORAGE is granted; every false result has already reported its reason
     * through errcallback. Both target fields are reset first so an earlier share's package is
     * never reused.
     */
    public boolean _shareToCheck(){
        mPackageName="";
        mActivityName="";
        Context context = mWXSDKInstance.getContext();
        String uninstallTips="";
        ArrayList<String> mPackageNames=new ArrayList<String>();
        // An unknown sharetype adds no candidates, so no package is found and errcallback receives
        // the empty tip text.
        switch (sharetype){ //选择包名
            case "weixin":
                mPackageNames.add("com.tencent.mm");
                mActivityName="com.tencent.mm.ui.tools.ShareImgUI";
                uninstallTips="请先安装微信";
                break;
            case "weixin_timeline":
                mPackageNames.add("com.tencent.mm");
                mActivityName="com.tencent.mm.ui.tools.ShareToTimeLineUI";
                uninstallTips="请先安装微信";
                break;
            case "qq":
                mPackageNames.add("com.tencent.mobileqq");//普通qq
                mPackageNames.add("com.tencent.hd.qq");//企业qq
                mPackageNames.add("com.tencent.qqlite");//qqlite
                mActivityName="com.tencent.mobileqq.activity.JumpActivity";
                uninstallTips="请先安装QQ";
                break;
            case "qzone":
                mPackageNames.add("com.qzone");//qq空间
                mActivityName="com.qzonex.module.operation.ui.QZonePublishMoodActivity";
                uninstallTips="请先安装QQ空间客户端";
                break;
            case "weibo":
                mPackageNames.add("com.sina.weibo");//微博
                mActivityName="com.sina.weibo.composerinde.ComposerDispatchActivity";
                uninstallTips="请先安装新浪微博客户端";
                break;
            default:
                break;
        }
        // Candidates are tried in list order and the first installed one wins; all candidates of a
        // type share the same mActivityName.
        for(int i=0;i<mPackageNames.size();i++){
            if(Utils.isPackageInstalled(context, mPackageNames.get(i))){
                mPackageName=mPackageNames.get(i);
                break;
            }
        }

        if(mPackageName==""){//客户端都没安装
            errcallback.invoke(uninstallTips);
        }else{  //已安装
            //如果有写权限且未授权
            int permissionCheck = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // The error is sent before the system dialog appears and false is returned, so
                // nothing is shared even if the user then grants the permission.
                errcallback.invoke("需要写图片才能分享，请授予权限后重试！");
                ActivityCompat.requestPermissions(WXApplication.currentActivity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }else{
                return true;
            }
        }

        return false;
    }

    /**
     * Expects _shareToCheck to have succeeded, so the package and activity fields name an
     * installed activity. Each bitmap is written as a JPEG at quality 80 into the external cache,
     * and the file URIs go into one explicit send intent with the text. callback gets null only
     * after the activity has started.
     */
    public void _shareTo(ArrayList<Bitmap> imgs){
        final Context context = mWXSDKInstance.getContext();
        //写入临时图片文件,根据分享imgs数量决定文件名
        FileOutputStream outStream = null;
        File filedir=context.getExternalCacheDir();
        // getExternalCacheDir can return null when external storage is unavailable, and the folder
        // is created if it is missing before anything is written.
        if (filedir != null && (filedir.exists()
                || filedir.mkdirs())) {

            //根据客户端，选择要用的intent,url[]
            Intent it = new Intent();
            // NEW_TASK with CLEAR_TASK starts the target in a fresh task, and the read grant lets
            // it open the attached file URIs.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            it.setClassName(mPackageName, mActivityName);
            it.setAction(Intent.ACTION_SEND_MULTIPLE);
            //写入文件，准备url
            ArrayList<Uri> uris=new ArrayList<Uri>();

            for(int i=0;i<imgs.size();i++){
                try {
                    // Files are named mirevio_share_<uuid>_<n>.jpg, where n is the list index, or
                    // 97 when exactly one image is shared. With uuid abc and three images this
                    // gives mirevio_share_abc_0.jpg to mirevio_share_abc_2.jpg.
                    File file = new File(filedir, "mirevio_share_"+uuid.toString()+"_"+(imgs.size()==1?97:i)+".jpg");
                    Uri uri=Uri.fromFile(file);
                    context.grantUriPermission(mPackageName,uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    uris.add(uri);
                    outStream = new FileOutputStream(file);
                    imgs.get(i).compress(Bitmap.CompressFormat.JPEG, 80,
                            outStream);
                } catch (Exception e) {
                    errcallback.invoke("写入图片出错");
                    return;
                } finally {
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (Exception e) {
                            errcallback.invoke("写入图片出错");
                            return;
                        }
                    }
                }
            }

            it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            it.setType("image/*");
            it.putExtra("Kdescription",shareTxt);//qq,qzone
            it.putExtra(Intent.EXTRA_TEXT,shareTxt); //weixin,weibo
            try {
                // A target activity that cannot be started fails here, and the exception text is
                // returned.
                context.startActivity(it);
            } catch (Exception e) {
                errcallback.invoke(e.toString());
                return;
            }

            //结束回调
            callback.invoke(null);
        }else{
            errcallback.invoke("创建目录出错");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


    }
}
