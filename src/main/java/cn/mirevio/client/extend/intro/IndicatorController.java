package cn.mirevio.client.extend.intro;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * 页面指示器控制器
 * Controller of indicator which indicates the position of page.
 */
public interface IndicatorController {

    /**
     * 返回一个相应的指示器实例
     * Create indicator instance
     *
     * @param context 当前上下文
     *                <p>the current context to new the indicator view instance</p>
     * @return 指示器实例
     * <p>the indicator view instance</p>
     */
    View newInstance(@NonNull Context context);

    /**
     * 初始化所需的资源
     * Initialize the resources for this controller
     *
     * @param pageSize 需要初始化的页面数量
     *                 <p>the number of page needs indicator</p>
     */
    void initialize(int pageSize);

    /**
     * 选择一个页面进行显示
     * select the page which needs to show
     *
     * @param selectPosition 需要显示的页面
     *                       <p>the position where page will be shown</p>
     */
    void selectPosition(int selectPosition);

    /**
     * 被选中指示器颜色
     * set color of selected indicator
     *
     * @param color 指示器颜色
     *              <p>color value of selected indicator</p>
     */
    void setSelectedIndicatorColor(int color);

    /**
     * 未被选中指示器颜色
     * set color of unselected indicator
     *
     * @param color 指示器颜色
     *              <p>color value of unselected indicator</p>
     */
    void setUnselectedIndicatorColor(int color);
}
