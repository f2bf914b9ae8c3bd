/*
 * Gives the client monitor screen its toolbar buttons, its icon and one reused ClientEventHandler;
 * the three buttons made with getBtn carry the names that ClientEventHandler.buttonClicked
 * dispatches on.
 */
package nc.monitor.ui.client;

import javax.swing.Icon;

import nc.monitor.pub.Toolkit;
import nc.monitor.ui.pub.DefaultController;
import nc.ui.pub.ButtonObject;

public class ClientController extends DefaultController {

	private ClientEventHandler eventHandler = null;



	@Override
	public ButtonObject[] getButtons() {
		return new ButtonObject[] {
				BOCONFIG,
				BOTOOL,
				getBtn("刷新"),
				getBtn("显示过滤"),
				getBtn("清空"),
				BOEXIT
				};
	}

	@Override
	public ClientEventHandler getEventHandler() {
		if (eventHandler==null){
			eventHandler = new ClientEventHandler();
		}
		return eventHandler;
	}

	@Override
	public Icon getIcon() {
		return Toolkit.getIcon("image/client.png");
	}

    

}
