package com.lanrovo.calltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends AppTestBase {

	@Test
	public void loginOpensMain() {
		dispatch.addPassenger("0912000001", "abc123", "王小明", "ming@example.com");
		Main main = login("0912000001", "abc123");
		assertTrue(main != null);
		assertEquals("0912000001", NetworkService.PhoneNum);
		assertEquals(3, NetworkService.listFleet.size());
	}
}
