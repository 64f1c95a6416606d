/*
 * Shows one contact's phone numbers and email addresses and manages that contact's ringtone
 * settings, or the phone's default ringtone when no contact id arrives. onCreate checks
 * permissions and then calls performAction, which starts a chain: the phone query result builds
 * the phone rows and starts the email query, and the email result builds the ringtone, volume,
 * switch and advance rows in that order. Per-contact settings live in a RingtoneEntity keyed by
 * contactIds[0]. The tone itself is written to the contact's CUSTOM_RINGTONE column or to the
 * system default. Created views are kept in fields so switches, dialogs and callbacks can update
 * them later.
 */
package com.calterix.ringtonemanagerlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils.TruncateAt;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import app.data.dao.RingtoneEntity;
import app.media.MediaQuery;
import app.task.CursorCallback;
import app.task.CursorQueryTask;
import app.task.RingtoneTitleTask;
import app.ui.AdStateListener;
import app.ui.BaseActivity;
import app.ui2.SongsAdapter;
import app.util.DeviceUtils;

import com.calterix.ringtonemanagerlite.dbhelper.RingtoneManagerDB;
import com.calterix.ringtonemanagerlite.services.MyApplication;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as the callback for both cursor loaders, told apart by token, and for the ringtone-title
 * task. It is also the shared click and check listener for rows built in code.
 */
public class ContactInfo extends BaseActivity implements AdStateListener, CursorCallback, OnClickListener, OnCheckedChangeListener, RingtoneTitleTask.TitlesCallback {

	/**
	 * Indexed directly by the Phone.TYPE integer, so the order must follow the ContactsContract
	 * type constants, from TYPE_CUSTOM at 0 to TYPE_MMS at 20; for example a mobile number has
	 * type 2 and shows "MOBILE".
	 */
	public static final String[] phoneTypeLabels = {"CUSTOM", "HOME", "MOBILE", "WORK", "FAX_WORK", "FAX_HOME", "PAGER", "OTHER", "CALLBACK", "CAR", "COMPANY_MAIN", "ISDN", "MAIN", "OTHER_FAX", "RADIO", "TELEX", "TTY_TDD", "WORK_MOBILE", "WORK_PAGER", "ASSISTANT", "MMS"};
	/**
	 * Indexed by Email.TYPE in the same way: 0 CUSTOM, 1 HOME, 2 WORK, 3 OTHER, 4 MOBILE.
	 */
	public static final String[] emailTypeLabels = {"CUSTOM", "HOME", "WORK", "OTHER", "MOBILE"};
	/**
	 * Column lists for the phone and email CursorQueryTask loaders; addPhoneRows and addEmailRows
	 * look up these same columns by name.
	 */
	public static final String[] phoneProjection = {Phone.NUMBER, Phone.TYPE};
	public static final String[] emailProjection = {Email.DATA, Email.TYPE};
	public static final Uri phoneContentUri = Phone.CONTENT_URI;
	public static final Uri emailContentUri = Email.CONTENT_URI;
	/**
	 * Contact id from the launching intent; null means the screen edits the device-wide default
	 * ringtone instead.
	 */
	public String contactId;
	/**
	 * One-element array used both as the selection argument of every "_id = ?" or "contact_id = ?"
	 * query and as the database key. It holds "-1" for the device default, which
	 * updateContactRingtoneUri and the chooser handle separately.
	 */
	public String[] contactIds;
	/**
	 * The contact's CUSTOM_RINGTONE value read in performAction, later passed to
	 * addDefaultRingtoneRow once the email rows are built.
	 */
	public String defaultRingtoneUri;
	/**
	 * Built once in initLayoutParams and shared by every row created in code, so changing one of
	 * these objects moves every view that uses it.
	 */
	public RelativeLayout.LayoutParams iconLayoutParams, titleLayoutParams, subtitleLayoutParams;
	public ViewGroup.LayoutParams rowLayoutParams;
	public ViewGroup.MarginLayoutParams dividerLayoutParams;
	/**
	 * Last resolved tone title, shown in both the default and the advance title views.
	 */
	public String ringtoneTitle = "";
	/**
	 * pendingIndex holds the row picked in the ringtone chooser until Set is pressed; -1 means
	 * nothing is picked.
	 */
	public int primaryTextColor, secondaryTextColor, pendingIndex = -1;
	public AppCompatTextView defaultRingtoneTitle, advanceRingtoneTitle, ringtoneTypeTitle;
	public SwitchCompat defaultRingtoneSwitch, advanceRingtoneSwitch, ringVolumeSwitch;
	public RelativeLayout defaultRingtoneLayout, advanceRingtoneLayout, updateRingtonesLayout, ringtoneTypeLayout;
	public LinearLayout containerLayout, advanceRingtoneSwitchLayout;
	public CoordinatorLayout coordinatorLayout;
	public NestedScrollView scrollView;
	public MyApplication app;
	public CursorQueryTask phoneLoader, emailLoader, ringtoneLoader;
	public RingtoneTitleTask advanceRingtoneTask;
	/**
	 * URI from the "ringtone_uri" extra. When present, the ringtone rows start enabled, and
	 * markCustomRingtoneAdded adds this tone to the contact's advance list.
	 */
	public String initialRingtoneUri = null;
	/**
	 * Tone id kept by assignContactRingtone while write-settings access is requested;
	 * performAction applies it the next time it runs with access.
	 */
	public String pendingUri = null;
	/**
	 * True when the contact already has a custom ringtone or one was passed in, and always true
	 * for the device default. It drives the initial enabled and checked state of the ringtone
	 * rows.
	 */
	public boolean advanceEnabled = false;

	/**
	 * Set by assignContactRingtone; tells performAction to finish a deferred assignment instead of
	 * building the screen.
	 */
	public boolean pendingAssign = false;

	/**
	 * Applies the admob_padding dimension as an offset on the scroll view while the banner is
	 * shown, and resets the offset to 0 when it is not.
	 */
	@Override
	public void onAdStatus(boolean show) {
		if(show) {
			setViewOffset(getResources().getDimensionPixelSize(R.dimen.admob_padding), scrollView, false);
		}
		else {
			setViewOffset(0, scrollView, false);
		}
	}

	/**
	 * Listener of the per-contact ringtone switch only; the advance switch and the volume switch
	 * have their own anonymous listeners. It mirrors the state onto every ringtone row, then
	 * either clears the contact's ringtone or restores the advance one.
	 */
	@Override
	public void onCheckedChanged(CompoundButton view, boolean state) {
		// Each field is null-checked because the advance rows are added after this switch and are
		// never built when the advance feature is disabled in preferences.
		if(defaultRingtoneLayout != null) {
			defaultRingtoneLayout.setEnabled(state);
		}
		if(advanceRingtoneSwitchLayout != null) {
			advanceRingtoneSwitchLayout.setEnabled(state);
		}
		if(advanceRingtoneLayout != null) {
			advanceRingtoneLayout.setEnabled(state);
		}
		if(updateRingtonesLayout != null) {
			updateRingtonesLayout.setEnabled(state);
		}
		if(ringtoneTypeLayout != null) {
			ringtoneTypeLayout.setEnabled(state);
		}
		if(defaultRingtoneSwitch != null) {
			defaultRingtoneSwitch.setChecked(state);
		}
		// Shows the generic custom or default label straight away; a restored tone does not
		// replace it here, because updateContactRingtoneUri does not touch the titles.
		setTitlesCustom(state);
		// When a tone was passed in, the allowed flag is left as markCustomRingtoneAdded stored
		// it; the id -1 means there is no tone id to add to the list.
		if(initialRingtoneUri == null) {
			setAdvanceRingtoneEnabled(state, -1L);
		}
		if(!state) {
			if(advanceRingtoneSwitch != null) {
				advanceRingtoneSwitch.setEnabled(false);
			}
			// Passing null writes a null CUSTOM_RINGTONE, which removes the contact's own
			// ringtone.
			updateContactRingtoneUri(null);
		}
		else {
			if(advanceRingtoneSwitch != null) {
				advanceRingtoneSwitch.setEnabled(true);
			}
			try {
				// Reassigns the tone stored at the entry's index, or the system default tone when
				// there is no entry or no list.
				restoreAdvanceRingtone();
			}
			catch(JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dispatches on view id for every row that registered this activity as its listener. Rows that
	 * install their own listener never reach here, such as the volume row, which reuses the
	 * RVSwitchLayout id.
	 */
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.RVAdvanceRingtoneLayout:
				showAdvanceRingtoneDialog();
				break;
			case R.id.RVHandleDefaultRingtoneLayout:
				// Same preference that hides the advance rows; when it is set, tapping the default
				// ringtone row does nothing.
				if(!PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("rv_disable_advance_ringtone", false)) {
					showDefaultRingtonePicker();
				}
				break;
			case R.id.RVRingtoneTypeLayout:
				showRingtoneTypeDialog();
				break;
			case R.id.RVSwitchLayout:
				// Toggling the switch runs onCheckedChanged, which performs the actual change.
				defaultRingtoneSwitch.setChecked(!defaultRingtoneSwitch.isChecked());
				break;
			case R.id.RVUpdateNewRingtonesLayout:
				openAdvanceRingtoneSelect();
				break;
			// Phone and email rows share this id and carry a two-element tag, {"call" or "email",
			// the text shown in the row}, set in addPhoneRows and addEmailRows.
			case R.id.RV_ConstraintLayout:
				String[] data = (String[])view.getTag();
				if(data[0].equals("call")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// startActivity throws when no app handles the URI, and the catch turns
						// that into a snackbar.
						intent.setData(Uri.parse("tel:" + data[1]));
						startActivity(intent);
				    }
					catch (Exception e) {
						showSnackbar(R.string.unable_to_perform_action);
					}
				}
				else if(data[0].equals("email")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("mailto:" + data[1]));
						startActivity(intent);
					}
					catch(Exception e) {
						showSnackbar(R.string.unable_to_perform_action);
					}
				}
				break;
		}
	}

	/**
	 * Reads the extras and builds the fixed parts of the layout before performAction is reached,
	 * because the row builders need containerLayout, the layout params and the text colours set up
	 * here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		contactId = intent.getStringExtra("contact_id");
		String contactName = intent.getStringExtra("contact_name");
		if(contactName == null) {
			contactName = getString(R.string.default_contact_1);
		}
		app = (MyApplication)getApplication();
		setContentView(R.layout.contact_info);
		setupToolbar(0, contactName, true, false);
		coordinatorLayout = findViewById(R.id.RV_CoordinatorLayout);
		setSnackbarContainer(coordinatorLayout);
		// This boolean extra decides premium, which hides the banner and, through isPremium,
		// unlocks all ringtone types.
		premium = intent.getBooleanExtra("com.calterix.ringtonemanagerlite.transition", false);
		adStateListener = this;
		scrollView = findViewById(R.id.RV_Nested_ScrollView);
		registerNetworkReceiver();
		setBannerEnabled(!premium);
		containerLayout = findViewById(R.id.RV_LinearLayout);
		initLayoutParams();
		primaryTextColor = ContextCompat.getColor(this.getApplicationContext(), R.color.abc_primary_text_material_light);
		secondaryTextColor = ContextCompat.getColor(this.getApplicationContext(), R.color.abc_secondary_text_material_light);
		// Must be read before performAction, since advanceEnabled and the enabled state of every
		// ringtone row depend on it.
		initialRingtoneUri = intent.getStringExtra("ringtone_uri");
		// On devices needing the write-settings grant, runtime permissions are requested first and
		// write-settings access second. performAction runs straight away only when both are
		// already held.
		if(DeviceUtils.needsWriteSettingsPermission()) {
			if(hasPermissions(BaseActivity.allPermissions)) {
				if(canWriteSettings()) {
					performAction();
				}
				else {
					requestWriteSettings();
				}
			}
			else {
				requestPermissionsCompat(BaseActivity.allPermissions, REQUEST_ALL_PERMISSIONS);
			}
		}
		else {
			performAction();
		}
	}

	/**
	 * Cancels, with interruption, only the tasks still RUNNING; tasks that are finished or were
	 * never created are skipped.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(phoneLoader != null && phoneLoader.getStatus() == AsyncTask.Status.RUNNING) {
			phoneLoader.cancel(true);
		}
		if(emailLoader != null && emailLoader.getStatus() == AsyncTask.Status.RUNNING) {
			emailLoader.cancel(true);
		}
		if(ringtoneLoader != null && ringtoneLoader.getStatus() == AsyncTask.Status.RUNNING) {
			ringtoneLoader.cancel(true);
		}
		if(advanceRingtoneTask != null && advanceRingtoneTask.getStatus() == AsyncTask.Status.RUNNING) {
			advanceRingtoneTask.cancel(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Entry point once permissions are held. It is called from onCreate, and again to complete a
	 * deferred assignment. Without settings access it asks for access instead of building
	 * anything.
	 */
	@Override
	public void performAction() {
		if(hasSettingsAccess()) {
			// A deferred assignment only updates the contact and refreshes the titles; it builds
			// no rows.
			if(pendingAssign) {
				pendingAssign = false;
				updateContactRingtoneUri(String.valueOf(pendingUri));
				setDefaultRingtoneTitle(Uri.withAppendedPath(MediaQuery.AUDIO_URI, String.valueOf(pendingUri)));
			}
			else if(contactId != null) {
				// Contact path: rows are built asynchronously, starting with the phone query,
				// whose result arrives in onCursorResult with token 1.
				contactIds = new String[] {contactId};
				defaultRingtoneUri = queryContactRingtone(contactIds);
				advanceEnabled = (defaultRingtoneUri != null || initialRingtoneUri != null);
				loadPhoneNumbers();
			}
			else {
				// Device-default path: there are no phone or email rows and no per-contact switch,
				// and the database key is "-1".
				advanceEnabled = true;
				contactIds = new String[] {"-1"};
				// The actual default ringtone URI is the tone the system uses now. When none is
				// set it is null, and the row shows the default_ringtone label.
				Uri defaultRingtoneUri = android.media.RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), android.media.RingtoneManager.TYPE_RINGTONE);
				if(defaultRingtoneUri != null) {
					addDefaultRingtoneRow(defaultRingtoneUri.toString());
				}
				else {
					addDefaultRingtoneRow(null);
				}
				addRingVolumeRow();
				if(!PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("rv_disable_advance_ringtone", false)) {
					// isAll true leaves the advance switch row enabled whatever advanceEnabled is.
					addAdvanceRingtoneRows(true);
				}
				else {
					// When the advance feature is turned off in preferences, the section is
					// replaced by an alert dialog saying so.
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setTitle(R.string.alert);
					alertDialogBuilder.setMessage(R.string.advance_ringtone_system_disabled);
					alertDialogBuilder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialogBuilder.show();
				}
			}
		}
		else {
			requestWriteSettings();
		}
	}

	/**
	 * Request code 12 is the one used by openAdvanceRingtoneSelect. The returned data URI is only
	 * used to refresh the shown title.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 12 && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			if(uri != null) {
				setDefaultRingtoneTitle(uri);
			}
		}
	}

	/**
	 * Tokens match the loaders: 1 is phone numbers, 2 is email addresses, and 3 is the ringtone
	 * list for the chooser. Each handler takes the cursor and closes it.
	 */
	@Override
	public void onCursorResult(Object result, int token) {
		if(token == 1) {
			addPhoneRows((Cursor)result);
		}
		else if(token == 2) {
			addEmailRows((Cursor)result);
		}
		else if(token == 3) {
			showRingtoneChooser((Cursor)result);
		}
	}

	/**
	 * Callback of the RingtoneTitleTask started by showAdvanceRingtoneDialog. names and jsonArray
	 * run in parallel, so list item which is the media id at jsonArray[which]. A negative
	 * checkedPosition is shown as the first item selected.
	 */
	@Override
	public void onTitlesResolved(String[] names, final int checkedPosition, final JSONArray jsonArray) {
		// Either array being null means the list could not be resolved, and no dialog appears.
		if(names != null && jsonArray != null) {
			int index = checkedPosition;
			if(index < 0) {
				index = 0;
			}
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.change_ringtone);
			dialog.setSingleChoiceItems(names, index, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						// Saves the picked position as the entry's index and assigns that tone;
						// for example, picking item 2 of [11,12,13] stores index 2 and assigns
						// tone 13.
						assignRingtoneEntry(which, jsonArray.getLong(which));
					}
					catch(JSONException e) {
						e.printStackTrace();
					}
				}
			});
			dialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Builds the advance section, appended at the end in this order: header, enable switch,
	 * current advance tone, update-list row, type header and type row. isAll is true only on the
	 * device-default path.
	 */
	public final void addAdvanceRingtoneRows(final boolean isAll) {
		containerLayout.addView(createDividerView());
		TextView textView = new AppCompatTextView(this);
		textView.setTextColor(SongsAdapter.HIGHLIGHT_COLOR);
		textView.setText(R.string.advance_ringtone_system_settings);
		textView.setTextSize(14);
		textView.setPadding(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_one), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_top), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_one), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_bottom));
		textView.setEllipsize(TruncateAt.END);
		textView.setSingleLine();
		textView.setMaxLines(1);
		int selectedType = 0;
		boolean found = false;
		// Reads the stored entry once to decide the switch state, the type label and the title;
		// found requires the allowed flag to be positive.
		RingtoneEntity ringtoneEntity = RingtoneManagerDB.getDatabase(getApplicationContext()).ringtoneDao().findById(contactIds[0]);
		if(ringtoneEntity != null) {
			found = (ringtoneEntity.getAllowed() > 0);
			selectedType = ringtoneEntity.getScheduleType();
			if(found) {
				String ringtoneUri = ringtoneEntity.getRingtones();
				if(ringtoneUri != null) {
					try {
						JSONArray jsonArray = new JSONArray(ringtoneUri);
						// Looks up the title of the tone at the saved index. A list that does not
						// parse, or an index past its end, throws, and the catch keeps the
						// previous title.
						String title = queryRingtoneTitle(Uri.withAppendedPath(MediaQuery.AUDIO_URI, String.valueOf(jsonArray.getLong(ringtoneEntity.getIndex()))));
						if(title != null) {
							ringtoneTitle = title;
						}
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Inflated from the same layout as the per-contact switch row. Its switch gets a separate
		// id below so the two switches do not share one.
		this.advanceRingtoneSwitchLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.rv_switch_textview, containerLayout, false);
		advanceRingtoneSwitchLayout.setBackgroundResource(getItemBackground());
		advanceRingtoneSwitchLayout.setEnabled(advanceEnabled || initialRingtoneUri != null);
		TextView textView1 = advanceRingtoneSwitchLayout.findViewById(R.id.RV_TextView);
		textView1.setTextColor(primaryTextColor);
		textView1.setText(R.string.enable_advance_ringtone);
		ImageView iconView1 = advanceRingtoneSwitchLayout.findViewById(R.id.RV_ImageView);
		iconView1.setColorFilter(SongsAdapter.HIGHLIGHT_COLOR);
		// Overrides the enabled state set just above: on the contact path it follows
		// advanceEnabled alone.
		if(!isAll) {
			advanceRingtoneSwitchLayout.setEnabled(advanceEnabled);
		}
		else {
			advanceRingtoneSwitchLayout.setEnabled(true);
		}
		advanceRingtoneSwitch = advanceRingtoneSwitchLayout.findViewById(R.id.RV_Switch);
		advanceRingtoneSwitch.setId(R.id.RVSwitchLayout2);
		// Set before the change listener is attached further down, so this initial state writes
		// nothing to the database.
		if(advanceEnabled) {
			advanceRingtoneSwitch.setChecked(found);
		}
		else {
			advanceRingtoneSwitch.setChecked(false);
		}
		advanceRingtoneSwitchLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				advanceRingtoneSwitch.setChecked(!advanceRingtoneSwitch.isChecked());
			}
		});
		// Row showing the current advance tone; tapping it reaches showAdvanceRingtoneDialog
		// through onClick.
		advanceRingtoneLayout = new RelativeLayout(this);
		advanceRingtoneLayout.setId(R.id.RVAdvanceRingtoneLayout);
		advanceRingtoneLayout.setLayoutParams(rowLayoutParams);
		advanceRingtoneLayout.setBackgroundResource(getItemBackground());
		ImageView iconView2 = new AppCompatImageView(this);
		iconView2.setLayoutParams(iconLayoutParams);
		if(!DeviceUtils.isRtl()) {
			iconView2.setPadding(DeviceUtils.dpToPx(16, getApplicationContext()), 0, 0, 0);
		}
		else {
			iconView2.setPaddingRelative(DeviceUtils.dpToPx(16, getApplicationContext()), 0, 0, 0);
		}
		iconView2.setImageResource(R.drawable.rv_ringtone_icon_black_48dp);
		iconView2.setColorFilter(SongsAdapter.HIGHLIGHT_COLOR);
		advanceRingtoneTitle = new AppCompatTextView(this);
		advanceRingtoneTitle.setId(R.id.RV_TextView_Reference_Id);
		advanceRingtoneTitle.setLayoutParams(titleLayoutParams);
		if(!DeviceUtils.isRtl()) {
			advanceRingtoneTitle.setPadding(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_two), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_top), DeviceUtils.dpToPx(30, getApplicationContext()), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_bottom));
		}
		else {
			advanceRingtoneTitle.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_two), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_top), DeviceUtils.dpToPx(30, getApplicationContext()), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_bottom));
		}
		advanceRingtoneTitle.setTextIsSelectable(false);
		advanceRingtoneTitle.setTextColor(secondaryTextColor);
		advanceRingtoneTitle.setTextSize(14);
		advanceRingtoneTitle.setEllipsize(TruncateAt.END);
		advanceRingtoneTitle.setMaxLines(1);
		advanceRingtoneTitle.setSingleLine();
		advanceRingtoneTitle.setText(ringtoneTitle);
		// Overwrites the default row's title with the advance tone's title, which relies on this
		// section being built after the default row.
		if(defaultRingtoneTitle != null) {
			defaultRingtoneTitle.setText(ringtoneTitle);
		}
		// One params object serves all three trailing arrow icons in this section.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ImageView iconView3 = new AppCompatImageView(this);
		iconView3.setLayoutParams(layoutParams);
		if(!DeviceUtils.isRtl()) {
			iconView3.setPadding(0, 0, DeviceUtils.dpToPx(16, getApplicationContext()), 0);
		}
		else {
			iconView3.setPaddingRelative(0, 0, DeviceUtils.dpToPx(16, getApplicationContext()), 0);
		}
		iconView3.setImageResource(R.drawable.rv_triangle_right);
		iconView3.setColorFilter(SongsAdapter.HIGHLIGHT_COLOR);
		advanceRingtoneLayout.addView(iconView2);
		advanceRingtoneLayout.addView(advanceRingtoneTitle);
		advanceRingtoneLayout.addView(iconView3);
		advanceRingtoneLayout.setOnClickListener(this);
		// A disabled clickable row consumes taps without calling onClick, which is how these
		// enabled states gate the actions.
		advanceRingtoneLayout.setEnabled(advanceEnabled || initialRingtoneUri != null);
		// Row that opens AdvanceRingtoneSelect to edit the list of tones.
		this.updateRingtonesLayout = new RelativeLayout(this);
		updateRingtonesLayout.setId(R.id.RVUpdateNewRingtonesLayout);
		updateRingtonesLayout.setLayoutParams(rowLayoutParams);
		updateRingtonesLayout.setBackgroundResource(getItemBackground());
		ImageView iconView4 = new AppCompatImageView(this);
		iconView4.setLayoutParams(iconLayoutParams);
		if(!DeviceUtils.isRtl()) {
			iconView4.setPadding(DeviceUtils.dpToPx(16, getApplicationContext()), 0, 0, 0);
		}
		else {
			iconView4.setPaddingRelative(DeviceUtils.dpToPx(16, getApplicationContext()), 0, 0, 0);
		}
		iconView4.setImageResource(R.drawable.rv_ringtone_icon_black_48dp);
		iconView4.setColorFilter(SongsAdapter.HIGHLIGHT_COLOR);
		TextView textView2 = new AppCompatTextView(this);
		textView2.setId(R.id.RV_TextView_Reference_Id);
		textView2.setLayoutParams(titleLayoutParams);
		if(!DeviceUtils.isRtl()) {
			textView2.setPadding(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_two), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_top), DeviceUtils.dpToPx(30, getApplicationContext()),  getResources().getDimensionPixelSize(R.dimen.rv_list_padding_bottom));
		}
		else {
			textView2.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_two), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_top), DeviceUtils.dpToPx(30, getApplicationContext()),  getResources().getDimensionPixelSize(R.dimen.rv_list_padding_bottom));
		}
		textView2.setTextColor(secondaryTextColor);
		textView2.setTextSize(14);
		textView2.setEllipsize(TruncateAt.END);
		textView2.setMaxLines(1);
		textView2.setSingleLine();
		textView2.setText(R.string.update_ringtone_system);
		ImageView iconView5 = new AppCompatImageView(this);
		iconView5.setLayoutParams(layoutParams);
		if(!DeviceUtils.isRtl()) {
			iconView5.setPadding(0, 0, DeviceUtils.dpToPx(16, getApplicationContext()), 0);
		}
		else {
			iconView5.setPaddingRelative(0, 0, DeviceUtils.dpToPx(16, getApplicationContext()), 0);
		}
		iconView5.setImageResource(R.drawable.rv_triangle_right);
		iconView5.setColorFilter(SongsAdapter.HIGHLIGHT_COLOR);
		updateRingtonesLayout.addView(iconView4);
		updateRingtonesLayout.addView(textView2);
		updateRingtonesLayout.addView(iconView5);
		updateRingtonesLayout.setOnClickListener(this);
		updateRingtonesLayout.setEnabled(advanceEnabled || initialRingtoneUri != null);
		TextView typeHeader = new AppCompatTextView(this);
		typeHeader.setTextColor(SongsAdapter.HIGHLIGHT_COLOR);
		typeHeader.setText(R.string.ringtone_type);
		typeHeader.setTextSize(14);
		typeHeader.setPadding(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_one), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_top), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_one), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_bottom));
		typeHeader.setEllipsize(TruncateAt.END);
		typeHeader.setSingleLine();
		typeHeader.setMaxLines(1);
		// Row showing the label for the stored schedule type; tapping it opens
		// showRingtoneTypeDialog.
		this.ringtoneTypeLayout = new RelativeLayout(this);
		ringtoneTypeLayout.setId(R.id.RVRingtoneTypeLayout);
		ringtoneTypeLayout.setLayoutParams(rowLayoutParams);
		ringtoneTypeLayout.setBackgroundResource(getItemBackground());
		ringtoneTypeTitle = new AppCompatTextView(this);
		ringtoneTypeTitle.setId(R.id.RV_TextView_Reference_Id);
		ringtoneTypeTitle.setLayoutParams(titleLayoutParams);
		if(!DeviceUtils.isRtl()) {
			ringtoneTypeTitle.setPadding(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_two), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_top), DeviceUtils.dpToPx(30, getApplicationContext()), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_bottom));
		}
		else {
			ringtoneTypeTitle.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_two), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_top), DeviceUtils.dpToPx(30, getApplicationContext()), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_bottom));
		}
		ringtoneTypeTitle.setTextIsSelectable(false);
		ringtoneTypeTitle.setTextColor(secondaryTextColor);
		ringtoneTypeTitle.setTextSize(14);
		ringtoneTypeTitle.setEllipsize(TruncateAt.END);
		ringtoneTypeTitle.setMaxLines(1);
		ringtoneTypeTitle.setSingleLine();
		ringtoneTypeTitle.setText(getTypeLabelResource(selectedType));
		ImageView iconView = new AppCompatImageView(this);
		iconView.setLayoutParams(layoutParams);
		if(!DeviceUtils.isRtl()) {
			iconView.setPadding(0, 0, DeviceUtils.dpToPx(16, getApplicationContext()), 0);
		}
		else {
			iconView.setPaddingRelative(0, 0, DeviceUtils.dpToPx(16, getApplicationContext()), 0);
		}
		iconView.setImageResource(R.drawable.rv_triangle_right);
		iconView.setColorFilter(SongsAdapter.HIGHLIGHT_COLOR);
		ringtoneTypeLayout.addView(ringtoneTypeTitle);
		ringtoneTypeLayout.addView(iconView);
		ringtoneTypeLayout.setOnClickListener(this);
		// The type row starts enabled only when the stored entry is allowed, unlike the other
		// rows, which use advanceEnabled.
		ringtoneTypeLayout.setEnabled(found);
		// Every later change of the advance switch enables the three rows with it and stores the
		// allowed flag through setContactRingtoneEnabled.
		advanceRingtoneSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean state) {
				advanceRingtoneLayout.setEnabled(state);
				updateRingtonesLayout.setEnabled(state);
				ringtoneTypeLayout.setEnabled(state);
				setContactRingtoneEnabled(state);
			}
		});
		// Runs after the listener is attached, so a change here is written. For example,
		// advanceEnabled true, found false and a tone passed in turn the switch from off to on,
		// which stores allowed 1.
		if(advanceEnabled) {
			advanceRingtoneSwitch.setChecked(found || initialRingtoneUri != null);
		}
		else {
			advanceRingtoneSwitch.setChecked(initialRingtoneUri != null);
		}
		// Appends in display order; textView is the section header built at the top of this
		// method.
		containerLayout.addView(textView);
		containerLayout.addView(advanceRingtoneSwitchLayout);
		containerLayout.addView(createDividerView());
		containerLayout.addView(advanceRingtoneLayout);
		containerLayout.addView(createDividerView());
		containerLayout.addView(updateRingtonesLayout);
		containerLayout.addView(createDividerView());
		containerLayout.addView(typeHeader);
		containerLayout.addView(ringtoneTypeLayout);
	}

	/**
	 * Row showing the current tone that opens the picker when tapped. The parameter is the
	 * contact's CUSTOM_RINGTONE or the system ringtone URI; null falls back to the
	 * default_ringtone label.
	 */
	public final void addDefaultRingtoneRow(String defaultRingtoneUri) {
		this.defaultRingtoneLayout = new RelativeLayout(this);
		defaultRingtoneLayout.setLayoutParams(rowLayoutParams);
		defaultRingtoneLayout.setBackgroundResource(getItemBackground());
		// Starts enabled when the contact has a tone or one was passed in; onCheckedChanged
		// toggles it later.
		defaultRingtoneLayout.setEnabled(advanceEnabled || initialRingtoneUri != null);
		defaultRingtoneLayout.setId(R.id.RVHandleDefaultRingtoneLayout);
		ImageView iconView4 = new AppCompatImageView(this);
		iconView4.setLayoutParams(iconLayoutParams);
		iconView4.setPadding(DeviceUtils.dpToPx(16, getApplicationContext()), 0, 0, 0);
		if(!DeviceUtils.isRtl()) {
			iconView4.setPadding(DeviceUtils.dpToPx(16, getApplicationContext()), 0, 0, 0);
		}
		else {
			iconView4.setPaddingRelative(DeviceUtils.dpToPx(16, getApplicationContext()), 0, 0, 0);
		}
		iconView4.setImageResource(R.drawable.rv_ringtone_icon_black_48dp);
		iconView4.setColorFilter(SongsAdapter.HIGHLIGHT_COLOR);
		defaultRingtoneTitle = new AppCompatTextView(this);
		defaultRingtoneTitle.setId(R.id.RV_TextView_Reference_Id);
		defaultRingtoneTitle.setLayoutParams(titleLayoutParams);
		if(!DeviceUtils.isRtl()) {
			defaultRingtoneTitle.setPadding(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_two), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_top), DeviceUtils.dpToPx(30, getApplicationContext()), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_bottom));
		}
		else {
			defaultRingtoneTitle.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_two), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_top), DeviceUtils.dpToPx(30, getApplicationContext()), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_bottom));
		}
		defaultRingtoneTitle.setTextColor(secondaryTextColor);
		defaultRingtoneTitle.setTextSize(14);
		defaultRingtoneTitle.setEllipsize(TruncateAt.END);
		defaultRingtoneTitle.setMaxLines(1);
		defaultRingtoneTitle.setSingleLine();
		if(defaultRingtoneUri != null) {
			// Looks up the title through the media provider, which also updates the advance title
			// if that view exists.
			setDefaultRingtoneTitle(Uri.parse(defaultRingtoneUri));
		}
		else {
			this.ringtoneTitle = getString(R.string.default_ringtone);
			defaultRingtoneTitle.setText(ringtoneTitle);
		}
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ImageView iconView5 = new AppCompatImageView(this);
		iconView5.setLayoutParams(layoutParams2);
		if(!DeviceUtils.isRtl()) {
			iconView5.setPadding(0, 0, DeviceUtils.dpToPx(16, getApplicationContext()), 0);
		}
		else {
			iconView5.setPaddingRelative(0, 0, DeviceUtils.dpToPx(16, getApplicationContext()), 0);
		}
		iconView5.setImageResource(R.drawable.rv_triangle_right);
		iconView5.setColorFilter(SongsAdapter.HIGHLIGHT_COLOR);
		defaultRingtoneLayout.addView(iconView4);
		defaultRingtoneLayout.addView(defaultRingtoneTitle);
		defaultRingtoneLayout.addView(iconView5);
		defaultRingtoneLayout.setOnClickListener(this);
		containerLayout.addView(defaultRingtoneLayout);
	}

	/**
	 * Second stage of the contact path: one row per email, then the rest of the screen. The
	 * remaining rows are built here, not in addPhoneRows, so they appear below the email rows.
	 */
	public final void addEmailRows(Cursor emailCursor) {
		if(emailCursor != null && emailCursor.moveToFirst()) {
			int index = 0;
			do {
				RelativeLayout itemLayout = new RelativeLayout(this);
				itemLayout.setLayoutParams(rowLayoutParams);
				itemLayout.setBackgroundResource(getItemBackground());
				itemLayout.setId(R.id.RV_ConstraintLayout);
				// Only the first row of the group gets the icon; later rows line up under it
				// through the shared title padding.
				if(index == 0) {
					ImageView iconView1 = new AppCompatImageView(this);
					iconView1.setLayoutParams(iconLayoutParams);
					if(!DeviceUtils.isRtl()) {
						iconView1.setPadding(DeviceUtils.dpToPx(16, getApplicationContext()), 0, 0, 0);
					}
					else {
						iconView1.setPaddingRelative(DeviceUtils.dpToPx(16, getApplicationContext()), 0, 0, 0);
					}
					iconView1.setImageResource(R.drawable.rv_email_icon_black_48dp);
					iconView1.setColorFilter(SongsAdapter.HIGHLIGHT_COLOR);
					itemLayout.addView(iconView1);
				}
				TextView textView1 = new AppCompatTextView(this);
				textView1.setId(R.id.RV_TextView_Reference_Id);
				textView1.setLayoutParams(titleLayoutParams);
				if(!DeviceUtils.isRtl()) {
					textView1.setPadding(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_two), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_top), 0, 0);
				}
				else {
					textView1.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_two), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_top), 0, 0);
				}
				textView1.setTextIsSelectable(true);
				textView1.setTextColor(primaryTextColor);
				textView1.setTextSize(16);
				textView1.setEllipsize(TruncateAt.END);
				textView1.setMaxLines(1);
				textView1.setSingleLine();
				textView1.setText(emailCursor.getString(emailCursor.getColumnIndex(Email.DATA)));
				TextView textView2 = new AppCompatTextView(this);
				textView2.setId(R.id.RV_TextView_Reference1_Id);
				textView2.setLayoutParams(subtitleLayoutParams);
				if(!DeviceUtils.isRtl()) {
					textView2.setPadding(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_two), 0, 0, getResources().getDimensionPixelSize(R.dimen.rv_list_padding_bottom));
				}
				else {
					textView2.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_two), 0, 0, getResources().getDimensionPixelSize(R.dimen.rv_list_padding_bottom));
				}
				textView2.setTextColor(secondaryTextColor);
				textView2.setTextSize(14);
				textView2.setEllipsize(TruncateAt.END);
				textView2.setMaxLines(1);
				textView2.setSingleLine();
				// Email.TYPE indexes emailTypeLabels; for example TYPE_WORK, 2, shows "WORK".
				textView2.setText(emailTypeLabels[emailCursor.getInt(emailCursor.getColumnIndex(Email.TYPE))]);
				itemLayout.addView(textView1);
				itemLayout.addView(textView2);
				itemLayout.setTag(new String[]{"email", textView1.getText().toString()});
				itemLayout.setOnClickListener(this);
				containerLayout.addView(itemLayout);
				index++;
			} while(emailCursor.moveToNext());
			emailCursor.close();
			// The divider is added only when there was at least one row.
			containerLayout.addView(createDividerView());
		}
		else {
			closeCursor(emailCursor);
		}
		addDefaultRingtoneRow(defaultRingtoneUri);
		addRingVolumeRow();
		// Must come before markCustomRingtoneAdded, which checks defaultRingtoneSwitch. The
		// advance switch is still null at that point, so only the stored flag and the contact
		// assignment are affected there.
		addRingtoneSwitchRow();
		markCustomRingtoneAdded();
		if(!PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("rv_disable_advance_ringtone", false)) {
			addAdvanceRingtoneRows(false);
		}
		else {
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.alert);
			alertDialogBuilder.setMessage(R.string.advance_ringtone_system_disabled);
			alertDialogBuilder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialogBuilder.show();
		}
	}

	/**
	 * First stage of the contact path. After the phone rows it starts the email query with token
	 * 2, so the two loaders run one after the other.
	 */
	public final void addPhoneRows(Cursor phoneCursor) {
		if(phoneCursor != null && phoneCursor.moveToFirst()) {
			int index = 0;
			do {
				RelativeLayout layout = new RelativeLayout(this);
				layout.setLayoutParams(rowLayoutParams);
				layout.setBackgroundResource(getItemBackground());
				layout.setId(R.id.RV_ConstraintLayout);
				if(index == 0) {
					ImageView iconView1 = new AppCompatImageView(this);
					iconView1.setLayoutParams(iconLayoutParams);
					if(!DeviceUtils.isRtl()) {
						iconView1.setPadding(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_one), 0, 0, 0);
					}
					else {
						iconView1.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_one), 0, 0, 0);
					}
					iconView1.setImageResource(R.drawable.rv_phone_icon_black_48dp);
					iconView1.setColorFilter(SongsAdapter.HIGHLIGHT_COLOR);
					layout.addView(iconView1);
				}
				TextView textView1 = new AppCompatTextView(this);
				textView1.setId(R.id.RV_TextView_Reference_Id);
				textView1.setLayoutParams(titleLayoutParams);
				if(!DeviceUtils.isRtl()) {
					textView1.setPadding(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_two), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_top), 0, 0);
				}
				else {
					textView1.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_two), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_top), 0, 0);
				}
				textView1.setTextIsSelectable(true);
				textView1.setTextSize(16);
				textView1.setTextColor(primaryTextColor);
				textView1.setEllipsize(TruncateAt.END);
				textView1.setMaxLines(1);
				textView1.setSingleLine();
				// Formats with or without the default locale's country, depending on
				// DeviceUtils.usesCountryFormat.
				textView1.setText(formatPhoneNumber(phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER))));
				TextView textView2 = new AppCompatTextView(this);
				textView2.setId(R.id.RV_TextView_Reference1_Id);
				textView2.setLayoutParams(subtitleLayoutParams);
				if(!DeviceUtils.isRtl()) {
					textView2.setPadding(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_two), 0, 0, getResources().getDimensionPixelSize(R.dimen.rv_list_padding_bottom));
				}
				else {
					textView2.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_two), 0, 0, getResources().getDimensionPixelSize(R.dimen.rv_list_padding_bottom));
				}
				textView2.setTextColor(secondaryTextColor);
				textView2.setTextSize(14);
				textView2.setEllipsize(TruncateAt.END);
				textView2.setMaxLines(1);
				textView2.setSingleLine();
				// Phone.TYPE indexes phoneTypeLabels; for example TYPE_WORK, 3, shows "WORK".
				textView2.setText(phoneTypeLabels[phoneCursor.getInt(phoneCursor.getColumnIndex(Phone.TYPE))]);
				layout.addView(textView1);
				layout.addView(textView2);
				// The tag stores the displayed text, so the dial intent uses the formatted number.
				layout.setTag(new String[]{"call", textView1.getText().toString()});
				layout.setOnClickListener(this);
				containerLayout.addView(layout);
				index++;
			}
			while(phoneCursor.moveToNext());
			phoneCursor.close();
			containerLayout.addView(createDividerView());
		}
		else {
			closeCursor(phoneCursor);
		}
		emailLoader = new CursorQueryTask(getContentResolver(), emailContentUri, emailProjection, "contact_id = ?", contactIds, null, this, 2);
		emailLoader.execute();
	}

	/**
	 * Builds the per-contact on/off switch. Its row carries RVSwitchLayout, so onClick toggles the
	 * switch, and the activity's onCheckedChanged handles the change.
	 */
	public final void addRingtoneSwitchRow() {
		containerLayout.addView(createDividerView());
		TextView textView = new AppCompatTextView(this);
		textView.setText(R.string.enable_disable_ringtone_for_this_contact);
		textView.setTextSize(14);
		if(!DeviceUtils.isRtl()) {
			textView.setPadding(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_one), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_top), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_one), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_bottom));
		}
		else {
			textView.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_one), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_top), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_one), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_bottom));
		}
		textView.setEllipsize(TruncateAt.END);
		textView.setSingleLine();
		textView.setMaxLines(1);
		LinearLayout linearLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.rv_switch_textview, containerLayout, false);
		linearLayout.setBackgroundResource(getItemBackground());
		linearLayout.setId(R.id.RVSwitchLayout);
		TextView textView1 = linearLayout.findViewById(R.id.RV_TextView);
		textView1.setTextColor(primaryTextColor);
		textView1.setText(R.string.enable_ringtone_for_this_contact);
		ImageView iconView = linearLayout.findViewById(R.id.RV_ImageView);
		iconView.setColorFilter(SongsAdapter.HIGHLIGHT_COLOR);
		linearLayout.setOnClickListener(this);
		defaultRingtoneSwitch = linearLayout.findViewById(R.id.RV_Switch);
		// Set before the listener is attached, so the initial state triggers no writes.
		defaultRingtoneSwitch.setChecked((advanceEnabled || initialRingtoneUri != null));
		defaultRingtoneSwitch.setOnCheckedChangeListener(this);
		containerLayout.addView(textView);
		containerLayout.addView(linearLayout);
	}

	/**
	 * Stores the picked list position as the entry's index; a missing entry is created with a list
	 * holding only this id. When the final update reports a changed row, updateRingtoneFlag marks
	 * the media item and assigns it.
	 */
	public final void assignRingtoneEntry(int which, long ringtoneId) {
		RingtoneEntity ringtoneEntity = app.getDatabase().ringtoneDao().findById(contactIds[0]);
		if(ringtoneEntity != null) {
			// Integer.valueOf parses contactIds[0] back into the entity id and throws for a
			// non-numeric id.
			ringtoneEntity.setId(Integer.valueOf(contactIds[0]));
			ringtoneEntity.setIndex(which);
			app.getDatabase().ringtoneDao().update(ringtoneEntity);
		}
		else {
			ringtoneEntity = new RingtoneEntity();
			ringtoneEntity.setId(Integer.valueOf(contactIds[0]));
			ringtoneEntity.setIndex(which);
			ringtoneEntity.setRingtones(new JSONArray().put(ringtoneId).toString());
			ringtoneEntity.setVolumeEnabled(0);
			ringtoneEntity.setVolume(-1);
			ringtoneEntity.setSilent(0);
			app.getDatabase().ringtoneDao().insert(ringtoneEntity);
		}
		if(app.getDatabase().ringtoneDao().update(ringtoneEntity) > 0) {
			updateRingtoneFlag(ringtoneId);
		}
	}

	/**
	 * Builds the per-contact ringing volume switch. A stored volume of -1 with the feature off
	 * means nothing was saved, so the current ring stream volume is used instead.
	 */
	public final void addRingVolumeRow() {
		boolean nightModeEnabled = false, silent = false;
		int newVolume = -1;
		RingtoneEntity ringtoneEntity = app.getDatabase().ringtoneDao().findById(contactIds[0]);
		if(ringtoneEntity != null) {
			nightModeEnabled = (ringtoneEntity.getVolumeEnabled() > 0);
			silent = (ringtoneEntity.getSilent() > 0);
			newVolume = ringtoneEntity.getVolume();
		}
		// Example: with no entry yet, the volume is -1 and the feature is off, so a ring stream
		// volume of 5 is read and captured for the dialog.
		if(!nightModeEnabled && newVolume == -1) {
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if(audioManager != null) {
				newVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			}
		}
		containerLayout.addView(createDividerView());
		TextView textView = new AppCompatTextView(this);
		textView.setText(R.string.enable_ringer_volume_for_this_contact);
		textView.setTextSize(14);
		if(!DeviceUtils.isRtl()) {
			textView.setPadding(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_one), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_top), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_one), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_bottom));
		}
		else {
			textView.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_one), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_top), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_one), getResources().getDimensionPixelSize(R.dimen.rv_list_padding_bottom));
		}
		textView.setEllipsize(TruncateAt.END);
		textView.setSingleLine();
		textView.setMaxLines(1);
		LinearLayout linearLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.rv_switch_textview, containerLayout, false);
		linearLayout.setBackgroundResource(getItemBackground());
		// Reuses RVSwitchLayout, but the anonymous listener below replaces the activity as the
		// click handler, so onClick is not reached.
		linearLayout.setId(R.id.RVSwitchLayout);
		TextView textView1 = linearLayout.findViewById(R.id.RV_TextView);
		textView1.setTextColor(primaryTextColor);
		textView1.setText(R.string.enable_ringer_volume);
		ImageView iconView = linearLayout.findViewById(R.id.RV_ImageView);
		iconView.setImageResource(R.drawable.rv_night_mode);
		iconView.setColorFilter(SongsAdapter.HIGHLIGHT_COLOR);
		linearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ringVolumeSwitch.setChecked(!ringVolumeSwitch.isChecked());
			}
		});
		ringVolumeSwitch = linearLayout.findViewById(R.id.RV_Switch);
		ringVolumeSwitch.setChecked(nightModeEnabled);
		// Captured when the row is built; every later opening of the dialog starts from these
		// values.
		final int volumeLevel = newVolume;
		final boolean ringSilently = silent;
		ringVolumeSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean state) {
				showRingVolumeDialog(state, volumeLevel, ringSilently);
			}
		});
		containerLayout.addView(textView);
		containerLayout.addView(linearLayout);
	}

	/**
	 * Divider one dp high with a left margin, coloured with the highlight colour; every divider
	 * shares dividerLayoutParams.
	 */
	public final View createDividerView() {
		View view = new View(this);
		view.setLayoutParams(dividerLayoutParams);
		view.setBackgroundColor(SongsAdapter.HIGHLIGHT_COLOR);
		return view;
	}

	/**
	 * Returns true when the write is deferred as well, so callers update titles before the contact
	 * actually changes. pendingAssign is set on every path.
	 */
	public final boolean assignContactRingtone(String ringtoneId) {
		this.pendingAssign = true;
		if(DeviceUtils.needsWriteSettingsPermission()) {
			if(canWriteSettings()) {
				return updateContactRingtoneUri(ringtoneId);
			}
			// remembered so performAction can finish the assignment once settings access is granted
			pendingUri = ringtoneId;
			requestWriteSettings();
			return true;
		}
		return updateContactRingtoneUri(ringtoneId);
	}

	/**
	 * Uses the country of the default locale when DeviceUtils.usesCountryFormat is true, and
	 * otherwise the one-argument PhoneNumberUtils form.
	 */
	public final String formatPhoneNumber(String phoneNumber) {
		String formattedPhoneNumber = null;
		if(DeviceUtils.usesCountryFormat()) {
			formattedPhoneNumber = PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry());
		}
		else {
			formattedPhoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
		}
		return formattedPhoneNumber;
	}

	/**
	 * Maps a stored schedule type to its label: 1 is after every call, 2 is a set interval, 3 is
	 * every day, and anything else, including 0, is the default text. The type dialog positions
	 * use the same codes.
	 */
	public final int getTypeLabelResource(int type) {
		switch(type) {
			case 1:
				return R.string.change_after_every_call;
			case 2:
				return R.string.change_at_specific_interval;
			case 3:
				return R.string.change_every_day;
			default:
				return R.string.default_text;
		}
	}

	/**
	 * Must run before any row builder. Subtitles are placed BELOW RV_TextView_Reference_Id, and
	 * every row reuses that id for its title. RelativeLayout resolves the rule among its own
	 * children, so each subtitle sits under its own row's title.
	 */
	public final void initLayoutParams() {
		this.iconLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		this.subtitleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		subtitleLayoutParams.addRule(RelativeLayout.BELOW, R.id.RV_TextView_Reference_Id);
		this.titleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.rowLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Divider one dp high, indented by rv_list_padding_left_two.
		this.dividerLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(1, getApplicationContext()));
		dividerLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.rv_list_padding_left_two);
	}

	/**
	 * True on devices that do not need the write-settings grant, or when the grant is held.
	 */
	public final boolean hasSettingsAccess() {
		return !DeviceUtils.needsWriteSettingsPermission() || canWriteSettings();
	}

	/**
	 * Returns the first projected column of the contact row matching the id array, or null when
	 * there is no row or no cursor.
	 */
	public final String queryContactRingtone(String[] contactId) {
		Cursor query = getContentResolver().query(MediaQuery.CONTACTS_URI, MediaQuery.CONTACT_RINGTONE_PROJECTION, "_id = ?", contactId, null);
		if(query != null && query.moveToFirst()) {
			String customRingtone = query.getString(query.getColumnIndex(MediaQuery.CONTACT_RINGTONE_PROJECTION[0]));
			query.close();
			return customRingtone;
		}
		closeCursor(query);
		return null;
	}

	/**
	 * Reads TITLE from a single media item URI; a null URI, a missing row or a null cursor give
	 * null.
	 */
	public final String queryRingtoneTitle(Uri ringtoneUri) {
		if(ringtoneUri != null) {
			Cursor cursor = getContentResolver().query(ringtoneUri, new String[] {MediaStore.Audio.Media.TITLE}, null, null, null);
			if(cursor != null && cursor.moveToFirst()) {
				String ringtoneTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
				if(!cursor.isClosed()) {
					cursor.close();
				}
				return ringtoneTitle;
			}
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Handles a tone passed in the intent. It reads the tone's media id, makes the switches show
	 * on, and stores the allowed flag together with the id through setAdvanceRingtoneEnabled. Any
	 * failure during this shows a snackbar.
	 */
	public final void markCustomRingtoneAdded() {
		if(initialRingtoneUri != null) {
			try {
				Cursor mediaCursor = getContentResolver().query(Uri.parse(initialRingtoneUri), MediaQuery.ID_TITLE_PROJECTION, null, null, null);
				if(mediaCursor != null && mediaCursor.moveToFirst()) {
					// Only the first projected column, the media id, is needed, and the cursor is
					// closed before the switches change.
					long ringtoneId = mediaCursor.getLong(mediaCursor.getColumnIndex(MediaQuery.ID_TITLE_PROJECTION[0]));
					mediaCursor.close();
					try {
						// addRingtoneSwitchRow already checked this switch when a tone was passed
						// in, so this call normally fires no listener.
						if(defaultRingtoneSwitch != null) {
							defaultRingtoneSwitch.setChecked(true);
						}
						if(advanceRingtoneSwitch != null) {
							advanceRingtoneSwitch.setChecked(true);
						}
					}
					finally {
						// Placed in finally so the flag and id are stored even if a switch
						// listener throws.
						setAdvanceRingtoneEnabled(true, ringtoneId);
					}
					showSnackbar(R.string.successfully_add_ringtone_to_ar_sys);
				}
				else {
					closeCursor(mediaCursor);
				}
			}
			catch(Exception e) {
				showSnackbar(R.string.unable_to_perform_action);
			}
		}
	}

	/**
	 * Sets IS_RINGTONE on every media id in the array, one update per id; a JSON error stops the
	 * loop at that element.
	 */
	public final void markRingtonesAsRingtone(JSONArray jsonArray) {
		try {
			int length = jsonArray.length();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			for(int i = 0; i < length; i++) {
				getContentResolver().update(MediaQuery.AUDIO_URI, values, "_id = ?", new String[] {String.valueOf(jsonArray.getLong(i))});
			}
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the screen that edits the advance tone list with request code 12, whose result
	 * onActivityResult handles.
	 */
	public final void openAdvanceRingtoneSelect() {
		if(contactIds[0] != null) {
			Intent intent = new Intent(this, AdvanceRingtoneSelect.class);
			intent.putExtra("contact_id", contactIds[0]);
			intent.putExtra("com.calterix.ringtonemanagerlite.transition", isPremium());
			startActivityForResult(intent, 12);
		}
	}

	public final void loadPhoneNumbers() {
		phoneLoader = new CursorQueryTask(getContentResolver(), phoneContentUri, phoneProjection, "contact_id = ?", contactIds, null, this, 1);
		phoneLoader.execute();
	}

	/**
	 * Used when the per-contact switch turns on; it reassigns the tone at the stored index of the
	 * entry's list. It throws JSONException for a list that does not parse or an index past its
	 * end, and the caller prints the error.
	 */
	public final void restoreAdvanceRingtone() throws JSONException {
		RingtoneEntity ringtoneEntity = app.getDatabase().ringtoneDao().findById(contactIds[0]);
		if(ringtoneEntity != null) {
			if(ringtoneEntity.getRingtones() != null) {
				if(ringtoneEntity.getRingtones() != null) {
					JSONArray jsonArray = new JSONArray(ringtoneEntity.getRingtones());
					updateContactRingtoneUri(String.valueOf(jsonArray.getLong(ringtoneEntity.getIndex())));
				}
				else {
					resetToSystemDefaultRingtone();
				}
			}
			else {
				resetToSystemDefaultRingtone();
			}
		}
		else {
			resetToSystemDefaultRingtone();
		}
	}

	/**
	 * Resolves the system ringtone URI to its media _ID and assigns that id; when there is no
	 * default ringtone, nothing changes.
	 */
	public final void resetToSystemDefaultRingtone() {
		Uri defaultRingtoneUri = android.media.RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), android.media.RingtoneManager.TYPE_RINGTONE);
		if(defaultRingtoneUri == null) {
			return;
		}
		Cursor defaultRingtoneCursor = getContentResolver().query(defaultRingtoneUri, MediaQuery.ID_TITLE_PROJECTION, null, null, null);
		if(defaultRingtoneCursor != null && defaultRingtoneCursor.moveToFirst()) {
			// The _ID of the default ringtone's row is the id form updateContactRingtoneUri
			// expects.
			updateContactRingtoneUri(defaultRingtoneCursor.getString(defaultRingtoneCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
		}
		closeCursor(defaultRingtoneCursor);
	}

	/**
	 * Stores the schedule type. A new entry gets volume -1 with the volume and silent flags off,
	 * the same defaults the other writers use.
	 */
	public final void saveRingtoneTypeIndex(int index) {
		RingtoneEntity ringtoneEntity = app.getDatabase().ringtoneDao().findById(contactIds[0]);
		if(ringtoneEntity != null) {
			ringtoneEntity.setId(Integer.valueOf(contactIds[0]));
			ringtoneEntity.setScheduleType(index);
			app.getDatabase().ringtoneDao().update(ringtoneEntity);
		}
		else {
			ringtoneEntity = new RingtoneEntity();
			ringtoneEntity.setId(Integer.valueOf(contactIds[0]));
			ringtoneEntity.setScheduleType(index);
			ringtoneEntity.setVolumeEnabled(0);
			ringtoneEntity.setVolume(-1);
			ringtoneEntity.setSilent(0);
			app.getDatabase().ringtoneDao().insert(ringtoneEntity);
		}
	}

	/**
	 * Stores the allowed flag and, when ringtoneId is not -1, adds the id to the stored list.
	 * Example: with list [11,12], index 1, id 30 and a tone passed in, tone 12 is reassigned
	 * through updateRingtoneFlag, then the list becomes [11,12,30] with the index unchanged. A
	 * list that does not parse is replaced by [30].
	 */
	public final void setAdvanceRingtoneEnabled(boolean enable, long ringtoneId) {
		RingtoneEntity ringtoneEntity = app.getDatabase().ringtoneDao().findById(contactIds[0]);
		if(ringtoneEntity != null) {
			ringtoneEntity.setId(Integer.valueOf(contactIds[0]));
			ringtoneEntity.setAllowed((enable ? 1 : 0));
			app.getDatabase().ringtoneDao().update(ringtoneEntity);
			if(ringtoneId != -1L) {
				String name = ringtoneEntity.getRingtones();
				if(name != null && name.trim().length() > 0) {
					try {
						JSONArray jsonArray = new JSONArray(name);
						updateRingtoneFlag(jsonArray.getLong(ringtoneEntity.getIndex()));
						if(ringtoneId != -1L && initialRingtoneUri != null) {
							jsonArray.put(ringtoneId);
							ringtoneEntity.setRingtones(jsonArray.toString());
						}
					}
					catch(JSONException e) {
						e.printStackTrace();
						ringtoneEntity.setRingtones(new JSONArray().put(ringtoneId).toString());
					}
				}
				else {
					ringtoneEntity.setRingtones(new JSONArray().put(ringtoneId).toString());
				}
			}
			app.getDatabase().ringtoneDao().update(ringtoneEntity);
		}
		else {
			ringtoneEntity = new RingtoneEntity();
			ringtoneEntity.setId(Integer.valueOf(contactIds[0]));
			ringtoneEntity.setAllowed((enable ? 1 : 0));
			ringtoneEntity.setVolumeEnabled(0);
			ringtoneEntity.setVolume(-1);
			ringtoneEntity.setSilent(0);
			if(ringtoneId != -1L) {
				ringtoneEntity.setRingtones(new JSONArray().put(ringtoneId).toString());
			}
			// Runs even with -1: the IS_RINGTONE update is keyed on that id, and the assignment
			// only follows when the update changes a row.
			updateRingtoneFlag(ringtoneId);
			app.getDatabase().ringtoneDao().insert(ringtoneEntity);
		}
	}

	/**
	 * Writes only the allowed flag used by the advance feature; the contact's CUSTOM_RINGTONE
	 * column is not touched.
	 */
	public final void setContactRingtoneEnabled(boolean enable) {
		RingtoneEntity ringtoneEntity = app.getDatabase().ringtoneDao().findById(contactIds[0]);
		if(ringtoneEntity != null) {
			ringtoneEntity.setId(Integer.valueOf(contactIds[0]));
			ringtoneEntity.setAllowed((enable ? 1 : 0));
			app.getDatabase().ringtoneDao().update(ringtoneEntity);
		}
		else {
			ringtoneEntity = new RingtoneEntity();
			ringtoneEntity.setAllowed((enable ? 1 : 0));
			ringtoneEntity.setId(Integer.valueOf(contactIds[0]));
			ringtoneEntity.setVolumeEnabled(0);
			ringtoneEntity.setVolume(-1);
			ringtoneEntity.setSilent(0);
			app.getDatabase().ringtoneDao().insert(ringtoneEntity);
		}
	}

	/**
	 * Stores the interval picked in showIntervalPicker, and in the hour field the value
	 * DeviceUtils.computeNextSchedule returns for it.
	 */
	public final void saveFrequency(int frequency) {
		RingtoneEntity ringtoneEntity = app.getDatabase().ringtoneDao().findById(contactIds[0]);
		if(ringtoneEntity != null) {
			ringtoneEntity.setId(Integer.valueOf(contactIds[0]));
			ringtoneEntity.setFrequency(frequency);
			ringtoneEntity.setHour(DeviceUtils.computeNextSchedule(frequency));
			app.getDatabase().ringtoneDao().update(ringtoneEntity);
		}
		else {
			ringtoneEntity = new RingtoneEntity();
			ringtoneEntity.setId(Integer.valueOf(contactIds[0]));
			ringtoneEntity.setFrequency(frequency);
			ringtoneEntity.setHour(DeviceUtils.computeNextSchedule(frequency));
			ringtoneEntity.setVolumeEnabled(0);
			ringtoneEntity.setVolume(-1);
			ringtoneEntity.setSilent(0);
			app.getDatabase().ringtoneDao().insert(ringtoneEntity);
		}
	}

	/**
	 * Replaces both titles with a generic label, custom_ringtone when true and default_ringtone
	 * when false, without querying the media provider.
	 */
	public final void setTitlesCustom(boolean setDefaultCustom) {
		int titleRes;
		if(setDefaultCustom) {
			titleRes = R.string.custom_ringtone;
			if(defaultRingtoneTitle != null) {
				defaultRingtoneTitle.setText(titleRes);
			}
			if(advanceRingtoneTitle != null) {
				advanceRingtoneTitle.setText(titleRes);
			}
			return;
		}
		titleRes = R.string.default_ringtone;
		if(defaultRingtoneTitle != null) {
			defaultRingtoneTitle.setText(titleRes);
		}
		if(advanceRingtoneTitle != null) {
			advanceRingtoneTitle.setText(titleRes);
		}
	}

	/**
	 * Writes the tone for contactIds[0]. For contact "-1" it sets the system ringtone. Otherwise
	 * it updates CUSTOM_RINGTONE and returns whether a row changed.
	 */
	public final boolean updateContactRingtoneUri(String ringtoneId) {
		if(ringtoneId != null) {
			// Example: id "42" becomes the external audio content URI with "/42" appended.
			Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtoneId);
			// The device default (-1) has no contacts row: its tone is the phone's default ringtone.
			if(contactIds[0].equals("-1")) {
				android.media.RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), android.media.RingtoneManager.TYPE_RINGTONE, uri);
				return true;
			}
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri.toString());
			return getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, "_id = ?", contactIds) > 0;
		}
		// A null id clears CUSTOM_RINGTONE. For contact "-1" this matches no contacts row and
		// returns false.
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtoneId);
		return getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, "_id = ?", contactIds) > 0;
	}

	/**
	 * Marks the media item as a ringtone and assigns it only when that update changes a row. If
	 * assignContactRingtone reports failure, it retries the direct contact update once with
	 * pendingAssign cleared, and shows a snackbar if that fails too.
	 */
	public void updateRingtoneFlag(long ringtoneId) {
		String[] selectionArgs = {String.valueOf(ringtoneId)};
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		if(getContentResolver().update(MediaQuery.AUDIO_URI, values, "_id = ?", selectionArgs) > 0) {
			if(assignContactRingtone(String.valueOf(ringtoneId))) {
				setDefaultRingtoneTitle(Uri.withAppendedPath(MediaQuery.AUDIO_URI, String.valueOf(ringtoneId)));
			}
			else {
				try {
					pendingAssign = false;
					if(updateContactRingtoneUri(String.valueOf(ringtoneId))) {
						setDefaultRingtoneTitle(Uri.withAppendedPath(MediaQuery.AUDIO_URI, String.valueOf(ringtoneId)));
					}
					else {
						showSnackbar(R.string.unable_to_assign_ringtone);
					}
				}
				catch(Exception e) {
					showSnackbar(R.string.unable_to_assign_ringtone);
				}
			}
		}
	}

	/**
	 * Resolves a media URI to its TITLE, using the custom_ringtone label when there is no row.
	 * Both title views follow, and query errors are printed rather than thrown.
	 */
	public final void setDefaultRingtoneTitle(Uri ringtoneUri) {
		try {
			String[] projection = {MediaStore.Audio.Media.TITLE};
			Cursor cursor = getContentResolver().query(ringtoneUri, projection, null, null, null);
			if(cursor != null && cursor.moveToFirst()) {
				ringtoneTitle = cursor.getString(cursor.getColumnIndex(projection[0]));
				cursor.close();
			}
			else {
				if(cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				ringtoneTitle = getString(R.string.custom_ringtone);
			}
			if(defaultRingtoneTitle != null) {
				defaultRingtoneTitle.setText(ringtoneTitle);
			}
			if(advanceRingtoneTitle != null) {
				advanceRingtoneTitle.setText(ringtoneTitle);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands the stored list and index to RingtoneTitleTask, which resolves the titles and calls
	 * onTitlesResolved; an empty or missing list shows a snackbar.
	 */
	public final void showAdvanceRingtoneDialog() {
		RingtoneEntity ringtoneEntity = app.getDatabase().ringtoneDao().findById(contactIds[0]);
		if(ringtoneEntity != null) {
			String ringtoneList = ringtoneEntity.getRingtones();
			int position = ringtoneEntity.getIndex();
			if(ringtoneList != null && ringtoneList.trim().length() > 0) {
				advanceRingtoneTask = new RingtoneTitleTask(getContentResolver(), ringtoneList, this, position);
				advanceRingtoneTask.execute();
			}
			else {
				showSnackbar(R.string.unable_to_get_advance_ringtone_list);
			}
		}
		else {
			showSnackbar(R.string.unable_to_get_advance_ringtone_list);
		}
	}

	/**
	 * Loads every media item flagged as a ringtone in default sort order. The cursor returns in
	 * onCursorResult with token 3 and feeds showRingtoneChooser.
	 */
	public final void showDefaultRingtonePicker() {
		ringtoneLoader = new CursorQueryTask(getContentResolver(), MediaQuery.AUDIO_URI, MediaQuery.ID_TITLE_PROJECTION, "is_ringtone > 0", null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER, this, 3);
		ringtoneLoader.execute();
	}

	/**
	 * Offers whole values from 1 to 12 and saves the chosen one through saveFrequency; Cancel
	 * keeps the previously saved frequency.
	 */
	public final void showIntervalPicker() {
		View view = getLayoutInflater().inflate(R.layout.time_picker, coordinatorLayout, false);
		final NumberPicker picker = view.findViewById(R.id.RV_NumberPicker);
		picker.setMinValue(1);
		picker.setMaxValue(12);
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.every);
		dialog.setView(view);
		dialog.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface it, int which) {
				int value = picker.getValue();
				it.dismiss();
				saveFrequency(value);
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface it, int which) {
				it.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The dialog list reads its rows straight from the cursor, so the cursor stays open while the
	 * dialog shows and is closed from the Set, Cancel and dismiss handlers.
	 */
	public final void showRingtoneChooser(final Cursor cursor) {
		if(cursor != null && cursor.moveToFirst()) {
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.set_custom_ringtone);
			dialog.setSingleChoiceItems(cursor, -1, MediaQuery.ID_TITLE_PROJECTION[1], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface it, int which) {
					// Only records the choice; nothing is written until Set is pressed.
					pendingIndex = which;
				}
			});
			dialog.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface it, int which) {
					// moveToPosition(-1) returns false, so Set without a selection only dismisses
					// the dialog and closes the cursor.
					if(cursor.moveToPosition(pendingIndex)) {
						pendingIndex = -1;
						// A real contact gets CUSTOM_RINGTONE, while the device default, "-1",
						// sets the system ringtone directly.
						if(!contactIds[0].equals("-1")) {
							String ringtoneId = cursor.getString(cursor.getColumnIndex(MediaQuery.ID_TITLE_PROJECTION[0]));
							if(assignContactRingtone(ringtoneId)) {
								String ringtoneTitle = cursor.getString(cursor.getColumnIndex(MediaQuery.ID_TITLE_PROJECTION[1]));
								if(defaultRingtoneTitle != null) {
									defaultRingtoneTitle.setText(ringtoneTitle);
								}
								if(advanceRingtoneTitle != null) {
									advanceRingtoneTitle.setText(ringtoneTitle);
								}
								try {
									markAsRingtone(ringtoneId);
								}
								catch(JSONException e) {
									e.printStackTrace();
								}
							}
						}
						else {
							String ringtoneId = cursor.getString(cursor.getColumnIndex(MediaQuery.ID_TITLE_PROJECTION[0]));
							Uri ringtoneUri = Uri.withAppendedPath(MediaQuery.AUDIO_URI, ringtoneId);
							if(ringtoneUri != null) {
								android.media.RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), android.media.RingtoneManager.TYPE_RINGTONE, ringtoneUri);
								String ringtoneTitle = cursor.getString(cursor.getColumnIndex(MediaQuery.ID_TITLE_PROJECTION[1]));
								if(defaultRingtoneTitle != null) {
									defaultRingtoneTitle.setText(ringtoneTitle);
								}
								if(advanceRingtoneTitle != null) {
									advanceRingtoneTitle.setText(ringtoneTitle);
								}
								try {
									markAsRingtone(ringtoneId);
								}
								catch(JSONException e) {
									e.printStackTrace();
								}
							}
						}
						// A manual choice replaces the advance tone. Turning the switch off runs
						// its listener, which disables the advance rows and stores allowed 0;
						// without the advance rows the flag is written directly.
						if(advanceRingtoneSwitch != null) {
							if(advanceRingtoneSwitch.isChecked()) {
								advanceRingtoneSwitch.setChecked(false);
								showSnackbar(R.string.advance_ringtone_disabled);
							}
						}
						else {
							setContactRingtoneEnabled(false);
						}
					}
					it.dismiss();
					closeCursor(cursor);
				}
			});
			dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface it, int which) {
					it.dismiss();
					closeCursor(cursor);
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface it) {
					closeCursor(cursor);
				}
			});
			dialog.show();
		}
		else {
			closeCursor(cursor);
			showSnackbar(R.string.default_ringtone_not_found);
		}
	}

	/**
	 * When enabled, lets the user pick a volume from 0 to the ring stream maximum, or ring
	 * silently, saved only on Update. When disabled, it saves the feature as off with the captured
	 * volume and silent false.
	 */
	public final void showRingVolumeDialog(boolean enable, final int volume, final boolean silent) {
		if(enable) {
			View view = getLayoutInflater().inflate(R.layout.night_mode_volume_set, containerLayout, false);
			final SeekBar seekBar = view.findViewById(R.id.RV_SeekBar);
			final TextView volumeValue = view.findViewById(R.id.RV_TextView1);
			volumeValue.setText(String.valueOf(volume));
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if(audioManager != null) {
				// The slider range follows the ring stream maximum, so saved volumes use the same
				// scale as AudioManager levels.
				seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
				seekBar.setProgress(volume);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					volumeValue.setText(String.valueOf(progress));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			final CheckedTextView checkedTextView = view.findViewById(R.id.RV_CheckedTextView);
			checkedTextView.setChecked(silent);
			// Checking silent disables the slider, but its progress is still saved along with the
			// silent flag.
			checkedTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					checkedTextView.setChecked(!checkedTextView.isChecked());
					seekBar.setEnabled(!checkedTextView.isChecked());
				}
			});
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.set_ringing_volume);
			dialog.setView(view);
			dialog.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface it, int which) {
					it.dismiss();
					// Values are read from the dialog views when Update is pressed; closing the
					// dialog any other way saves nothing.
					saveVolumeSettings(true, seekBar.getProgress(), checkedTextView.isChecked());
				}
			});
			dialog.show();
		}
		else {
			saveVolumeSettings(false, volume, false);
		}
	}

	/**
	 * Updates or creates the entry's volume, enabled and silent fields, storing the flags as 0 or
	 * 1; enabling also shows a warning snackbar.
	 */
	public final void saveVolumeSettings(boolean enable, int volume, boolean silent) {
		RingtoneEntity ringtoneEntity = app.getDatabase().ringtoneDao().findById(contactIds[0]);
		if(ringtoneEntity != null) {
			ringtoneEntity.setVolume(volume);
			ringtoneEntity.setVolumeEnabled((enable ? 1 : 0));
			ringtoneEntity.setSilent((silent ? 1 : 0));
			app.getDatabase().ringtoneDao().update(ringtoneEntity);
		}
		else {
			ringtoneEntity = new RingtoneEntity();
			ringtoneEntity.setId(Integer.valueOf(contactIds[0]));
			ringtoneEntity.setVolume(volume);
			ringtoneEntity.setVolumeEnabled((enable ? 1 : 0));
			ringtoneEntity.setSilent((silent ? 1 : 0));
			app.getDatabase().ringtoneDao().insert(ringtoneEntity);
		}
		if(enable) {
			showSnackbar(R.string.custom_ringing_warning);
		}
	}

	/**
	 * Wraps one id in a one-element array so the list version can mark it.
	 */
	public final void markAsRingtone(String ringtoneId) throws JSONException {
		JSONArray jSONArray = new JSONArray();
		jSONArray.put(Long.valueOf(ringtoneId));
		markRingtonesAsRingtone(jSONArray);
	}

	/**
	 * Premium users choose from the full type list. Others get a list where only positions 0 and 1
	 * are enabled, and any other pick shows feature_not_available. The chosen position is saved as
	 * the schedule type, with its label from getTypeLabelResource.
	 */
	public final void showRingtoneTypeDialog() {
		if(isPremium()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.ringtone_type);
			dialog.setItems(R.array.ringtone_type_array, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface it, int which) {
					if(ringtoneTypeTitle != null) {
						ringtoneTypeTitle.setText(getTypeLabelResource(which));
					}
					saveRingtoneTypeIndex(which);
					// Interval type: after the type is saved, a second dialog asks for the
					// frequency.
					if(which == 2) {
						it.dismiss();
						showIntervalPicker();
					}
					else {
						it.dismiss();
					}
					// Type 1 on a real contact shows a call log warning when
					// DeviceUtils.shouldWarnCallLog says so.
					if(which == 1 && DeviceUtils.shouldWarnCallLog()) {
						if(contactId != null && !contactId.equals("-1")) {
							showSnackbar(R.string.call_log_warn);
						}
					}
				}
			});
			dialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface it, int which) {
					it.dismiss();
				}
			});
			dialog.show();
		}
		else {
			ArrayList<Integer> arrayList = new ArrayList<>();
			arrayList.add(0);
			arrayList.add(1);
			ChoiceAdapter choiceAdapter = new ChoiceAdapter(ContactInfo.this, R.layout.rv_single_choice_selector, android.R.id.text1, getResources().getStringArray(R.array.ringtone_type_array2), arrayList);
			AlertDialog.Builder dialog = new AlertDialog.Builder(ContactInfo.this);
			dialog.setTitle(R.string.ringtone_type);
			dialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface it, int which) {
					it.dismiss();
				}
			});
			dialog.setAdapter(choiceAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface it, int which) {
					if(which == 0 || which == 1) {
						if(ringtoneTypeTitle != null) {
							ringtoneTypeTitle.setText(getTypeLabelResource(which));
						}
						saveRingtoneTypeIndex(which);
						if(which == 1 && DeviceUtils.shouldWarnCallLog()) {
							if(contactId != null && !contactId.equals("-1")) {
								showSnackbar(R.string.call_log_warn);
							}
						}
					}
					else {
						showSnackbar(R.string.feature_not_available);
					}
				}
			});
			dialog.show();
		}
	}

	/**
	 * Array adapter that reports only the positions listed in checkedPositions as enabled.
	 */
	public static class ChoiceAdapter extends ArrayAdapter<CharSequence> {

		public ArrayList<Integer> checkedPositions;

		public ChoiceAdapter(Context context, int layout, int textViewId, CharSequence[] items, ArrayList<Integer> positions) {
			super(context, layout, textViewId, items);
			checkedPositions = positions;
		}

		/**
		 * Ids equal positions, which hasStableIds declares stable since the item array never
		 * changes.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			// position is boxed to Integer, so contains compares by value.
			if(checkedPositions.contains(position)) {
				return true;
			}
			return false;
		}
	}
}
