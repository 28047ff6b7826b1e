package com.aldemex.ng.mgb;

import static org.junit.Assert.assertEquals;

import com.bellevan.mgb.R;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void firstLaunchOpensHomeWithBundledEventsByImportance() throws Exception {
		Inicio home = launch();
		assertEquals(3, home.vpager.getAdapter().getCount());
		idle(500);
		assertEquals("Light and Space", text(home.vpager.getChildAt(0), R.id.idesc_titulo));
	}
}
