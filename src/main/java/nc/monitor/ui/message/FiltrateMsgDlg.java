/*
 * Collects message filter criteria: a begin time and end time (defaulting to 24 hours ago and
 * now), a message source, and whether a snapshot exists. The constructor builds every widget
 * before any getter is called. The OK button sets the isOk flag and disposes the dialog; Cancel
 * and the close box only dispose it. A caller reads isOk after the dialog closes and, when it is
 * true, reads the getters, which return the raw field text, the selected source and a snapshot
 * condition fragment.
 */
package nc.monitor.ui.message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class FiltrateMsgDlg extends JDialog
{

	private static final long serialVersionUID = -4066452063300029294L;
	private JTextField beginTimeTx = null, endTimeTx = null;
	private JComboBox msgTypeCbx = null;
	private JRadioButton yesRb = null, noRb = null, allRb = null;
	/**
	 * Set only by the OK button; it stays false when the dialog is cancelled or closed.
	 */
	private boolean isOk = false;
	/**
	 * Shared as both preferred and maximum size, so the vertical Box keeps each input at 160 by 20
	 * instead of stretching it.
	 */
	private Dimension d = new Dimension(160, 20);

	public FiltrateMsgDlg(JFrame mf)
	{
		super(mf);
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(getBox(), BorderLayout.CENTER);
		pnl.add(getBtnPnl(), BorderLayout.SOUTH);
		this.setContentPane(pnl);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLocation(250, 100);

	}

	private Box getLbBox()
	{
		Box lbBox = Box.createVerticalBox();
		int strut = 15;
		lbBox.add(new JLabel("开始时间："));
		lbBox.add(Box.createVerticalStrut(strut));
		lbBox.add(new JLabel("结束时间："));
		lbBox.add(Box.createVerticalStrut(strut));
		lbBox.add(new JLabel("消息来源："));
		lbBox.add(Box.createVerticalStrut(strut));
		lbBox.add(new JLabel("是否有快照："));
		return lbBox;
	}

	private Box getRightBox()
	{
		Box rBox = Box.createVerticalBox();
		rBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		int strut = 11;
		rBox.add(this.getBeginTimeTx());
		rBox.add(Box.createVerticalStrut(strut));
		rBox.add(this.getEndTimeTx());
		rBox.add(Box.createVerticalStrut(strut));
		rBox.add(this.getMsgTypeCbx());
		rBox.add(Box.createVerticalStrut(strut));
		rBox.add(this.getRadioPnl());
		return rBox;
	}

	private JTextField getBeginTimeTx()
	{
		if (beginTimeTx == null)
		{
			beginTimeTx = new JTextField();
			beginTimeTx.setPreferredSize(d);
			beginTimeTx.setMaximumSize(d);
			beginTimeTx.setAlignmentX(Component.LEFT_ALIGNMENT);
			// One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. The L suffix makes the
			// product a long.
			long time = new Date().getTime() - 1000L * 60 * 60 * 24;
			// The text is only prefilled in this pattern; getBeginTime and getEndTime return
			// whatever the user typed, without parsing it.
			String ftime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
			beginTimeTx.setText(ftime);
		}
		return beginTimeTx;
	}

	private JTextField getEndTimeTx()
	{
		if (endTimeTx == null)
		{
			endTimeTx = new JTextField();
			endTimeTx.setPreferredSize(d);
			endTimeTx.setMaximumSize(d);
			endTimeTx.setAlignmentX(Component.LEFT_ALIGNMENT);
			String ftime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			endTimeTx.setText(ftime);
		}
		return endTimeTx;
	}

	private JPanel getRadioPnl()
	{
		JPanel pnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		pnl.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Unlike the other getters this one builds new buttons on every call; the constructor
		// calls it once. The unrestricted option is preselected, so getSnapshot returns null by
		// default.
		allRb = new JRadioButton("不限");
		yesRb = new JRadioButton("是");
		noRb = new JRadioButton("否");
		ButtonGroup bg = new ButtonGroup();
		bg.add(allRb);
		bg.add(yesRb);
		bg.add(noRb);
		pnl.add(allRb);
		pnl.add(yesRb);
		pnl.add(noRb);
		allRb.setSelected(true);
		return pnl;
	}

	private JComboBox getMsgTypeCbx()
	{
		if (msgTypeCbx == null)
		{
			msgTypeCbx = new JComboBox();
			msgTypeCbx.setPreferredSize(d);
			msgTypeCbx.setMaximumSize(d);
			// The items are service names offered as the message source; all is added first and is
			// therefore the initial selection, so getMsgType never sees an empty combo box.
			msgTypeCbx.addItem("all");
			msgTypeCbx.addItem("processmonitor");
			msgTypeCbx.addItem("dbmonitor");
			msgTypeCbx.addItem("mwmonitor");
			msgTypeCbx.addItem("patchmanager");
			msgTypeCbx.addItem("privilegemanager");
			msgTypeCbx.addItem("processmonitor");
			msgTypeCbx.addItem("cpumonitor");
			msgTypeCbx.addItem("memorymonitor");
			msgTypeCbx.addItem("messageprocessor");
			msgTypeCbx.setAlignmentX(Component.LEFT_ALIGNMENT);
		}
		return msgTypeCbx;
	}

	private Box getBox()
	{
		Box centerBox = Box.createHorizontalBox();
		// The empty border leaves 30 pixels above, 10 below and 70 on each side around the labels
		// and inputs.
		centerBox.setBorder(BorderFactory.createEmptyBorder(30, 70, 10, 70));
		centerBox.add(this.getLbBox());
		centerBox.add(this.getRightBox());
		return centerBox;
	}

	private JPanel getBtnPnl()
	{
		JPanel btnPnl = new JPanel(new FlowLayout(FlowLayout.CENTER, 30, 10));
		JButton okBtn = new JButton("确定");
		JButton cancelBtn = new JButton("取消");
		okBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The flag is set before dispose, so it is already true when the caller resumes
				// and checks isOk.
				FiltrateMsgDlg.this.setOk(true);
				FiltrateMsgDlg.this.dispose();
			}
		});
		cancelBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				FiltrateMsgDlg.this.dispose();
			}
		});
		btnPnl.add(okBtn);
		btnPnl.add(cancelBtn);
		return btnPnl;
	}

	public String getBeginTime()
	{
		return beginTimeTx.getText();
	}

	public String getEndTime()
	{
		return endTimeTx.getText();
	}

	public String getMsgType()
	{
		return msgTypeCbx.getSelectedItem().toString();
	}

	public boolean isOk()
	{
		return isOk;
	}

	public String getSnapshot()
	{
		// Returns a comparison fragment for the snapshot column. The unrestricted option gives
		// null (no condition), yes gives <> 'N/A' and no gives ='N/A', so 'N/A' marks a message
		// without a snapshot.
		if (allRb.isSelected())
		{
			return null;
		}else
			if (yesRb.isSelected())
			{
				return "<> 'N/A' ";
			}else
			{
				return "='N/A' ";
			}
	}

	public void setOk(boolean isOk)
	{
		this.isOk = isOk;
	}
}
