package nc.ui.pub;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the NC platform's toolbar button: a name (also the dispatch key), a hint, a code
 * and its child buttons, which the main window shows as a drop-down menu.
 */
public class ButtonObject {
	private String name;
	private String hint;
	private String code;
	private List<ButtonObject> children = new ArrayList<ButtonObject>();

	public ButtonObject(String name, String hint, String code) {
		this.name = name;
		this.hint = hint;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public String getHint() {
		return hint;
	}

	public String getCode() {
		return code;
	}

	public void addChildButton(ButtonObject child) {
		children.add(child);
	}

	public ButtonObject[] getChildButtonGroup() {
		return children.toArray(new ButtonObject[children.size()]);
	}
}
