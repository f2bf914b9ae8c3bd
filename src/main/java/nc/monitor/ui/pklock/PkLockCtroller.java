/*
 * Supplies the pklock view with its toolbar buttons, its lock icon and a handler shared by every
 * controller instance.
 */
package nc.monitor.ui.pklock;

import javax.swing.Icon;

import nc.monitor.pub.Toolkit;
import nc.monitor.ui.pub.DefaultController;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.ui.pub.ButtonObject;

/**
 * 重载pklock面板
 *
 */
public class PkLockCtroller extends DefaultController {
    
    private static PkLockEventHandler eventHandler = new PkLockEventHandler();
    
    @Override
    public ButtonObject[] getButtons() {
        // The names 刷新 and 解锁 must match the strings that buttonClicked in PkLockEventHandler
        // compares against.
        return new ButtonObject[]{BOCONFIG, BOTOOL, 
                getBtn("刷新"),getBtn("解锁"), BOEXIT};
        
    }
    @Override
    public DefaultEventHandler getEventHandler() {
        return eventHandler;
    }
    @Override
    public Icon getIcon() {
        return Toolkit.getIcon("image/lock.png");
    }
}
