package com.quavidor.dl2000;

/**
 * One drawer row. mLevel picks the indentation and text size in NavigationDrawerAdapter.
 */
class NavigationDrawerItem {
	String mPageName; // e.g. 123456.htm for the built-in asset manual.
	String mTitle;
	int mLevel;
	
	public NavigationDrawerItem(String pageName, String title, int level) {
		mPageName = pageName;
		mTitle = title;
		mLevel = level;
	}
}
