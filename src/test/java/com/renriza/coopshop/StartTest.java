package com.renriza.coopshop;

import static org.junit.Assert.assertNotNull;

import com.renriza.coopshop.tablet.TabWelcomeActivity;

import org.junit.Test;

import renriza.coop.R;

public class StartTest extends ShopTestBase {

	@Test
	public void launcherOpensWelcomeOnPhone() {
		WelcomeActivity welcome = next(launch(false), WelcomeActivity.class);
		assertNotNull(welcome.findViewById(R.id.welcomeView));
	}

	@Test
	public void launcherOpensWelcomeOnTablet() {
		TabWelcomeActivity welcome = next(launch(true), TabWelcomeActivity.class);
		assertNotNull(welcome.findViewById(R.id.tab_welcomeView));
	}
}
