/*
 * Drives the memory monitor view. setServiceResource opens a new work-pane tab for one resource,
 * then fetches the current memory rows from the remote memorymonitor service. It then builds one
 * line chart per host and starts an auto-refresh with an interval of 5. Each later refresh,
 * whether from the refresh button or doRefresh, runs updateData again. updateData pushes the free,
 * pi and po columns into the per-host chart models held by the superclass and replaces the rows of
 * this view's table. showImage reads its rows back from that table, so it must run after
 * updateData.
 */
package nc.monitor.ui.memory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.chartdirector.ChartType;
import nc.monitor.ui.chartdirector.ChartViewerModel;
import nc.monitor.ui.chartdirector.ChartViewerPanel;
import nc.monitor.ui.chartdirector.LineChartViewer;
import nc.monitor.ui.graph.IDataModel;
import nc.monitor.ui.graph.LineChartPanel;
import nc.monitor.ui.pub.ComponentCreator;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.monitor.ui.pub.HashVOTableModel;
import nc.monitor.ui.pub.IClientController;
import nc.monitor.ui.pub.Refresher;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.ui.pub.Stat;
import nc.monitor.ui.pub.StatContext;
import nc.monitor.ui.pub.TablePanel;
import nc.monitor.ui.pub.WorkTabbedPane;
import nc.ui.pub.ButtonEvent;

/**
 * 处理内存里的事件，继承默认时间处理器DefaultEventHandler
 *
 */
public class MemoryEventHandler extends DefaultEventHandler
{

    /**相关资源**/
    private ServiceResource resource = null;

    /**
     * Domain key: ResourceManager maps it to the request's domain, and getDomain(domain) supplies
     * the request URL.
     */
    private String domain = null;

    /**
     * Table of the tab opened in setServiceResource; updateData writes rows into it and showImage
     * reads them back.
     */
    private TablePanel tp = null;

    private WorkTabbedPane workPane = null;

    /**设置相关资源**/
    public void setServiceResource(String domain, ServiceResource resource, IClientController controller)
    {
        this.resource = resource;
        this.domain = domain;
        // The title is the resource's display name plus a -memory suffix, passed through
        // StatContext.getTitle. The result names the tab, the Stat and its help message.
        String title =  resource.getDisplayName()+"-memory";
        title = StatContext.getInstance().getTitle(title);
        StatContext.getInstance().getWorkPane().insertVOs(null, title, true,null, controller.getIcon());
        Stat stat = new Stat();
        stat.setTitle(title);
        stat.setResource(resource);
        stat.setController(controller);
        stat.setHelpMsg(title);
        stat.setDomain(domain);
        StatContext.getInstance().refreshStat(stat);
        // The table and work pane are read only after the tab has been inserted and the Stat
        // registered.
        tp = StatContext.getInstance().getWorkPane().getTable();
        workPane = StatContext.getInstance().getWorkPane();
        // If the remote call fails, updateData returns before any rows reach the table, so
        // showImage then finds no data and builds no charts.
        updateData();
        showImage();

        startRefresh();

    }

    private void startRefresh()
    {
        // Any refresher already attached to the current Stat is told to stop before a new one
        // replaces it.
        Refresher refresher = StatContext.getInstance().getCurStat().getRefresher();

        if (refresher != null)
            refresher.setRun(false);
        refresher = new Refresher(StatContext.getInstance().getCurStat().getEventHandler());

        // A Stat carrying only the new refresher is handed to the current Stat's refreshStat to
        // attach it.
        Stat stat = new Stat();
        stat.setRefresher(refresher);
        StatContext.getInstance().getCurStat().refreshStat(stat);
        refresher.setInterval(5);
        refresher.setRun(true);
        refresher.start();
    }

    private void showImage()
    {
        HashVOTableModel model = (HashVOTableModel) tp.getJTable().getModel();
        if (Toolkit.isEmpty(model.getData()))
            return;
        HashVO[] vos = model.getData();
        // With more than 16 hosts no charts are built. Only the split divider moves, to 700,
        // instead of 250 when charts are shown.
        if (vos.length > 16)
        {
            workPane.getSplit().setDividerLocation(700);
            return;
        }
        // The monitor.chartstyle system property picks the chart kind; any value other than
        // default uses the grid of LineChartPanel below.
        String chartStyle = System.getProperty("monitor.chartstyle", "default");

        graphPanel = ComponentCreator.createGraphPanel(this);

        if (chartStyle.equals("default"))
        {
            ChartViewerPanel memViewPanel = new ChartViewerPanel();
            memViewPanel.setViewNum(vos.length);

            for (int i = 0; i < vos.length; i++)
            {
                // In this branch the model keys are lower-cased host names; addModel returning
                // false leaves that host without a chart.
                String host = vos[i].getStringValue("host").toLowerCase();
                //把内存图的模型加入模型集合
                boolean isAdd = super.addModel(host, getDefaultModel(host));
                //如果添加成功，则加入当前显示图，否则不加入显示图
                if (isAdd)
                {
                    // The row's total column, parsed by Toolkit.getdouble, is handed to the chart
                    // together with the host name.
                    LineChartViewer linechart = new LineChartViewer(ChartType.LINE_CHART, host, Toolkit.getdouble(vos[i].getStringValue("total")));
                    linechart.setModel((ChartViewerModel) super.getModel(host));
                    memViewPanel.addChartViewer(host, linechart);
                }
            }
            graphPanel.setLayout(new BorderLayout());
            graphPanel.add(memViewPanel);


        } else
        //设置图的排列方式，为每行两个图
        {

            //列数最多为 2
            int colnum = (vos.length > 2 ? 2 : vos.length);
            //每行显示colnum个图
            int rows = Math.round((float) Math.ceil((double) vos.length / colnum));
            // This replaces the panel created before the branch with a new one.
            graphPanel = ComponentCreator.createGraphPanel(this);
            graphPanel.setLayout(new GridLayout(rows, colnum, 3, 3));

           for (int i = 0; i < vos.length; i++)
            {
                String host = vos[i].getStringValue("host");
                //把内存图的模型加入模型集合
                boolean isAdd = super.addModel(host, getDefaultModel(host));
                //如果添加成功，则加入当前显示图，否则不加入显示图
                if (isAdd)
                {
                    LineChartPanel linechart = new LineChartPanel();

                    linechart.setDataModel(super.getModel(host));
                    graphPanel.add(linechart);
                }
            }

        }
        workPane.getSplit().setDividerLocation(250);
        workPane.getFootTabbedPane().insertPanel(graphPanel, "MEMORY", false);
        //更新图的数据
        super.updateModel(vos, new String[]{"free", "pi", "po"}, "host");
    }


    /**
     * 每个主机对应一个折线图模型
     */
    public IDataModel getDefaultModel(String title)
    {
        //设定曲线的颜色
        Map<String, Integer> colors = new HashMap<String, Integer>();
        //free、pi、po三条曲线的颜色
        colors.put("free", 0x0000ff);
        colors.put("pi", 0x00ff00);
        colors.put("po", 0xff0000);
        // Three series, free in blue, pi in green and po in red, keyed by the same column names
        // that updateModel receives. The title is the host name.
        ChartViewerModel model = new ChartViewerModel(colors);
        // The Y axis is fixed at 100000 rather than derived from a host's total.
        model.setMaxValue(100000F); //Y轴的最大值
        model.setTitle(title);
        return model;
    }

    /**
     *更新界面的数据
     */
    public void updateData()
    {
        //生成相关Request数据
        RequestInfo request = new RequestInfo();

        request.setDomain(ResourceManager.getInstance().getDomain(domain));
        request.setServiceName("memorymonitor");
        request.setMethodName("getCurStat");
        request.setResource(resource);
        HashVO[] vos = null;
        //执行远程调用，获得其Object
        Object oIn = URLCommuniatcor.remoteCall(request, getDomain(domain).getRequestURL());
        // A remote failure comes back as a RemoteException value, not as a thrown exception. It is
        // shown in a dialog, and the chart models and table stay unchanged.
        if (oIn instanceof RemoteException)
        {
            JOptionPane.showMessageDialog(mf, oIn.toString());
            return;
        }
        //强制类型转换成为HashVO[]
        vos = (HashVO[]) oIn;
        super.updateModel(vos, new String[]{"free", "pi", "po"}, "host");
        // Rows go to the table captured at setup, not to whichever tab is currently selected.
        StatContext.getInstance().getWorkPane().updateVosByTp(tp, vos);

    }
    /**
     * 事件处理器
     */
    public void buttonClicked(ButtonEvent be)
    {
        // These names must equal the ones MemoryController.getButtons creates; any other button
        // name is ignored.
        if (be.getButtonObject().getName().equals("刷新"))
        {
            updateData();
            return;
        }
        if (be.getButtonObject().getName().equals("清空"))
        {
            // This clears the rows of the currently selected tab only; the chart models keep their
            // data.
            StatContext.getInstance().getWorkPane().updateVosCurIdx(null);
            return;
        }
        if (be.getButtonObject().getName().equals("自动刷新设置"))
        {
            super.doRefreshAutoSet();
            return;
        }
    }


    /**
     * Only re-runs updateData; charts are not rebuilt, so hosts that appear later get no new
     * chart.
     */
    public void doRefresh()
    {
        updateData();
    }
}
