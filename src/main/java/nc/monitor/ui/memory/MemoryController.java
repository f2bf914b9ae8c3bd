/*
 * Supplies the memory screen with its toolbar buttons, its icon and one MemoryEventHandler that is
 * created on first request and then reused. The button names built here are the exact strings that
 * MemoryEventHandler.buttonClicked compares against.
 */
package nc.monitor.ui.memory;

import javax.swing.Icon;

import nc.monitor.pub.Toolkit;
import nc.monitor.ui.pub.DefaultController;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.ui.pub.ButtonObject;

/**
 * 内存监控的控制器，继承DefaultController
 *
 */
public class MemoryController extends DefaultController
{


    /**事件处理器**/
    private DefaultEventHandler eventHandler = null;
    /**
     * 默认控制器需要ButtonObjects
     * @return ButtonObject[]
     */
    public ButtonObject[] getButtons()
    {
        return new ButtonObject[]
                {
                BOCONFIG,BOTOOL,getBtn("自动刷新设置"), getBtn("刷新"), getBtn("清空"), BOEXIT
        };
    }


    /**
     * 获取EventHandler，首次调用时创建
     */
    public DefaultEventHandler getEventHandler()
    {
        // The handler holds per-view state (resource, domain, table and chart models), so every
        // later call on this controller reaches that same instance.
        if (eventHandler == null)
            eventHandler = new MemoryEventHandler();
        return eventHandler;
    }

    /**
     * 获取内存监控的图标
     */
    public Icon getIcon()
    {
        return Toolkit.getIcon("image/mem.png");
    }
}
