package nc.ui.pub;

import java.util.EventObject;

/**
 * Stand-in for the NC platform's button event: the button that was clicked.
 */
public class ButtonEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private ButtonObject button;

	public ButtonEvent(Object source, ButtonObject button) {
		super(source);
		this.button = button;
	}

	public ButtonObject getButtonObject() {
		return button;
	}
}
