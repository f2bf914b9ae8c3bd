/*
 * Static factory helpers that build the monitor desktop's Swing pieces: a split pane with a tabbed
 * pane below, editor and table panels, a graph panel with a right-click menu, popup menus, and a
 * helper that attaches child buttons. createJSplitPane builds its bottom half through
 * createJTabbedPaneBottom, and createGraphPanel builds its menu through createPopMenu. Every item
 * of one popup menu sends its action to the same DefaultEventHandler.
 */
package nc.monitor.ui.pub;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import nc.monitor.pub.Toolkit;
import nc.ui.pub.ButtonObject;

/**
 * 窗口组件建立词典。 该类包含所有用来创建桌面监控的Swing组件的静态方法。
 * 
 */

public class ComponentCreator {
     
    /**
     * 分隔式面板,上方为传入的组件,下方为Tab面板
     * 
     * @return javax.swing.JSplitPane
     */
    public static JSplitPane createJSplitPane(Component topComp) {
        JSplitPane jSplitPane = new JSplitPane();
        jSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jSplitPane.setDividerSize(2);
        // The divider starts 150 pixels from the top; setDividerSize(2) keeps the bar thin.
        jSplitPane.setDividerLocation(150);
        // Both arguments are null, so the bottom half starts as an empty WorkTabbedPane.
        jSplitPane.setBottomComponent(createJTabbedPaneBottom(null, null));
        jSplitPane.setTopComponent(topComp);
        jSplitPane.setOneTouchExpandable(true);
        return jSplitPane;
    }

    /**
     * Tab面板
     * 
     * @return WorkTabbedPane
     */
    public static WorkTabbedPane createJTabbedPaneBottom(String title,
            Component comp) {
        WorkTabbedPane jTabbedPaneBottom = new WorkTabbedPane();
        jTabbedPaneBottom.setTabPlacement(JTabbedPane.TOP);
        // A tab is added when either the title or the component is given; with both null the pane
        // stays empty.
        if (title != null || comp != null)
            jTabbedPaneBottom.addTab(title, comp);
        return jTabbedPaneBottom;
    }
    
    /**
     * 编辑面板
     */
    public static EditorPanel createNewEditorPanel(){
        return new EditorPanel();
    }
    
    /**
     * 表格面板
     */
    public static TablePanel createNewTablePanel(){
        return new TablePanel();
    }
    
    
    /**
     * @return 创建用于一般的显示的JPanel,,目前就是用于显示图片的
     */
    public static JPanel createGraphPanel(DefaultEventHandler eventHandler) {
    	
    	JPanel panel = new JPanel();
    	//图形的右键菜单
    	final DefaultEventHandler ehandler = eventHandler;

		// ehandler is final so that this anonymous listener can capture it.
		MouseAdapter ma = new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				// A fresh one-item menu is built on every press, before the button is checked; its
				// item's action goes to ehandler.
				JPopupMenu popMenu = createPopMenu(new String[] {"保存图片"},ehandler);

				int mods = evt.getModifiers();

				// Only the right mouse button (BUTTON3_MASK) opens the menu; other presses are
				// ignored.
				if ((mods & InputEvent.BUTTON3_MASK) != 0) {
					popMenu.show(evt.getComponent(), evt.getX(), evt.getY());
				}
			}
		};
    	
    	panel.addMouseListener(ma);
    	return panel;
    }
    
  
    /**
     * 封装ButtonObject里面addChildButton
     * @param b1
     * @param bs
     */
    public static void addChildButton(ButtonObject b1,ButtonObject[] bs) {
    	// With a null parent or a null array, nothing is added.
    	if (bs == null || b1 == null) {
			return ;
		}
		for (int i = 0; i < bs.length; i++) {
			b1.addChildButton(bs[i]);
		}
    }
    
    /**
     * 封装创建弹出菜单
     * @param functions 菜单中的项
     * @param eventHandler 菜单中各项的响应
     * @return 弹出菜单,没有菜单项时为null
     */
    public static JPopupMenu createPopMenu(String[] functions,DefaultEventHandler eventHandler) {
		// Returns null rather than an empty menu when Toolkit.isEmpty reports no items.
		if (Toolkit.isEmpty(functions)) {
			return null;
		}
		JPopupMenu pop = new JPopupMenu();
		for (int i = 0; i < functions.length; i++) {
			JMenuItem item = new JMenuItem(functions[i]);
			item.addActionListener(eventHandler);
			pop.add(item);
		}
		return pop;
	}
    
}
