/*
 * Runs a six-page onboarding pager, one page per permission step, where each page takes its
 * colour, icon and two texts from parallel tables indexed by page position. The click handler and
 * the page-change listener share currentPage: clicks read it to choose which permission to check
 * or request, and every page change writes it back. On the last page, once write-settings access
 * is held, startRingtoneManager records consent and opens the ringtone manager, and onPause then
 * closes this screen.
 */
package com.calterix.ringtonemanagerlite;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calterix.ringtonemanagerlite.view.MyViewPager;

import app.ui.BaseActivity;
import app.media.SettingsStore;
import app.util.DeviceUtils;

public class Intro extends BaseActivity implements View.OnClickListener {
	/**
	 * One colour per page: it is indexed by pager position for the page background, the status bar
	 * and the FAB icon, so it must keep six entries to match getCount.
	 */
	public static int[] pageColors = {Color.parseColor("#0097A7"), Color.parseColor("#D81B60"),
		Color.parseColor("#8E24AA"), Color.parseColor("#673AB7"), Color.parseColor("#3F51B5"), Color.parseColor("#2196F3")};
	public MyViewPager viewPager;
	public FloatingActionButton fab;
	/**
	 * Set only by startRingtoneManager, so the next onPause finishes this activity and Back does
	 * not return to the intro.
	 */
	public boolean ringtoneStarted = false;
	public int currentPage = 0;

	public class IntroPagerAdapter extends PagerAdapter {
		/**
		 * Parallel to pageColors and the permission_text1 and permission_text2 string arrays, all
		 * indexed by the same position 0 to 5.
		 */
		public int[] pageIcons = {R.drawable.ic_ringtonemagerlite, R.drawable.ic_sd_storage,
			R.drawable.ic_mic, R.drawable.ic_contacts, R.drawable.ic_phone, R.drawable.ic_music_note2};
		
		@Override
		public int getCount() {
			return 6;
		}
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Matches because instantiateItem returns the inflated page view itself as its key.
			return view == obj;
		}
		//Inflate and attach the page for this position
		@Override
		public Object instantiateItem(ViewGroup viewGroup, int position) {
			ConstraintLayout view = (ConstraintLayout) getLayoutInflater().inflate(R.layout.intro_item, viewGroup, false);
			view.setBackgroundColor(pageColors[position]);
			((AppCompatTextView) view.findViewById(R.id.RV_TextView)).setText(getApplicationContext().getResources().getStringArray(R.array.permission_text1)[position]);
			((AppCompatTextView) view.findViewById(R.id.RV_TextView1)).setText(getApplicationContext().getResources().getStringArray(R.array.permission_text2)[position]);
			((AppCompatImageView) view.findViewById(R.id.RV_ImageView)).setImageResource(pageIcons[position]);
			// The adapter attaches the page itself, as PagerAdapter requires, and destroyItem
			// removes that same view.
			viewGroup.addView(view);
			return view;
		}
		@Override
		public void destroyItem(ViewGroup viewGroup, int position, Object object) {
			viewGroup.removeView((ConstraintLayout) object);
		}
	};
	
	public final void startRingtoneManager() {
		ringtoneStarted = true;
		// MainActivity reads this flag and starts the ringtone manager directly on later launches,
		// skipping the intro.
		SettingsStore.setAllowAccess(getApplicationContext(), true);
		startActivity(new Intent("com.calterix.ringtonemanagerlite.RingtoneManager"));
	}
	@Override
	public void performAction() {
		// The pre-increment moves the index before the pager is told, so currentPage is already
		// the next page; the page-change listener then writes the same value back.
		viewPager.setCurrentItem(++currentPage);
	}
	public final void tintStatusBar(int position) {
		// Colouring the status bar is skipped on devices where DeviceUtils reports no support for
		// it.
		if (DeviceUtils.supportsStatusBarColor()) getWindow().setStatusBarColor(pageColors[position]);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//If the settings permission was granted
		if (requestCode == OVERLAY_REQUEST && canWriteSettings()) startRingtoneManager();
	}
	@Override
	public void onClick(View view) {
		//If user clicks on Exit button
		if (view.getId() == R.id.RV_Exit) finish();
		//If user click on Next or FloatingActionButton
		else if (view.getId() == R.id.RV_Next || view.getId() == R.id.RV_FloatingActionButton) {
			//If we haven't reached end of intro
			if (currentPage <= 6) {
				// Each permission page advances only if its permissions are already held.
				// Otherwise it requests them and stays put; a grant then advances through
				// performAction.
				switch (currentPage) {
					case 0: viewPager.setCurrentItem(++currentPage);
						break;
					case 1:
						if (hasPermissions(BaseActivity.storagePermissions)) viewPager.setCurrentItem(++currentPage);
						else requestPermissionsCompat(BaseActivity.storagePermissions, REQUEST_EXTERNAL_STORAGE);
						break;
					case 2:
						if (hasPermissions(BaseActivity.audioPermissions)) viewPager.setCurrentItem(++currentPage);
						else requestPermissionsCompat(BaseActivity.audioPermissions, REQUEST_RECORDING);
						break;
					case 3:
						if (hasPermissions(BaseActivity.contactPermissions)) viewPager.setCurrentItem(++currentPage);
						else requestPermissionsCompat(BaseActivity.contactPermissions, REQUEST_READ_WRITE_CONTACTS);
						break;
					case 4:
						if (hasPermissions(BaseActivity.phonePermissions)) viewPager.setCurrentItem(++currentPage);
						else requestPermissionsCompat(BaseActivity.phonePermissions, 5);
						break;
					// The last page needs the system write-settings grant instead of a runtime
					// permission; its result comes back through onActivityResult.
					case 5: 
						if (canWriteSettings()) startRingtoneManager();
						else requestWriteSettings();
						break;
				}
			}
		}
		else if (view.getId() == R.id.RV_WhyPermission) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.allow_access);
			// The lookup index is clamped to the last entry, so a currentPage of 6 shows the text
			// at index 5 instead of reading past the six pages.
			builder.setMessage(getApplicationContext().getResources().getStringArray(R.array.permission_text)[(currentPage >= 6) ? 5 : currentPage]);
			builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		viewPager = findViewById(R.id.RV_ViewPager);
		Button exit = findViewById(R.id.RV_Exit);
		Button next = findViewById(R.id.RV_Next);
		Button permission = findViewById(R.id.RV_WhyPermission);
		fab = findViewById(R.id.RV_FloatingActionButton);
		exit.setOnClickListener(this);
		next.setOnClickListener(this);
		permission.setOnClickListener(this);
		fab.setOnClickListener(this);
		// The adapter must be set before the page-change listener and setCurrentItem so that page
		// positions exist.
		viewPager.setAdapter(new IntroPagerAdapter());
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				tintStatusBar(position);
				currentPage = position;
				fab.setSupportImageTintList(ColorStateList.valueOf(pageColors[currentPage]));
			}
		});
		// The listener only runs on page changes, so the FAB and status bar are coloured here for
		// the starting page.
		fab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
		fab.setSupportImageTintList(ColorStateList.valueOf(pageColors[currentPage]));
		tintStatusBar(currentPage);
		viewPager.setCurrentItem(currentPage);
		FirebaseAnalytics.getInstance(this);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {viewPager.removeAllViews();} catch (Exception e) {}
	}
	@Override
	public void onPause() {
		super.onPause();
		if (ringtoneStarted) finish();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only forwards to BaseActivity; nothing here advances the pager.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
