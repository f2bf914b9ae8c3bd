/*
 * Edits the schedule for automatic report generation, held in a HashVO under four keys. The
 * constructor keeps the given config, builds the widgets, adds listeners and then fills the fields
 * from the config. The enable checkbox switches whether the three inputs can be edited. OK checks
 * the inputs, replaces retVO with a new HashVO holding the entered values, sets isOK and closes.
 * Cancel closes with retVO still the config that was passed in, so callers check isOK() before
 * using getRetVO().
 */
package nc.bpr.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;

/**
 * 设置自动定时生成报告的调度表。
 */
public class BPRScheduleDialog extends JDialog implements ChangeListener, ActionListener
{
    private static final long serialVersionUID = 2004459078441008052L;
    
    private JTextField txtFirstTime;
    private JTextField txtInterval;
    private JCheckBox cbxEnableSchedule;
    private JTextPane txtEmail;
    
    private JButton btnOK;
    private JButton btnCancel;

    private boolean isOK = false;
    
    /**
     * Holds the passed-in config until OK replaces it with the entered values.
     */
    private HashVO retVO = null;

    
    /**
     * The order matters: initialize creates the widgets that the other two methods use. Listeners
     * are added before initData so that setSelected(true) fires stateChanged and enables the
     * fields, which start disabled.
     */
    public BPRScheduleDialog(HashVO cfgVO)
    {
        retVO = cfgVO;
        initialize();
        initListeners();
        initData();
    }
    
    private void initListeners()
    {
        cbxEnableSchedule.addChangeListener(this);
        btnOK.addActionListener(this);
        btnCancel.addActionListener(this);
    }
    
    private void initData()
    {
        String enable = retVO.getStringValue("BPR_SCHEDULE_ENABLE");
        // Only "Y" turns the schedule on; any other value, including a missing one, leaves it off.
        if ("Y".equals(enable))
        {
            cbxEnableSchedule.setSelected(true);
        } else
        {
            cbxEnableSchedule.setSelected(false);
        }
        
        // The three values go into the fields as stored, with no format check.
        txtFirstTime.setText(retVO.getStringValue("BPR_SCHEDULE_FIRST_RUN_TIME"));
        txtInterval.setText(retVO.getStringValue("BPR_SCHEDULE_INTERVAL_HOURS"));
        txtEmail.setText(retVO.getStringValue("BPR_SCHEDULE_EMAIL_ADDR"));
    }

    private void initialize()
    {
        getContentPane().setLayout(null);
        setSize(467, 353);
        setLocation(350, 250);
        
        cbxEnableSchedule = new JCheckBox("启用调度");
        cbxEnableSchedule.setBounds(6, 6, 103, 23);
        getContentPane().add(cbxEnableSchedule);
        
        JPanel panel = new JPanel();
        panel.setBorder(new TitledBorder(null, "生成报告任务设置", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        panel.setBounds(6, 35, 435, 62);
        getContentPane().add(panel);
        panel.setLayout(null);
        
        JLabel label = new JLabel("首次");
        label.setBounds(10, 32, 24, 15);
        panel.add(label);
        
        txtFirstTime = new JTextField();
        txtFirstTime.setEnabled(false);
        txtFirstTime.setBounds(38, 29, 110, 21);
        panel.add(txtFirstTime);
        txtFirstTime.setColumns(10);
        
        JLabel label_1 = new JLabel("运行，之后每隔");
        label_1.setBounds(158, 32, 84, 15);
        panel.add(label_1);
        
        txtInterval = new JTextField();
        txtInterval.setEnabled(false);
        txtInterval.setBounds(252, 29, 41, 21);
        panel.add(txtInterval);
        txtInterval.setColumns(10);
        
        JLabel label_2 = new JLabel("小时运行一次");
        label_2.setBounds(303, 32, 72, 15);
        panel.add(label_2);
        
        JPanel panel_1 = new JPanel();
        panel_1.setBorder(new TitledBorder(null, "Email订阅设置", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        panel_1.setBounds(6, 107, 435, 146);
        getContentPane().add(panel_1);
        panel_1.setLayout(null);
        
        JLabel lblNewLabel = new JLabel("请录入订阅BPR的邮箱，如果有多个，请以分号(;)隔开");
        lblNewLabel.setBounds(10, 23, 298, 15);
        panel_1.add(lblNewLabel);
        
        txtEmail = new JTextPane();
        txtEmail.setEnabled(false);
        txtEmail.setBounds(10, 48, 415, 88);
        panel_1.add(txtEmail);
        
        btnOK = new JButton("确定");
        btnOK.setBounds(132, 282, 93, 23);
        getContentPane().add(btnOK);
        
        btnCancel = new JButton("取消");
        btnCancel.setBounds(235, 282, 93, 23);
        getContentPane().add(btnCancel);
    }

    @Override
    public void stateChanged(ChangeEvent e)
    {
        // Reads the checkbox's current state rather than the event, so repeated change events just
        // apply the same state again.
        if (cbxEnableSchedule.isSelected())
        {
            scheduleEnable(true);
        } else
        {
            scheduleEnable(false);
        }
    }
    
    /**
     * Switches editing for all three inputs together.
     */
    private void scheduleEnable(boolean enable)
    {
        txtFirstTime.setEnabled(enable);
        txtInterval.setEnabled(enable);
        txtEmail.setEnabled(enable);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource().equals(btnOK))
        {
            boolean enable = cbxEnableSchedule.isSelected();
            String first = txtFirstTime.getText();
            String email = txtEmail.getText();
            
            // When scheduling is enabled, the first-run time, the interval and the email text are
            // required. Values are stored as typed even when scheduling is off.
            if (enable && (Toolkit.isEmpty(first) || Toolkit.isEmpty(txtInterval.getText()) || Toolkit.isEmpty(email)))
            {
                JOptionPane.showMessageDialog(this, "请设置首次运行时间和运行间隔时间");
                return;
            }
            
            // A new object is built, so the cfgVO passed to the constructor is not written to.
            retVO = new HashVO();
            // "Y" or "N", the same encoding that initData reads.
            retVO.setAttributeValue("BPR_SCHEDULE_ENABLE", cbxEnableSchedule.isSelected() ? "Y" : "N");
            retVO.setAttributeValue("BPR_SCHEDULE_FIRST_RUN_TIME", txtFirstTime.getText());
            retVO.setAttributeValue("BPR_SCHEDULE_INTERVAL_HOURS", txtInterval.getText());
            retVO.setAttributeValue("BPR_SCHEDULE_EMAIL_ADDR", txtEmail.getText());
            
            // The flag is set before dispose so the caller sees it once the dialog closes.
            isOK = true;
            this.dispose();
            return;
        }
        
        if (e.getSource().equals(btnCancel))
        {
            this.dispose();
        }
    }

    public boolean isOK()
    {
        return isOK;
    }
    
    public HashVO getRetVO()
    {
        return retVO;
    }
}
