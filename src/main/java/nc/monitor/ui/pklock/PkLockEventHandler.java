/*
 * Drives the cluster pklock view. setServiceResource stores the domain and resource, opens a tab
 * in the work pane, registers a Stat and loads the list. After that, the 刷新 and 解锁 buttons call
 * locklist or releaselock. Both send requests to the remote pklock service, and locklist turns the
 * returned FailInfo array into HashVO rows whose user names are looked up in the operator table of
 * LogDB.
 */
package nc.monitor.ui.pklock;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

import nc.bs.framework.lock.FailInfo;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.logdb.LogDB;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.monitor.ui.pub.ExceptionHandler;
import nc.monitor.ui.pub.HashVOTableModel;
import nc.monitor.ui.pub.IClientController;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.ui.pub.Stat;
import nc.monitor.ui.pub.StatContext;
import nc.monitor.ui.pub.WorkTabbedPane;
import nc.ui.pub.ButtonEvent;

/**
 * <p>
 * <strong>集群pklock</strong>面板控制外理
 */
public class PkLockEventHandler extends DefaultEventHandler {
    
    private ServiceResource resource = null;
    
    private String domain = null; // 域名称
    
    /**
     * Read from StatContext at construction and read again in setServiceResource after the tab is
     * inserted. releaselock reads the selected row from this pane's table.
     */
    WorkTabbedPane workPane = StatContext.getInstance().getWorkPane();
    
    @Override
    public void setServiceResource(String domain, ServiceResource resource, IClientController controller) {
        this.domain = domain;
        this.resource = resource;
        String title = resource.getDisplayName();
        title = StatContext.getInstance().getTitle(title);
        StatContext.getInstance().getWorkPane().insertVOs(null, title, false, null, controller.getIcon());
        Stat stat = new Stat();
        stat.setTitle(title);
        stat.setResource(resource);
        stat.setController(controller);
        stat.setHelpMsg(title);
        stat.setDomain(domain);
        StatContext.getInstance().refreshStat(stat);
        workPane = StatContext.getInstance().getWorkPane();
        locklist();
    }
    
    private void locklist() {
        RequestInfo request = new RequestInfo();
        request.setDomain(ResourceManager.getInstance().getDomain(domain));
        request.setServiceName("pklock");
        request.setMethodName("listlock");
        request.setResource(resource);
        Object res = URLCommuniatcor.remoteCall(request, this.getDomain(domain).getRequestURL());
        // With no lock failures the table is emptied and a message is shown.
        if (Toolkit.isEmpty(res)) {
            StatContext.getInstance().getWorkPane().updateVosCurIdx(null);
            JOptionPane.showMessageDialog(mf, "no lock failure!");
            return;
        }
        // The cast expects the listlock call to answer with a FailInfo array; any other non-empty
        // result throws ClassCastException here.
        HashVO[] vos = convertHash((FailInfo[]) res);
        StatContext.getInstance().getWorkPane().updateVosCurIdx(vos);
    }
    
    private void releaselock() {
        // Only one row is handled; when several rows are selected, JTable returns the lowest
        // selected index.
        int iSelRow = workPane.getTable().getJTable().getSelectedRow();
        if (iSelRow < 0) {
            JOptionPane.showMessageDialog(mf, "请选择一行！");
            return;
        }
        HashVOTableModel tm = (HashVOTableModel) workPane.getTable().getJTable().getModel();
        HashVO voSel = tm.getVoByrow(iSelRow);
        String userid = voSel.getStringValue("申请人主键");
        String ds = voSel.getStringValue("数据源");
        if (Toolkit.isEmpty(userid) || Toolkit.isEmpty(ds)) {
            JOptionPane.showMessageDialog(mf, "数据源或者申请人主键不能为空!");
            return;
        }
        RequestInfo request = new RequestInfo();
        request.setDomain(ResourceManager.getInstance().getDomain(domain));
        request.setServiceName("pklock");
        request.setMethodName("releaselock");
        request.setResource(resource);
        // The requester id and data source go as one string joined by a semicolon, with one
        // matching String parameter type. For example, id U01 and source design give "U01;design".
        request.setParameter(new String[]{userid + ";" + ds});
        request.setParametertypes(new Class[]{String.class});
        URLCommuniatcor.remoteCall(request, this.getDomain(domain).getRequestURL());
        StatContext.getInstance().getCurStat().setHelpMsg("release lock over!");
        JOptionPane.showMessageDialog(mf, "release lock over!");
    }
    
    private HashVO[] convertHash(FailInfo[] infos) {
        if (Toolkit.isEmpty(infos)) {
            return null;
        }
        // The loop walks infos from last to first but writes forward, so the rows come out
        // reversed: with three entries, infos[2] fills vos[0] and infos[0] fills vos[2].
        HashVO[] vos = new HashVO[infos.length];
        for (int i = vos.length - 1; i > -1; i--) {
            vos[vos.length - i - 1] = new HashVO();
            vos[vos.length - i - 1].setAttributeValue("服务器", infos[i].getCallServer() == null ? "null" : infos[i].getCallServer());
            // A missing data source shows as design, and that is the value releaselock later sends
            // for the row.
            vos[vos.length - i - 1].setAttributeValue("数据源", infos[i].getDs() == null ? "design" : infos[i].getDs());
            // getTs is taken as epoch milliseconds and formatted in the JVM's default time zone.
            vos[vos.length - i - 1].setAttributeValue("请求时间", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(infos[i].getTs())));
            vos[vos.length - i - 1].setAttributeValue("持有人主键", infos[i].getHoldUser());
            // The name columns start as the raw user ids; initUserInfo replaces them below.
            vos[vos.length - i - 1].setAttributeValue("持有人名称", infos[i].getHoldUser());
            vos[vos.length - i - 1].setAttributeValue("申请人主键", infos[i].getRequireUser());
            
            vos[vos.length - i - 1].setAttributeValue("申请人名称", infos[i].getRequireUser());
            
            vos[vos.length - i - 1].setAttributeValue("pklock", infos[i].getLock());
        }
        
        this.initUserInfo(vos, "持有人主键", "持有人名称");
        this.initUserInfo(vos, "申请人主键", "申请人名称");
        return vos;
    }
    
    /**
     * Sets each row's name field to the user_name of the operator whose cuserid equals the row's
     * id field, with one query covering all rows.
     */
    public void initUserInfo(HashVO[] vos, String pkfld, String namefld) {
        if (Toolkit.isEmpty(vos)) {
            return;
        }
        String[] operatorIds = new String[vos.length];
        for (int i = 0; i < vos.length; i++) {
            String operatorId = vos[i].getStringValue(pkfld);
            // quotes in the user ids are doubled so they stay inside the SQL literals
            operatorIds[i] = operatorId == null ? null : operatorId.replace("'", "''");
        }
        String wherePart = Toolkit.getWherePartByKeys("cuserid", operatorIds);
        HashVO[] vosOperator = null;
        try {
            // quotes in the domain name are doubled so they stay inside the SQL literal
            String safeDomain = domain == null ? null : domain.replace("'", "''");
            String sql = "select cuserid,user_name from operator where domain='" + safeDomain + "' and " + wherePart;
            vosOperator = LogDB.getLogDB().queryVOBySql(sql);
        } catch (Exception e) {
            // On a failed query the error is reported and the method returns before the loop, so
            // the name columns keep the raw ids set by convertHash.
            ExceptionHandler.handleException(e);
            return;
        }
        for (int i = 0; i < vos.length; i++) {
            // Each row first gets n/a, so an id with no operator row shows n/a. If several
            // operator rows match, the last one wins, because the inner loop does not stop at the
            // first match.
            vos[i].setAttributeValue(namefld, "n/a");
            for (int j = 0; j < vosOperator.length; j++) {
                if (Toolkit.isEqual(vos[i].getStringValue(pkfld), vosOperator[j].getStringValue("cuserid"))) {
                    vos[i].setAttributeValue(namefld, vosOperator[j].getStringValue("user_name"));
                }
            }
        }
    }
    
    @Override
    public void buttonClicked(ButtonEvent be) {
        // Only the two pklock buttons are handled here; any other name does nothing.
        String name = be.getButtonObject().getName();
        if (name.equals("刷新")) {
            locklist();
            return;
        }
        if (name.equals("解锁")) {
            releaselock();
            return;
        }
    }
}
