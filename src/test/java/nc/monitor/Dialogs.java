/*
 * Lets tests drive Swing dialogs and buttons without a person. await starts an action on a fresh
 * thread and polls the window list for a dialog that was not open before. pane, answer, message
 * and fill close JOptionPane dialogs by setting the pane's value. find walks a container tree and
 * collects the components of a type. A JOptionPane dialog blocks the thread that shows it, so
 * actions that open one must run off the test thread, through await or press.
 */
package nc.monitor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Answers the dialogs a user action opens, so that no test waits for a person.
 */
public class Dialogs {
	/** Runs the action on its own thread and returns the first new dialog that shows. */
	public static JDialog await(Runnable action) throws Exception {
		// Snapshot of the open windows, so that a dialog left open earlier is not taken for the
		// new one.
		List<Window> before = Arrays.asList(Window.getWindows());
		new Thread(action).start();
		// 200 polls of 50 ms give the dialog about 10 seconds to appear.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !before.contains(w))
					return (JDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog showed");
	}

	public static JOptionPane pane(JDialog d) {
		// Takes the first JOptionPane in find's order; a dialog without one throws
		// IndexOutOfBoundsException.
		return find(d, JOptionPane.class).get(0);
	}

	/** Closes an option dialog with the given answer (JOptionPane.OK_OPTION, or an input value). */
	public static void answer(JDialog d, Object value) {
		JOptionPane pane = pane(d);
		// An Integer is taken as the chosen option itself, such as OK_OPTION. Any other value is
		// an input answer: it is stored as the input value, and the dialog is then closed with OK.
		if (!(value instanceof Integer)) {
			pane.setInputValue(value);
			value = JOptionPane.OK_OPTION;
		}
		// Setting the value is what ends the dialog's wait and hides it.
		pane.setValue(value);
	}

	/** Runs the action, reads the message of the dialog it shows and closes it. */
	public static String message(Runnable action) throws Exception {
		JDialog d = await(action);
		// The message is read before answering, because answering closes the dialog.
		String msg = String.valueOf(pane(d).getMessage());
		answer(d, JOptionPane.OK_OPTION);
		return msg;
	}

	/** Fills the text fields of a form dialog in order and presses OK. */
	public static void fill(JDialog d, String... values) {
		List<JTextField> fields = find(d, JTextField.class);
		// The values fill the first values.length fields in find's order, and any further fields
		// keep their text; more values than fields throws.
		for (int i = 0; i < values.length; i++)
			fields.get(i).setText(values[i]);
		answer(d, JOptionPane.OK_OPTION);
	}

	/** The button with the text (or tool tip). */
	public static AbstractButton button(Container c, String text) {
		// The first match in find's order wins, and the text must match exactly, including spaces.
		for (AbstractButton b : find(c, AbstractButton.class))
			if (text.equals(b.getText()) || text.equals(b.getToolTipText()))
				return b;
		throw new AssertionError(text);
	}

	/** Clicks as the user does, on the event thread, without waiting for what the click opens. */
	public static void press(AbstractButton b) {
		// invokeLater returns at once, so a click that opens a modal dialog does not block the
		// test thread.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Clicks on the event thread and waits until the click's action has run. */
	public static void pressed(AbstractButton b) throws Exception {
		// invokeAndWait blocks until doClick returns, so this must not be used for a click that
		// opens a modal dialog.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	public static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			// Each child is checked before its own children are searched, so a parent comes before
			// its descendants and siblings keep getComponents order.
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}
}
