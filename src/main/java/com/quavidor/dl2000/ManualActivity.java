package com.quavidor.dl2000;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Manual viewer: a drawer index of bundled HTML pages, each page rewritten by gotoPage before it
 * is shown in the WebView.
 */
public class ManualActivity extends FragmentActivity implements View.OnClickListener,
ListView.OnItemClickListener {
	private static final String TAG = "ManualActivity";
		
	private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private List<NavigationDrawerItem> mNavItems;
	private WebView mWebView;
	
	// To follow the ordering of previous and next links on the page.
	private String nextPage;
	/**
	 * Both hold the href of the current page's own Next/Previous links and are replaced on every
	 * gotoPage call; an empty string means the page has no such link.
	 */
	private String prevPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual);
		setTitle("DL2000 Manual");
		
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setOnItemClickListener(this);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// The toggle ties the action bar home button to the drawer; the two string resources are
		// its open and close descriptions.
		mDrawerToggle = new ActionBarDrawerToggle(this,                 
				mDrawerLayout,         
				R.drawable.ic_drawer,  
				R.string.app_name,  
				R.string.app_name){  

	        // Restores the activity title and rebuilds the menu so onPrepareOptionsMenu shows the
	        // back/forward items again.
	        public void onDrawerClosed(View view) {
	            setTitle("DL2000 Manual");
	            super.onDrawerClosed(view);
	            invalidateOptionsMenu();
	        }

	        // The menu rebuild hides the back/forward items while the index is showing.
	        public void onDrawerOpened(View drawerView) {
	            super.onDrawerOpened(drawerView);
	            setTitle("Index");
	            invalidateOptionsMenu();
	        }
	    };
	    
	    mDrawerLayout.setDrawerListener(mDrawerToggle);  

		// Construct the corresponding lists.
		mNavItems = new ArrayList<NavigationDrawerItem>();
		
		// TODO: To reduce human error in assigning the corresponding
		// html page and level, next time, create a class, with the html page
		// ID and corresponding title, and get some kind of auto generated
		// level based on the page breadcrumb data.
		
		mNavItems.add(new NavigationDrawerItem("2012251554185.htm", "DreamLover 2000", 0));
		// Getting started.
		mNavItems.add(new NavigationDrawerItem("20101216171034455.htm", "Quick start guide", 1));		
		// Levels drive indentation and text size in NavigationDrawerAdapter, which styles only 0
		// to 5; entries appear in the drawer in the order they are added.
		mNavItems.add(new NavigationDrawerItem("20101217133227420.htm", "ESD damage warning and precautions", 2));
		mNavItems.add(new NavigationDrawerItem("2010121619519717.htm", "Review safety information", 2));
		mNavItems.add(new NavigationDrawerItem("20101216171021351.htm", "Waterproofing test", 2));
		mNavItems.add(new NavigationDrawerItem("2010121618739519.htm", "Inserting and removing the batteries", 2));
		mNavItems.add(new NavigationDrawerItem("20101216201719457.htm", "Device test and walk-through", 2));
		mNavItems.add(new NavigationDrawerItem("20101216194749169.htm", "Learn how to power on the remove control", 3));
		mNavItems.add(new NavigationDrawerItem("20101216201943847.htm", "Test transmission", 3));
		mNavItems.add(new NavigationDrawerItem("20101216205040157.htm", "Learn how to reset the receiver", 3));
		mNavItems.add(new NavigationDrawerItem("2011319143930960.htm", "Test pulse", 3));
		mNavItems.add(new NavigationDrawerItem("20101216213150927.htm", "Basic Functions", 3));
		mNavItems.add(new NavigationDrawerItem("201151903950199.htm", "Web control", 3));
		mNavItems.add(new NavigationDrawerItem("20101218143513697.htm", "Mounting", 2));
		mNavItems.add(new NavigationDrawerItem("20101218142622804.htm", "CB3000 and CB6000 mounting guide", 3));
		mNavItems.add(new NavigationDrawerItem("20122161665050.htm", "Cabling care", 3));
		mNavItems.add(new NavigationDrawerItem("201172783644379.htm", "Arousal Inducer precautions", 3));
		mNavItems.add(new NavigationDrawerItem("20101218143524739.htm", "Other chastity devices", 3));

		// Safety.
		mNavItems.add(new NavigationDrawerItem("20101215204128705.htm", "Safety", 1));		
		mNavItems.add(new NavigationDrawerItem("2010121623566145.htm", "Disclaimer and declaration of non-liability", 2));
		mNavItems.add(new NavigationDrawerItem("20101215204134978.htm", "Basic safety guide", 2));
		mNavItems.add(new NavigationDrawerItem("20101215205637247.htm", "Pulse customization safety", 2));
		
		// DL2000 Components.
		mNavItems.add(new NavigationDrawerItem("2010121523474538.htm", "DL2000 receiver and remote control", 1));
		mNavItems.add(new NavigationDrawerItem("20101216201022226.htm", "Battery life", 2));
		mNavItems.add(new NavigationDrawerItem("20101216201036506.htm", "Maximizing battery life", 3));
		mNavItems.add(new NavigationDrawerItem("2010121601015859.htm", "Signs of a flat battery", 3));
		mNavItems.add(new NavigationDrawerItem("2010121620113114.htm", "Boot-up sequence", 2));
		mNavItems.add(new NavigationDrawerItem("2010121523489471.htm", "Receiver boot-up sequence", 3));
		mNavItems.add(new NavigationDrawerItem("2010121620133639.htm", "Remote control boot-up sequence", 3));

		// DL2000 Functions.
		mNavItems.add(new NavigationDrawerItem("20101215215122204.htm", "DL2000 features", 2));
		// Titles repeat across sections; each entry is identified by its page file, not its title.
		mNavItems.add(new NavigationDrawerItem("20101216212258290.htm", "Basic Functions", 3));
		mNavItems.add(new NavigationDrawerItem("2010121823515291.htm", "Key sequences", 3));
		mNavItems.add(new NavigationDrawerItem("2010121522483464.htm", "Pulsed timers", 3));
		mNavItems.add(new NavigationDrawerItem("20101215215443275.htm", "Arousal induction", 3));
		mNavItems.add(new NavigationDrawerItem("20101215234148940.htm", "Pager", 3));
		mNavItems.add(new NavigationDrawerItem("20101215234335565.htm", "Reset", 3));
		mNavItems.add(new NavigationDrawerItem("20101215215154474.htm", "Silent commands", 3));
		mNavItems.add(new NavigationDrawerItem("20101215235951409.htm", "Tools button operation", 3));
		mNavItems.add(new NavigationDrawerItem("201161121520280.htm", "Penis detector", 3));
		mNavItems.add(new NavigationDrawerItem("201012162314713.htm", "Modes", 3));
		mNavItems.add(new NavigationDrawerItem("20101215202340884.htm", "DL2000 Receiver Modes", 4));
		mNavItems.add(new NavigationDrawerItem("2010121521393465.htm", "Freeze", 5));
		mNavItems.add(new NavigationDrawerItem("20101215214244693.htm", "Canine mode", 5));
		mNavItems.add(new NavigationDrawerItem("201012152159534.htm", "Leash mode", 5));
		mNavItems.add(new NavigationDrawerItem("20101215213559598.htm", "Penis Slap Amplifier", 5));
		mNavItems.add(new NavigationDrawerItem("20101216231484.htm", "DL2000 Remote Control modes", 4));
		mNavItems.add(new NavigationDrawerItem("201012162352808.htm", "Listen mode", 5));
		mNavItems.add(new NavigationDrawerItem("201012162739491.htm", "Leash mode", 5));
		mNavItems.add(new NavigationDrawerItem("20101218231811883.htm", "PC remote mode", 5));
		mNavItems.add(new NavigationDrawerItem("20101218225714823.htm", "Safe mode", 5));

		// Trouble-shooting.
		mNavItems.add(new NavigationDrawerItem("20101216202548629.htm", "Trouble-shooting", 2));
		mNavItems.add(new NavigationDrawerItem("2011325131656228.htm", "Arousal inducer issues", 3));
		mNavItems.add(new NavigationDrawerItem("20101217142529695.htm", "Remote control doesn't respond", 3));
		mNavItems.add(new NavigationDrawerItem("20101216195835288.htm", "Receiver doesn't respond", 3));
		mNavItems.add(new NavigationDrawerItem("2011325132155707.htm", "Pulse issues", 3));		
		mNavItems.add(new NavigationDrawerItem("20101217161336443.htm", "DL2k-LINK doesn't respond", 3));

		// DL2000 Link
		mNavItems.add(new NavigationDrawerItem("20101215204023602.htm", "DL2K-LINK", 1));
		mNavItems.add(new NavigationDrawerItem("2010121716148197.htm", "Main driver installation", 2));
		mNavItems.add(new NavigationDrawerItem("20101217151715879.htm", "Firmware updater driver installation", 2));
		mNavItems.add(new NavigationDrawerItem("20101215223036723.htm", "Remote Male Management", 2));
		mNavItems.add(new NavigationDrawerItem("201122775512666.htm", "Driver Installation Problems", 2));
		
		// DreamLover ChronoVault
		mNavItems.add(new NavigationDrawerItem("201225155349972.htm", "DreamLover ChronoVault", 0));
		mNavItems.add(new NavigationDrawerItem("201225165054668.htm", "Basic guide", 2));
		mNavItems.add(new NavigationDrawerItem("201225164056945.htm", "Driverless HID device", 2));
		mNavItems.add(new NavigationDrawerItem("201225161255567.htm", "Control panel", 2));
		mNavItems.add(new NavigationDrawerItem("201225163528994.htm", "LED indicators", 2));
		mNavItems.add(new NavigationDrawerItem("201225164316610.htm", "Trouble-shooting", 2));
		mNavItems.add(new NavigationDrawerItem("201225164554258.htm", "Hardware reset switch", 2));
		
		// The list adapter.
		NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(this, mNavItems);   
		
		// Drawer positions map straight onto mNavItems indices, which onItemClick relies on.
		mDrawerList.setAdapter(adapter);
		
		// Shows the home affordance that the drawer toggle intercepts in onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		// Load the webview.
		mWebView = (WebView) findViewById(R.id.manual_webview);
		mWebView.setPadding(0,0,0,0);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setBackgroundColor(Color.parseColor("#A9A9A9"));
		// Without this client, link taps would load pages as they are; the client sends them
		// through gotoPage so they are rewritten too.
		mWebView.setWebViewClient(mWebViewClient);
		
		// Go to the requested page if one was given.
		if (getIntent().getStringExtra("page") != null) {
			// The "page" extra is an asset file name under html/, in the same form as
			// NavigationDrawerItem.mPageName.
			gotoPage(getIntent().getStringExtra("page"));
		} else {
			// No page given, so just load the default page and open the drawer.
			mDrawerLayout.openDrawer(Gravity.START);
			// The drawer is opened first so the index is visible on a launch without a page.
			gotoPage("201012152043945.htm");
		}
	}
		
	@Override
	public void onClick(View arg0) {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.manual, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		// The toggle gets the first claim, so the home button opens and closes the drawer instead
		// of reaching the switch.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			result = true;
		} else {
			switch(item.getItemId()) {
			case R.id.navigate_back:
				// Only follows a link the current page actually has; an empty href leaves the page
				// unchanged.
				if (prevPage.length() > 0) gotoPage(prevPage);
				break;
				
			case R.id.navigate_forward:
				if (nextPage.length() > 0) gotoPage(nextPage);
				break;
				
			default: 
				result = super.onOptionsItemSelected(item);
			}
		}
		
		return result;
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The navigation arrows are hidden while the index is open; the drawer callbacks call
        // invalidateOptionsMenu, so this runs on each open and close.
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        menu.findItem(R.id.navigate_forward).setVisible(!drawerOpen);
        menu.findItem(R.id.navigate_back).setVisible(!drawerOpen);
        return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Brings the toggle indicator in line with the drawer's restored open or closed state,
		// which is settled only after onCreate.
		mDrawerToggle.syncState();
	}
	
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
    		long id) {
    	// The position indexes mNavItems directly because the adapter was built on this same list.
    	Log.i(TAG, mNavItems.get(position).mPageName);
    	gotoPage(mNavItems.get(position).mPageName);
    	// Closing after loading leaves the new page in view.
    	mDrawerLayout.closeDrawer(mDrawerList);
    }
    
    /**
     * Every link tap goes through here; returning true means the WebView never loads the URL
     * itself.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// For links that are within the page, being an "absolute relative URL", 
    		// these will be automatically prepended to the BASE HREF before the file:///android specifics.
    		// Technically, these are also links that intend to point to something on the web, 
    		// but there isn't a way to just visually differentiate them from internal links. So if the links begin
    		// with "http", "www" or "mailto:" then we know they're external links, and everything else is internal,.
    		if (url.startsWith("http") || url.startsWith("www") || url.startsWith("mailto:")) {
    			// TODO: hookup to a custom javascript interface so we can
    			// check with the webview and see whether we should launch
    			// an intent to view the web page or actually have the webview
    			// do it instead.
    			Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
    			startActivity(i);
    			Log.i(TAG, "|" + url + "|");
    		} else {
    			 // Everything else are considered internal pages. 
    			// The final resource is absolutely pointing to a valid resource.
    			// e.g. a html page specific to this manual.
    			int startFile = url.lastIndexOf("/");
    			// An anchor after the file name is dropped, so the page itself is loaded.
    			String fileName = url.substring(startFile + 1, url.length()).replaceAll("#.*", "");
    			Log.i(TAG, fileName);
                gotoPage(fileName);
    		}
    		
    		// Returns true to indicate we've handled this.
    		return true;
    	}
    };
	
    /**
     * Loads html/<pageName> from the assets, records the page's Next/Previous targets, strips the
     * navigation elements and renders the rest. The hrefs are read before anything is removed, so
     * links inside div.nav or table.navprevnext are still found.
     */
    private void gotoPage(String pageName) {
		Document doc = null;
		
		try {
			// This works assuming the webview also uses this folder specified.
			InputStream is = getAssets().open("html/" + pageName);
			
			// This base URI resolves relative hrefs in the parsed document and matches the base
			// given to loadDataWithBaseURL, so both agree on relative paths.
			doc = Jsoup.parse(is, "UTF-8", "file:///android_asset/html/");
			
			is.close();
		} catch (IOException e) {
			// A page that is not among the assets leaves the page shown as it is.
			return;
		}
		
		// Initialize prev and next page.
		nextPage = doc.getElementsContainingOwnText("Next").attr("href");
		// attr returns the href of the first matched element that has one, or an empty string when
		// none does.
		prevPage = doc.getElementsContainingOwnText("Previous").attr("href");
		
		// Clean up, remove all irrelevant elements.
		doc.select("div.nav").remove();
		
		// Replace the external link with a local link
		doc.head().getElementsByTag("link").attr("href", "styles.css");
		
		// Remove ancillary contents.
		doc.select("table.navprevnext").remove();
		// The logo path is matched literally as written in the pages; a path written any other way
		// is left in place.
		doc.getElementsByAttributeValue("src", "../../../../dl2k/logo.bmp").remove();

		// Let's make the page as compact as possible.
		doc.getElementsByTag("br").remove();
		
		// Now load the html.
		String htmlData = doc.outerHtml();
		// The base URL makes styles.css and relative images resolve against assets/html/.
		mWebView.loadDataWithBaseURL("file:///android_asset/html/", htmlData, "text/html", "UTF-8", null);
    }
}
