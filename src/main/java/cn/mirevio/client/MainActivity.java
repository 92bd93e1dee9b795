/*
 * Launcher activity whose only work on creation is to give the app-wide static Weex instance a
 * context tied to itself.
 */
package cn.mirevio.client;

import android.app.Activity;
import android.os.Bundle;

import com.taobao.weex.WXSDKInstance;

/**
 * 启动页：持有页面的WXSDKInstance，页面的JS由Weex宿主渲染
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXApplication.wxsdkInstance = new WXSDKInstance(this);
    }
}
