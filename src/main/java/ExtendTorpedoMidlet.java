/*
 * Wraps the game's MIDlet so that, depending on advSlip.isStartScreen(), startup can show the
 * advSlip screen before the game, whose screen is remembered in originCanvas. startOriginApp
 * brings that remembered screen back, starting the game first if none was captured, and
 * destroyOriginApp forwards to destroyApp(true).
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import main.Main;

public class ExtendTorpedoMidlet extends Main {
	AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
	Displayable	originCanvas = Display.getDisplay(this).getCurrent(); 
	public void destroyApp(boolean arg0) {
		super.destroyApp(arg0);
	}

	public void pauseApp() {
		super.pauseApp();
	}

	public void startApp() 
	{	
		Displayable temp = Display.getDisplay(this).getCurrent();
		// Once advSlip itself has been captured as the original screen, every later start goes
		// straight to the game.
		if(originCanvas == advSlip)
		{
			super.startApp();
			return;
		}
		if(temp != null && originCanvas == null)
			originCanvas = temp;
		boolean flag = advSlip.isStartScreen();
		if(flag)
			Display.getDisplay(this).setCurrent(advSlip);
		else
			super.startApp();

	}
	
	public void startOriginApp()
	{
		if(originCanvas == null)
		{
			super.startApp();
			originCanvas = Display.getDisplay(this).getCurrent();
			while(originCanvas == advSlip)	 // 避免获取广告帧
				originCanvas = Display.getDisplay(this).getCurrent();	
		}
		Display.getDisplay(this).setCurrent(originCanvas);
		if(!originCanvas.isShown())
			super.startApp();	
	}
	
	public void destroyOriginApp()
	{
		destroyApp(true);
	}
	
}
