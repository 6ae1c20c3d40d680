package com.sysazo.dangdutremix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's screens: it sets the screen's content through its setContentView()
 * hook and an Up arrow on the action bar when a parent screen is declared.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity has a parent screen that the app declares
	 */
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String style) {
			return activity instanceof AndromoActivity && parentClass((AndromoActivity) activity) != null;
		} // isReachable
	} // ParentChecker

	/**
	 * The first parent class named by the screen that is an activity of this app
	 */
	private static String parentClass(AndromoActivity activity) {
		for (String name : activity.getParentClassNamesArray()) {
			try {
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
				return name;
			} catch (PackageManager.NameNotFoundException e) {
				// not declared
			}
		}
		return null;
	} // parentClass

	protected abstract void setContentView();

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	} // getActivityTitleForAnalytics

	protected String getActivityTypeForAnalytics() {
		return "";
	} // getActivityTypeForAnalytics

	protected boolean getHandleCustomWindowColor() {
		return false;
	} // getHandleCustomWindowColor

	public String[] getParentClassNamesArray() {
		return new String[0];
	} // getParentClassNamesArray

	protected boolean isDetailActivity() {
		return false;
	} // isDetailActivity

	protected boolean isParentReachable() {
		return false;
	} // isParentReachable

	protected boolean isToolbarEnabled() {
		return true;
	} // isToolbarEnabled

	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
	} // onToolbarSwatchReady

	public void onDelayedAdLoad() {
	} // onDelayedAdLoad

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isToolbarEnabled() && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	} // onCreate

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	} // setToolbarTitle

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	} // onCreateOptionsMenu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String parent = parentClass(this);
			if (parent != null) {
				startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	} // onOptionsItemSelected
} // AndromoActivity
