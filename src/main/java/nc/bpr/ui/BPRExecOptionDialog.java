/*
 * Collects the options for one report run: a data source, the modules to analyse, a run time or an
 * immediate flag, and mail settings. Picking a data source clears both module lists and asks the
 * handler for that source's modules remotely. The left list is then refilled, and dataMap links
 * each shown summary to its file name. Items move between the lists with the arrow buttons. OK
 * checks the time and that the right list is not empty, turns the right list's summaries into file
 * names, sets isOK and closes. Callers read isOK() and then getParaVO(); Cancel only closes, so
 * isOK stays false.
 */
package nc.bpr.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nc.bpr.vo.BPRExecParaVO;
import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.vo.pub.lang.UFDateTime;

public class BPRExecOptionDialog extends JDialog implements ActionListener, ItemListener, ChangeListener
{
    private static final long  serialVersionUID   = 3942515445946991736L;

    private JButton            btnLeft2RightAll;
    private JButton            btnLeft2Right;
    private JButton            btnRight2Left;
    private JButton            btnRight2LeftAll;
    private JButton            btnOK;
    private JButton            btnCancel;
    private JList              leftList;
    private JList              rightList;

    /**
     * Maps each module summary shown in the lists to its file name. It is rebuilt each time
     * initLeftList gets a non-empty module array.
     */
    private Map<String, String> dataMap = null;

    private String[]       dataSrcNames = null;
    private JComboBox          dataSrcComboBox = null;


    private BPRCentralEventHandler handler = null;

    //flag to ok to confirm selections
    private boolean            isOK            = false;

    /**
     * File names of the modules on the right list, filled by onOK. It stays null until onOK
     * reaches the module step.
     */
    private Set<String>             selectedModules = null;
    private String             selectDataSrc   = null;
    private JLabel lblNewLabel;
    private JTextField txtExecTime;
    private JCheckBox cbxImmediate;
    private JCheckBox cbxSendMail;
    private JTextPane txtEmailAddrs;
    private Set<String> mailList = null;
    /**
     * This pattern always yields 16 characters: 4 (year) + 2 + 2 + 2 + 2, plus two dashes, a space
     * and a colon. onOK checks for that length.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private JScrollPane scrollPane_2;

    /**
     * initialize must run before initDataSourceList. Adding the first name to the empty combo box
     * selects it, which fires itemStateChanged, and that uses the lists built by initialize.
     */
    public BPRExecOptionDialog(String[] dataSrcNames, Set<String> mailAddrs, BPRCentralEventHandler handler)
    {
        this.dataSrcNames = dataSrcNames;
        this.mailList = mailAddrs;
        this.handler = handler;
        initialize();
        initDataSourceList();
    }

    private void initialize()
    {
        this.setTitle("报告选项");
        this.setSize(441, 457);
        this.setLocation(350, 250);
        // A null layout means every widget is placed by the absolute bounds set below.
        getContentPane().setLayout(null);

        JLabel label = new JLabel("数据源");
        label.setBounds(10, 22, 42, 15);
        getContentPane().add(label);

        dataSrcComboBox = new JComboBox();
        dataSrcComboBox.addItemListener(this);
        dataSrcComboBox.setBounds(62, 19, 136, 21);
        getContentPane().add(dataSrcComboBox);

        //设置按钮
        btnLeft2RightAll = new JButton(">>");
        btnLeft2RightAll.setBounds(175, 93, 74, 23);
        getContentPane().add(btnLeft2RightAll);
        btnLeft2RightAll.addActionListener(this);

        btnLeft2Right = new JButton(">");
        btnLeft2Right.setBounds(175, 126, 74, 23);
        getContentPane().add(btnLeft2Right);
        btnLeft2Right.addActionListener(this);

        btnRight2Left = new JButton("<");
        btnRight2Left.setBounds(175, 159, 74, 23);
        getContentPane().add(btnRight2Left);
        btnRight2Left.addActionListener(this);

        btnRight2LeftAll = new JButton("<<");
        btnRight2LeftAll.setBounds(175, 192, 74, 23);
        getContentPane().add(btnRight2LeftAll);
        btnRight2LeftAll.addActionListener(this);

        btnOK = new JButton("确定");
        btnOK.setBounds(111, 386, 93, 23);
        getContentPane().add(btnOK);
        btnOK.addActionListener(this);

        btnCancel = new JButton("取消");
        btnCancel.setBounds(214, 386, 93, 23);
        getContentPane().add(btnCancel);

        lblNewLabel = new JLabel("执行时间");
        lblNewLabel.setBounds(10, 263, 54, 15);
        getContentPane().add(lblNewLabel);

        txtExecTime = new JTextField();
        txtExecTime.setBounds(62, 260, 136, 21);
        getContentPane().add(txtExecTime);
        txtExecTime.setColumns(10);
        // Defaults to the current time, already in the pattern that onOK expects.
        txtExecTime.setText(sdf.format(new Date()));

        cbxImmediate = new JCheckBox("立即执行");
        cbxImmediate.setBounds(204, 259, 103, 23);
        getContentPane().add(cbxImmediate);
        cbxImmediate.addChangeListener(this);

        cbxSendMail = new JCheckBox("将报告发送至邮箱");
        cbxSendMail.setBounds(10, 284, 136, 23);
        cbxSendMail.addChangeListener(this);
        getContentPane().add(cbxSendMail);

        //左侧列表框
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBounds(10, 67, 155, 170);
        getContentPane().add(scrollPane);

        leftList = new JList(new DefaultListModel());
        scrollPane.setViewportView(leftList);
        leftList.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));

        //右侧列表框
        JScrollPane scrollPane_1 = new JScrollPane();
        scrollPane_1.setBounds(259, 67, 155, 170);
        getContentPane().add(scrollPane_1);

        rightList = new JList(new DefaultListModel());
        scrollPane_1.setViewportView(rightList);
        rightList.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));

        scrollPane_2 = new JScrollPane();
        scrollPane_2.setBounds(10, 316, 405, 63);
        getContentPane().add(scrollPane_2);

        txtEmailAddrs = new JTextPane();
        scrollPane_2.setViewportView(txtEmailAddrs);
        txtEmailAddrs.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
        // Starts disabled; stateChanged enables it and fills it when the send-mail box is ticked.
        txtEmailAddrs.setEnabled(false);

        this.btnCancel.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Sends each button to its handler. The arrow buttons pass (all items?, left-to-right?) to
        // listItemMove.
        if (e.getSource().equals(btnLeft2Right))
        {
            listItemMove(false, true);
        } else if (e.getSource().equals(btnLeft2RightAll))
        {
            listItemMove(true, true);
        } else if (e.getSource().equals(btnRight2Left))
        {
            listItemMove(false, false);
        } else if (e.getSource().equals(btnRight2LeftAll))
        {
            listItemMove(true, false);
        } else if (e.getSource().equals(btnOK))
        {
            onOK();
        } else if (e.getSource().equals(btnCancel))
        {
            this.dispose();
        }
    }

    private void onOK()
    {
        // An empty time is rejected only when immediate execution is not ticked.
        if (Toolkit.isEmpty(txtExecTime.getText()) && !this.cbxImmediate.isSelected())
        {
            JOptionPane.showMessageDialog(this, "请指定执行时间或立即执行");
            return;
        }
        String time = txtExecTime.getText();
        // Immediate execution needs no time, so the current one passes the checks below.
        if (this.cbxImmediate.isSelected())
            time = sdf.format(new Date());
        // A length check against the 16 characters the pattern produces. For example, a time
        // without its leading zeros, such as a one-digit hour, fails here.
        if (time.length() != 16)
        {
            JOptionPane.showMessageDialog(this, "首次运行时间格式不符合要求，格式应为：yyyy-MM-dd HH:mm");
            return;
        }
        // Seconds are appended so the text becomes a full date-time string with seconds.
        UFDateTime uftime = new UFDateTime(time + ":00");
        if (Toolkit.isEmpty(uftime) || Toolkit.isEmpty(uftime.toString()))
        {
            JOptionPane.showMessageDialog(this, "首次运行时间格式不符合要求，格式应为：yyyy-MM-dd HH:mm");
            return;
        }

        try
        {
            // The formatted result is discarded. Only the IllegalArgumentException matters, and it
            // is reported as a format error.
            sdf.format(new Date(uftime.getMillis()));
        } catch (IllegalArgumentException e)
        {
            JOptionPane.showMessageDialog(this, "首次运行时间格式不符合要求，格式应为：yyyy-MM-dd HH:mm");
            return;
        }

        // Rebuilt on each OK. If the right list is empty, the set stays empty and the dialog stays
        // open.
        selectedModules = new HashSet<String>();
        @SuppressWarnings("unchecked")
        Enumeration elems = ((DefaultListModel) rightList.getModel()).elements();
        if (!elems.hasMoreElements()) {
            JOptionPane.showMessageDialog(this, "请至少选择一个模块进行分析");
            return;
        }

        while (elems.hasMoreElements())
        {
            // Each right-list summary is turned into its file name through dataMap. Two summaries
            // that map to the same file name collapse into one entry.
            selectedModules.add(dataMap.get(elems.nextElement()));
        }


        // The flag is set before dispose so the caller sees true once the dialog closes.
        isOK = true;
        this.dispose();

    }

    /**
     * Adds each configured source name to the combo box in array order.
     */
    private void initDataSourceList()
    {
        for (String name : this.dataSrcNames)
        {
            dataSrcComboBox.addItem(name);
        }
    }

    
    /**
     * Moves items between the two lists. isAll moves every item, and left2right picks the
     * direction.
     */
    private void listItemMove(boolean isAll, boolean left2right)
    {
        JList srcList = null;
        JList destList = null;
        if (left2right) {
            srcList = leftList;
            destList = rightList;
        } else {
            srcList = rightList;
            destList = leftList;
        }
            
        DefaultListModel srcListModel = (DefaultListModel) srcList.getModel();
        DefaultListModel destListModel = (DefaultListModel) destList.getModel();

        //移动全部
        if (isAll)
        {
            @SuppressWarnings("unchecked")
            Enumeration elems = srcListModel.elements();
            // Copies every element in order to the end of the destination list, then empties the
            // source list in one step.
            while (elems.hasMoreElements())
            {
                String module = (String) elems.nextElement();
                destListModel.addElement(module);
            }
            srcListModel.clear();
            return;
        }

        //移动选中的项目
        if (srcList.getSelectedIndex() == -1) {
            return;
        }
        
        destListModel.addElement(srcList.getSelectedValue());
        srcListModel.remove(srcList.getSelectedIndex());
        
    }

    /**
     * Fills the left list from the module records. A null or empty array just clears the list.
     */
    private void initLeftList(HashVO[] moduleVOs)
    {
        DefaultListModel listModel = (DefaultListModel) leftList.getModel();

        if (Toolkit.isEmpty(moduleVOs))
        {
            listModel.clear();
            return;
        }

        dataMap = new HashMap<String, String>();

        for (HashVO vo : moduleVOs)
        {
            String name = vo.getStringValue("module-summary");
            String value = vo.getStringValue("filename");
            // If two records share a summary, both appear in the list, but the later file name
            // wins in the map.
            dataMap.put(name, value);
            listModel.addElement(name);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        // Both lists are cleared first, so modules chosen for a previous source never carry over.
        DefaultListModel leftListModel = (DefaultListModel) leftList.getModel();
        leftListModel.clear();

        DefaultListModel rightListModel = (DefaultListModel) rightList.getModel();
        rightListModel.clear();

        String dataSrcName = (String) e.getItem();
        if (Toolkit.isEmpty(dataSrcName)) {
            return;
        }

        HashVO[] vos = null;

        try
        {
            // If the remote call fails, its message is shown for the selected source and vos stays
            // null, which leaves the left list empty.
            vos = (HashVO[]) handler.callRemoteMethod("getAllModules", new Object[] { dataSrcName }, new Class[] { String.class });
        } catch (RemoteException e1)
        {
            e1.printStackTrace();
            // Only the SELECTED event shows the error, so one change of source gives at most one
            // message box.
            if (e.getStateChange() == ItemEvent.SELECTED)
                JOptionPane.showMessageDialog(this, e1.getMessage());
        }

        initLeftList(vos);

        // Written on every event, so after a change it holds the newly selected source.
        this.selectDataSrc = (String) e.getItem();

    }
    
    public boolean isOK()
    {
        return isOK;
    }

    /**
     * Builds the run parameters from the state onOK left behind. It returns null when
     * Toolkit.isEmpty judges selectedModules empty.
     */
    public BPRExecParaVO getParaVO()
    {
        if (Toolkit.isEmpty(selectedModules)) {
            return null;
        }
        
        BPRExecParaVO paraVO = new BPRExecParaVO();

        paraVO.setDataSrcName(selectDataSrc);
        paraVO.setSelectXmlFileNameSet(selectedModules);
        // This is the field's raw text, not the current time that onOK substitutes for an
        // immediate run; the immediate flag is passed on its own.
        paraVO.setExecTime(txtExecTime.getText());
        paraVO.setExecImmediate(cbxImmediate.isSelected());
        paraVO.setSendMail(cbxSendMail.isSelected());
        // The address text is passed even when sending mail is off; the send-mail flag tells the
        // two cases apart.
        paraVO.setMailAddrs(txtEmailAddrs.getText());

        return paraVO;
    }

    @Override
    public void stateChanged(ChangeEvent e)
    {
        if (e.getSource().equals(cbxImmediate))
        {
            // Immediate execution disables the time field, but its text is kept.
            if (this.cbxImmediate.isSelected())
            {
                txtExecTime.setEnabled(false);
            } else
            {
                txtExecTime.setEnabled(true);
            }
        } else if (e.getSource().equals(cbxSendMail))
        {
            if (this.cbxSendMail.isSelected())
            {
                // The address box is still disabled only on the event that ticks the box, so the
                // stored addresses are filled in once and what the user types then stays.
                if (!this.txtEmailAddrs.isEnabled() && !Toolkit.isEmpty(mailList) && mailList.size() > 0)
                {
                    String addrs = "";
                    for (String s : mailList)
                    {
                        // Each address gets a trailing separator. For example, the set {a, b}
                        // gives "a;b;", in the set's iteration order.
                        addrs += s + ";";
                    }
                    this.txtEmailAddrs.setText(addrs);
                }
                this.txtEmailAddrs.setEnabled(true);
            } else
            {
                // Unticking disables the box but keeps whatever text it holds.
                this.txtEmailAddrs.setEnabled(false);
            }
        }
    }

}
