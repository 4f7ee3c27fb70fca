/*
 * Creates a Host before each test and stops its backend after it, so every Robolectric test starts
 * from a fresh data copy.
 */
package com.belsavex;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test runs with its own Host. */
@RunWith(RobolectricTestRunner.class)
abstract class HostedTest {
	Host host;

	@Before
	public void startHost() throws Exception {
		host = new Host();
	}

	@After
	public void stopHost() {
		host.stop();
	}
}
