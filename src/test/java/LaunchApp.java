import com.pelrilin.android.application.cameraportal.AppRun;
import com.pelrilin.android.application.cameraportal.LoginActivity;

import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import portalstub.PortalServer;

/**
 * The start: mvn -q test -Dtest=LaunchApp. Starts the portal stand-in, points the app at it,
 * launches LoginActivity as the device would, prints the tabs and saves the window to
 * target/launch.png. Surefire's default patterns skip it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		PortalServer portal = new PortalServer();
		portal.start();
		try {
			AppRun.pointAtPortal(portal);
			LoginActivity tabs = Robolectric.buildActivity(LoginActivity.class).setup().get();
			AppRun.idle();
			TabWidget widget = tabs.getTabWidget();
			for (int i = 0; i < widget.getTabCount(); i++) {
				TextView title = (TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title);
				System.out.println("tab " + i + ": " + title.getText());
			}
			System.out.println("current tab: " + tabs.getTabHost().getCurrentTabTag());
			AppRun.screenshot(tabs.getWindow().getDecorView(), "target/launch.png");
			System.out.println("saved target/launch.png");
		} finally {
			portal.stop();
		}
	}
}
