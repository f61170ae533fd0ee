/*
 * Checks the manual viewer, which has a DrawerLayout index, a WebView that the activity fills
 * through loadDataWithBaseURL, and menu items for the next and previous page. A page is chosen by
 * the "page" intent extra, by an index click, by a menu item, or by a URL that the WebViewClient
 * intercepts. shown() reads the last HTML string handed to the WebView, so checks look at page
 * text rather than anything drawn on screen.
 */
package com.quavidor.dl2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManualActivityTest {

	private static ManualActivity open(Intent intent) {
		ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, intent).setup().get();
		// The drawer slides open or shut, so its state is checked only after it settles.
		settle(manual);
		return manual;
	}

	/** Lets the drawer finish sliding. */
	private static void settle(ManualActivity manual) {
		DrawerLayout drawer = (DrawerLayout) manual.findViewById(R.id.drawer_layout);
		// 60 rounds of 16 ms cover about 960 ms of looper time, and computeScroll is called
		// directly so the drawer's scroller steps forward on each round.
		for (int i = 0; i < 60; i++) {
			drawer.computeScroll();
			Harness.idleFor(16);
		}
	}

	private static String shown(ManualActivity manual) {
		// Dereferences the last loadDataWithBaseURL call, so it fails if nothing has been loaded
		// yet.
		return shadowOf((WebView) manual.findViewById(R.id.manual_webview)).getLastLoadDataWithBaseURL().data;
	}

	private static boolean drawerOpen(ManualActivity manual) {
		return ((DrawerLayout) manual.findViewById(R.id.drawer_layout)).isDrawerOpen(manual.findViewById(R.id.left_drawer));
	}

	@Test
	public void withoutAPageTheIndexOpensOnTheStartPage() {
		// With no page extra, the drawer starts open on the start page; that page links the
		// stylesheet, has no nav block, and the forward item is hidden.
		ManualActivity manual = open(new Intent());
		assertTrue(drawerOpen(manual));
		String page = shown(manual);
		assertTrue(page.contains("<h1>DL2000 Manual</h1>"));
		assertTrue(page.contains("href=\"styles.css\""));
		assertFalse(page.contains("class=\"nav\""));
		Menu menu = shadowOf(manual).getOptionsMenu();
		assertFalse(menu.findItem(R.id.navigate_forward).isVisible());
	}

	@Test
	public void anIndexEntryShowsItsPageAndClosesTheIndex() {
		ManualActivity manual = open(new Intent());
		ListView index = (ListView) manual.findViewById(R.id.left_drawer);
		// Position 3, the fourth index entry, opens its page; settle runs again so the drawer can
		// finish closing.
		index.performItemClick(null, 3, 3);
		settle(manual);
		assertTrue(shown(manual).contains("<h1>Review safety information</h1>"));
		assertFalse(drawerOpen(manual));
		assertTrue(shadowOf(manual).getOptionsMenu().findItem(R.id.navigate_forward).isVisible());
	}

	@Test
	public void nextAndPreviousFollowThePage() {
		// A named page extra opens that page with the drawer closed; forward and then back twice
		// ends one page before it, so both items follow a fixed page order.
		ManualActivity manual = open(new Intent().putExtra("page", "20101215205637247.htm"));
		assertFalse(drawerOpen(manual));
		assertTrue(shown(manual).contains("<h1>Pulse customization safety</h1>"));
		shadowOf(manual).clickMenuItem(R.id.navigate_forward);
		assertTrue(shown(manual).contains("<h1>DL2000 receiver and remote control</h1>"));
		shadowOf(manual).clickMenuItem(R.id.navigate_back);
		shadowOf(manual).clickMenuItem(R.id.navigate_back);
		assertTrue(shown(manual).contains("<h1>Basic safety guide</h1>"));
	}

	@Test
	public void linksOpenManualPagesOrTheBrowser() {
		ManualActivity manual = open(new Intent().putExtra("page", "2012251554185.htm"));
		WebView web = (WebView) manual.findViewById(R.id.manual_webview);
		// The client is called as the WebView would call it for a link: manual asset URLs load in
		// place, and a #fragment still resolves to its page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/html/201225163528994.htm");
		assertTrue(shown(manual).contains("<h1>LED indicators</h1>"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/html/2012251554185.htm#top");
		assertTrue(shown(manual).contains("<h1>DreamLover 2000</h1>"));
		// a page that is not there leaves the one shown
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/html/gone.htm");
		assertTrue(shown(manual).contains("<h1>DreamLover 2000</h1>"));
		// Other schemes become an activity start with the URL as data; the http link uses
		// ACTION_VIEW.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:support@example.com");
		assertEquals("mailto:support@example.com", shadowOf(manual).getNextStartedActivity().getDataString());

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.com/");
		Intent browser = shadowOf(manual).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/", browser.getDataString());
	}
}
