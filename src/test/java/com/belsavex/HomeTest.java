package com.belsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private HomeActivity launch() {
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
		return host.start(HomeActivity.class, launch);
	}

	@Test
	public void launcherOpensHomeWithFourSlidesAndCounter() {
		HomeActivity home = launch();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("1/4", Host.text(home, R.id.txtScreenNumber));
		pager.setCurrentItem(2);
		host.idle();
		assertEquals("3/4", Host.text(home, R.id.txtScreenNumber));
		assertTrue(Host.text(home, R.id.performanceText).contains("~85%"));
	}

	@Test
	public void performanceTableComesFromTheBackend() {
		HomeActivity home = launch();
		assertEquals(1, host.requests("GET /api/Results").size());
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
		host.idle();
		assertEquals("284", Host.text(home, R.id.rowBets30));
		assertEquals("92", Host.text(home, R.id.rowWin80));
		assertTrue(CommonUtilities.getSharedPref(home, "Performance").contains("\"Bets\":51"));
	}
}
