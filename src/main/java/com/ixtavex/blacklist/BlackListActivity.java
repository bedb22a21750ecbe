/*
 * Lists the device's visible contacts that have a phone number, and tapping a row toggles whether
 * that contact's calls go to voicemail; a second mode lists only the contacts that will be
 * blocked. Taps are staged in mDirtyMap and written to the contacts provider in one batch by
 * save(), which runs on Back from the main list and before opening settings or about. Each
 * showList call rebuilds mData from a fresh contacts query, and CustomAdapter renders it, queuing
 * photo loads for a background thread that posts results back through mUiHandler to updatePhoto.
 * swapListView and onAnimationEnd switch modes with a two-stage rotation, while a floating text
 * overlay shows a name during scrolling when the hint preference is on.
 */
package com.ixtavex.blacklist;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The activity is its own scroll, animation, row-touch and ad listener, so each of those callbacks
 * below reads and writes the shared fields directly.
 */
public class BlackListActivity extends Activity implements AbsListView.OnScrollListener, Animation.AnimationListener, View.OnTouchListener, AdListener {
	/**
	 * mReady mirrors the show-hint preference and gates the scroll overlay; mShowing records
	 * whether the overlay is currently visible.
	 */
	private boolean mReady, mShowing;
	private Handler mHandler = new Handler();
	private TextView mDialogText;
	private WindowManager mWindowManager;
	private boolean mShowingBlockedList = false;
	private GestureDetector mGestureDetector;
	private LongPressDetector mLongPressDetector = new LongPressDetector();
	/**
	 * Set on ACTION_DOWN and cleared by cancel, by a long press, or once the tap is handled, so
	 * only an uninterrupted down-up pair toggles a row.
	 */
	private boolean mTapDetector = false;
	/**
	 * Pending edits keyed by contact lookup URI, valued with the send-to-voicemail state to write.
	 * A second tap removes the key, so presence of a key alone means the row's stored state is
	 * flipped.
	 */
	private Map<Uri, Boolean> mDirtyMap = new HashMap<Uri, Boolean>();
	private Resources mResources;
	private BlockList mData = new BlockList();
	/**
	 * Last row touched; the long-press callback opens the context menu on it.
	 */
	private View mLongPressedView = null;
	private CustomAdapter mAdapter = null;
	private ListView mListView = null;
	/**
	 * First visible position of the main list, recorded before switching to the blocked list and
	 * restored on the way back.
	 */
	private int mListViewSelection = 0;
	private SharedPreferences mSharedPref = null;
	private static final String ADMOB_ID = "YOUR_ADMOB_PUBLISHER_ID";
	/**
	 * Message code from the photo thread to mUiHandler; arg1 carries the adapter position.
	 */
	private static final int MSG_UPDATE_PHOTO = 170;
	private AdView mAdView;
	/** Contacts query projection. */
	private static final String[] CONTACTS_PROJECTION = new String[] {
		ContactsContract.Contacts._ID, // 0
        ContactsContract.Contacts.DISPLAY_NAME, // 1
        ContactsContract.Contacts.PHOTO_ID, // 2
        ContactsContract.Contacts.SEND_TO_VOICEMAIL, // 3
        ContactsContract.Contacts.LOOKUP_KEY // 4 For ContactsContract.Contacts.getLookupUri()
     };

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,		// Turn it on
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mSharedPref = getSharedPreferences(Settings.PREF_FILENAME, MODE_PRIVATE);

		setContentView(R.layout.main);

		// Make the entry animation happen
		Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.slide_right);
		// Each child row slides in, started half an animation length after its neighbour, and
		// ORDER_REVERSE starts from the last row.
		LayoutAnimationController lac = new LayoutAnimationController(anim1);
		lac.setDelay(0.5f);
		lac.setOrder(LayoutAnimationController.ORDER_REVERSE);

		mListView = (ListView) findViewById(R.id.main_list_view);
		mListView.setLayoutAnimation(lac);
		mListView.setOnScrollListener(this);
		mResources = getResources();
		mListView.setDivider(new ColorDrawable(mResources.getColor(R.color.COLOR_DIVIDER)));
		int dividerSize = 1;
		mListView.setDividerHeight(dividerSize);
		mListView.setBackgroundColor(mResources.getColor(R.color.COLOR_UNBLOCKED_AND_BACKGROUND));

		// Fed from onTouch; only its long-press callback acts.
		mGestureDetector = new GestureDetector(mLongPressDetector);
		// Registering the list lets onContextItemSelected receive an AdapterContextMenuInfo whose
		// targetView is the pressed row.
		registerForContextMenu(mListView);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; it only appears once the posted runnable adds it as its own
		// window.
		mDialogText = (TextView) inflater.inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

		// Posting defers adding the overlay window until after onCreate has returned; the flags
		// keep the overlay from taking focus or touches, so the list below still scrolls.
		mHandler.post(new Runnable() {
			public void run() {
				mReady = mSharedPref.getBoolean(getResources().getString(R.string.settings_key_show_hint), false);
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						PixelFormat.TRANSLUCENT);
				// The window stays attached until onDestroy; onPause and idle scrolling only hide
				// it.
				mWindowManager.addView(mDialogText, lp);
			}
		});
		// purely cosmetic
		TextView emptyView = (TextView) inflater.inflate(R.layout.empty_view, null);
		// The empty view is shown when the adapter reports zero rows, and it must also be added to
		// a parent to be drawn.
		mListView.setEmptyView(emptyView);
		((ViewGroup) mListView.getParent()).addView(emptyView);

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(nm != null){
			// Opening the list dismisses any notification posted under the receiver's blocked-call
			// id.
			nm.cancel(PhoneStateReceiver.BLOCKED_NOTIFICATION);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The banner is created and added beside the list only once; later resumes reuse it. Its
		// height is scaled from dp to pixels, e.g. 50 at density 1.5 gives 75 px.
		if(mAdView == null){
			mAdView = new AdView(this, AdSize.BANNER, ADMOB_ID);
			float density = getResources().getDisplayMetrics().density;
			int bannerHeightPx = Math.round(AdSize.BANNER.getHeight() * density);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, bannerHeightPx);
			mAdView.setLayoutParams(params);
			mAdView.setAdListener(this);
			((ViewGroup) mListView.getParent()).addView(mAdView);
		}
		// Hidden until onReceiveAd shows it; every resume requests a fresh ad.
		mAdView.setVisibility(View.GONE);
		AdRequest adRequest = new AdRequest();
		adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
		mAdView.loadAd(adRequest);
		// Re-read here because onPause clears mReady and the preference may have changed in
		// Settings; the showList call that follows rebuilds the list in whichever mode was last
		// showing.
		mReady = mSharedPref.getBoolean(getResources().getString(R.string.settings_key_show_hint), false);

		//if we're displaying the list of blocked contacts, display that instead of our normal view
		showList(mShowingBlockedList);
	}

	//message object to hold photo ID and position in data list
	private class ContactPhotoQuery {
		/**
		 * Adapter index at the time of queuing; the worker drops it if the list has since become
		 * shorter.
		 */
		private int photoId;
		private int position;

		//constructor
		private ContactPhotoQuery(int photoId, int position){
			this.photoId = photoId;
			this.position = position;
		}
	}

	//update the photo for the List entry.  This runs in the UI thread
	private void updatePhoto(int position){
		// ListView only has child views for on-screen rows, so the position is mapped to a child
		// index, e.g. first visible 10 and position 12 gives child 2. Off-screen rows get the
		// bitmap later from getView because data.image is already set.
		int firstVisiblePos = mListView.getFirstVisiblePosition();
		int lastVisiblePos = mListView.getLastVisiblePosition();

		//determine whether or not the desired entry is on screen
		if(position >= firstVisiblePos && position <= lastVisiblePos){
			DataArrayForAdapter data = (DataArrayForAdapter) mAdapter.getItem(position);
			ImageView image = (ImageView) mListView.getChildAt(position-firstVisiblePos).findViewById(R.id.contact_list_item_image);
			image.setImageBitmap(data.image);
		}
	}

	/**
	 * Rebuilds mData for the requested mode and feeds it to the single adapter.
	 */
	private void showList(boolean showBlocked) {
		if(showBlocked){
			// Records the scroll position of the list currently on screen before the blocked view
			// replaces it.
			mListViewSelection = mListView.getFirstVisiblePosition();
			setTitle(R.string.menu_blocked_list);
		} else {
			setTitle(R.string.app_name);
		}
		// When the query is null or empty, updateData returns without clearing mData, so the
		// previous rows stay.
		updateData(showBlocked);
		// The first call creates the adapter, which also starts the photo worker thread.
		if(mAdapter == null){
			mAdapter = new CustomAdapter(BlackListActivity.this, R.layout.contact_listitem, android.R.id.text1, mData.getData());
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.setData(mData.getData());
		}
		if (!showBlocked) {
			mListView.setSelection(mListViewSelection);
		}
		// getView reads this flag to choose row colours.
		mShowingBlockedList = showBlocked;
	}

	/** mData contains the entries needed to back our CustomAdapter
	 * (extends ArrayAdapter, see code below), and keeps track of the
	 * URIs of the blocked entries.
	 * Note that the CustomAdapter constructor takes the ArrayList of
	 * DataArrayForAdapter from mData.
	 */
	private class BlockList {
		/**
		 * blockList holds the rows in query order; blockedList holds the URIs of rows already
		 * blocked in the provider.
		 */
		private ArrayList<DataArrayForAdapter>blockList = null;
		private ArrayList<Uri>blockedList = null;

		public BlockList() {
			blockList = new ArrayList<DataArrayForAdapter>();
			blockedList = new ArrayList<Uri>();
		}

		public void clear() {
			blockList.clear();
			blockedList.clear();
		}

		public ArrayList<DataArrayForAdapter>getData() {
			return blockList;
		}

		public ArrayList<Uri>whoIsBlocked() {
			return blockedList;
		}

		public boolean add(DataArrayForAdapter data) {
			// Only rows actually added are recorded, so in the blocked view a blocked contact with
			// a pending change is absent from both lists.
			if(data.isBlocked) blockedList.add(data.uri);
			return blockList.add(data);
		}
	}

	//data holder for the custom listView adapter.
	private class DataArrayForAdapter {
		Uri uri;
		String displayName;
		boolean isBlocked;
		/**
		 * Set by the worker before loading, so each object is loaded at most once, even when no
		 * photo is found. updateData creates new objects each time, so a rebuild triggers fresh
		 * loads.
		 */
		boolean photoIsQueried = false;
		int photoId;
		/**
		 * Stays null until loaded, and also when the contact has no decodable photo.
		 */
		Bitmap image = null;
		//constructor
		DataArrayForAdapter(Uri uri, String displayName, boolean isBlocked, int photoId) {
			this.uri = uri;
			this.displayName = displayName;
			this.isBlocked = isBlocked;
			this.photoId = photoId;
		}
	}

	/* updateData just handles the logic for iterating the cursor
	 * to make sure there's nothing to add or remove.
	 * This does not send any data to the provider.
	 *
	 * We don't use a Cursor Adapter.  The idea here is to load all the
	 * name strings and filter them by isBlocked all in one shot.
	 */
	private void updateData(boolean showBlocked) {
		// Only contacts in visible groups that have a phone number, ordered by the primary sort
		// key.
		Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, CONTACTS_PROJECTION,
				    ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1 AND " +
				    ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1", null, ContactsContract.Contacts.SORT_KEY_PRIMARY);
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) cursor.close();
			return;
		}

		// Clearing in place also empties the list the adapter holds, since both refer to the same
		// ArrayList.
		mData.clear();
		while (cursor.moveToNext()) {
			// The lookup URI is the key for mDirtyMap and the target of the update in save.
			Uri uri = ContactsContract.Contacts.getLookupUri(
		            cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)),
		            cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
			String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			// A contact counts as blocked only when the column reads exactly "1".
			boolean isBlocked = "1".equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.SEND_TO_VOICEMAIL)));
			int photoId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));

			// The blocked view lists rows whose state will be blocked after saving: stored-blocked
			// with no pending edit, or stored-unblocked with a pending true. A blocked contact
			// tapped once has a pending false and drops out.
			if (showBlocked) {
				if(isBlocked) {
					//if entry is in dirty list, leave it alone
					if(mDirtyMap.get(uri) == null){
						mData.add(new DataArrayForAdapter(uri, displayName, isBlocked, photoId));
					}
				} else { //we're displaying blocked list but not blocked - so make
						 //sure it's on the dirty list and if not, then leave it out
					if(mDirtyMap.get(uri) != null && mDirtyMap.get(uri) == true) {
						mData.add(new DataArrayForAdapter(uri, displayName, isBlocked, photoId));
					}
				}
			} else {
				// The main view lists every contact whatever its state.
				mData.add(new DataArrayForAdapter(uri, displayName, isBlocked, photoId));
			}
		}
		cursor.close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in the blocked view flips to the main view and consumes the key; in the main view
		// it saves pending edits and then lets the default handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mShowingBlockedList) {
				swapListView(0, 90);
				return true;
			} else {
				save();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/** save collects all the "dirty" entries into a batch operation and sends it to the contact provider
	 */
	private void save() {
		// Nothing is written when there are no pending edits.
		if (mDirtyMap.size() == 0) return;

		ArrayList<ContentProviderOperation>operations = new ArrayList<ContentProviderOperation>();
		Set<Uri> uris = mDirtyMap.keySet();

		for (Uri uri : uris) {
			// One update per pending contact, addressed by its lookup URI.
			ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
			ContentValues values = new ContentValues(1);
			values.put(ContactsContract.Contacts.SEND_TO_VOICEMAIL, mDirtyMap.get(uri));
			builder.withValues(values);
			operations.add(builder.build());
		}
		try {
			// All edits go to the provider in one batch; failures are only printed.
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		// Cleared whether or not applyBatch threw, so the rows then show the provider's state
		// again.
		mDirtyMap.clear();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.list_options_menu, menu);
	  return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean blockPrivate = false;
		boolean blockOthers = false;

		blockPrivate = mSharedPref.getBoolean(getResources().getString(R.string.settings_key_block_private), false);
		blockOthers = mSharedPref.getBoolean(getResources().getString(R.string.settings_key_block_numbers), false);

		// Cleared and re-inflated on each opening so items removed earlier reappear before the
		// checks below.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.list_options_menu, menu);

	    // In the blocked view the same item leads back to all contacts.
	    if(mShowingBlockedList) menu.findItem(R.id.menu_blocked_list).setTitle(R.string.menu_all_contacts);

	    // The blocked-list item is hidden when nobody will be blocked; unblock-all is also hidden
	    // unless private or unknown-number blocking is on.
	    if(!someoneIsBlocked()) {
	    	menu.removeItem(R.id.menu_blocked_list);
	    	if(!blockPrivate && !blockOthers) {
	    		menu.removeItem(R.id.menu_unblock_all);
	    	}
	    }

	return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		boolean handled = false;
	    switch (item.getItemId()) {
	    // Writes unblocked to every blocked contact, turns off private and unknown-number
	    // blocking, and drops pending edits.
	    case R.id.menu_unblock_all: // unblock all entries in contact list
	        updateBatch(false); //set all to unblocked
	        blockCalls(false, false); //unblock private & unknown callers
	        mDirtyMap.clear();
	        // From the blocked view this starts the flip back; onAnimationEnd then calls showList
	        // for the main view.
	        if(mShowingBlockedList) swapListView(0, 90);
	        // Rebuilds at once so the list on screen shows the cleared state.
	        updateData(mShowingBlockedList);
	        mAdapter.setData(mData.getData());
	        handled = true;
	        break;
	    case R.id.menu_blocked_list:
	    	swapListView(0, 90);//show black or contact list
	        handled = true;
	        break;
	    case R.id.menu_settings:
	    	// Pending edits are saved before another activity takes over.
	    	save();
	    	Intent settingIntent = new Intent(this, Settings.class);
	    	startActivity(settingIntent);
	    	handled = true;
	    	break;
	    case R.id.menu_about:
	    	save();
	    	Intent aboutIntent = new Intent(this, About.class);
	    	startActivity(aboutIntent);
	    	handled = true;
	    	break;
	    default:
	        handled = super.onOptionsItemSelected(item);
	    }
	    return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);

	  MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    boolean handled = false;

	    switch (item.getItemId()) {

	        case R.id.menu_show_contact:
	            // The tag was set on the row in getView; the contact opens through its lookup URI.
	            CustomTag tag = (CustomTag) info.targetView.getTag();
	        	Intent intent = new Intent(Intent.ACTION_VIEW, tag.uri);
	        	startActivity(intent);
	            handled = true;
	            break;
	        default:
	        	handled = super.onContextItemSelected(item);
	    }
	    return handled;
	}

	private void blockCalls(boolean blockPrivate, boolean blockOthers){
		// Both preferences are written and committed synchronously in one editor.
		SharedPreferences sp = getSharedPreferences(Settings.PREF_FILENAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		String key = getResources().getString(R.string.settings_key_block_private);
		editor.putBoolean(key, blockPrivate);
		key = getResources().getString(R.string.settings_key_block_numbers);
		editor.putBoolean(key, blockOthers);
		editor.commit();
	}

	/** updateBatch
	 * block: true for block updates, false for unblock updates
	 *
	 * updateBatch just sets the state of all SEND_TO_VOICEMAIL entries to the
	 * parameter state.  This method is used only by "unblock all"
	 */
	private void updateBatch(boolean block){
		ContentValues values = new ContentValues(1);
		values.put(ContactsContract.Contacts.SEND_TO_VOICEMAIL, block);

		// The selection picks contacts in the opposite state: unblocking (block false) matches
		// SEND_TO_VOICEMAIL=1 rows and sets them to false.
		String blockValue = block ? "0" : "1";
		getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts.SEND_TO_VOICEMAIL + "=" + blockValue, null);
	}

	/**
	 * Checks whether any contact will be blocked once the pending changes
	 * in mDirtyMap are applied.
	 *
	 * @return true if there is at least one such contact
	 */
	private boolean someoneIsBlocked() {
		// A pending true means somebody will be blocked. Otherwise a stored-blocked row counts
		// only if it has no pending edit, e.g. blocked {A, B} with pending {A: false} returns true
		// for B.
		if (mDirtyMap == null || !mDirtyMap.containsValue(new Boolean(true))) {
			if (mData.whoIsBlocked().size() == 0) return false;

			for (Uri uri : mData.whoIsBlocked()) {
				if (!mDirtyMap.containsKey(uri)) return true;
			}

			return false;
		}
		return true;
	}

	//tag for saving state between the row view and the onclick
	private class CustomTag {
		/**
		 * Snapshot of the stored blocked state when the row was bound; handleTap flips from it.
		 */
		final boolean isBlocked;
		Uri uri;

		public CustomTag(boolean isBlocked, Uri uri) {
			this.isBlocked = isBlocked;
			this.uri = uri;
		}
	}

	/**This class is the base of the arrayAdapter we're using to
	 * feed data to the list.
	 */
	private class CustomAdapter extends ArrayAdapter implements Runnable {
		/**
		 * Replaces ArrayAdapter's own list: getCount and getItem read this field, so setData swaps
		 * the content without touching the superclass copy.
		 */
		ArrayList<DataArrayForAdapter>data;
	    Activity activity = null;
	    /**
	     * Filled by getView on the UI thread and drained by the worker thread.
	     */
	    private final BlockingQueue<ContactPhotoQuery> imageRequests;
	    private Thread thread;

	    public CustomAdapter(Activity activity, int resource, int textViewResourceId, List objects) {
	        super(activity, resource, textViewResourceId, objects);

	        this.activity = activity;
	        data = (ArrayList<DataArrayForAdapter>) objects;
	        imageRequests = new LinkedBlockingQueue<ContactPhotoQuery>();
	        // The adapter is created only once in showList, so only one photo worker thread runs.
	        // It loops on take() until onDestroy interrupts it.
	        thread = new Thread (this);
	        thread.start();
	    }

	    public void setData(ArrayList<DataArrayForAdapter>data){
	    	this.data = data;
	    	notifyDataSetChanged();
	    }

	    @Override
	    public int getCount() {
	        return data == null ? 0 : data.size();
	    }

	    /** get the view for the row
	     * @return the view to be displayed
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        DataArrayForAdapter person = (DataArrayForAdapter) getItem(position);

	        LayoutInflater inflater = activity.getLayoutInflater();
	        View row = convertView;
	        // Only new rows get set up; recycled rows keep the touch listener and focus settings.
	        // Rows are unfocusable so this activity receives their touches.
	        if(row == null) {
	        	row = inflater.inflate(R.layout.contact_listitem, null);
	        	row.setFocusable(false);
	        	row.setFocusableInTouchMode(false);
	        	row.setOnTouchListener(BlackListActivity.this);
	        }

	        ImageView image = (ImageView)row.findViewById(R.id.contact_list_item_image);
	        // The placeholder is set first because a recycled row may still show another contact's
	        // photo.
	        image.setImageResource(R.drawable.ic_contact_picture_holo_light);
	        // A request is queued on every bind until the worker marks the row as queried; the
	        // worker's flag check stops repeated loads from duplicates.
	        if(!person.photoIsQueried) {
	        	imageRequests.add(new ContactPhotoQuery(person.photoId, position));
	        } else if(person.photoIsQueried && person.image != null){
		        image.setImageBitmap(person.image);
	        }

	        TextView entry = (TextView) row.findViewById(android.R.id.text1);
	        entry.setText(person.displayName);
	        Uri uri = person.uri;
	        boolean isBlocked = person.isBlocked;
		    CustomTag tag = new CustomTag(isBlocked, uri);

	        // Every row in the blocked view is drawn as blocked, since the list holds only rows
	        // that will be blocked.
	        if(mShowingBlockedList) {
				updateRowColor(row, true);
	        } else {
	        	boolean convertColor = false;
	        	if(mDirtyMap.containsKey(uri)) {
	        		convertColor = true;
	        	}
	        	// A pending edit flips the stored state, e.g. stored blocked with a pending entry
	        	// gives false and unblocked colours.
	        	updateRowColor(row, isBlocked ^ convertColor);
	        }

        	// Read back by handleTap and by the context menu.
        	row.setTag(tag);
	    return row;
	    }

	    @Override
		public Object getItem(int position) {
			return data == null ? null : data.get(position);
		}

	    /** loadLocalContactPhotoBytes
	     * Get the photograph of the contact
	     *
	     * @param photoId is from the cursor
	     * @return the decoded photo or null if there wasn't one
	     */
	    private Bitmap loadLocalContactPhotoBytes(int photoId) {
	    	Bitmap bitmap = null;
	    	byte[] photoBytes = null;

	        // PHOTO_ID names a row in the Data table, whose photo column holds the image bytes.
	        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);
	        Cursor cursor = activity.getContentResolver().query(photoUri, new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
	        try {
	            // Query errors are swallowed, leaving photoBytes null and the method returning
	            // null.
	            if (cursor.moveToFirst()) {
	                photoBytes = cursor.getBlob(0);
	            }
	        } catch(Exception e) {
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	        }

	        if (photoBytes != null) {
	        	// decodeByteArray returns null when the bytes cannot be decoded.
	        	bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
	        }
	        return bitmap;
	    }

		@Override
		public void run() {
			ContactPhotoQuery q;
			// Background priority keeps photo loading from competing with the UI thread.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			while (true) {
				// take blocks until getView queues a request; an interrupt while waiting ends the
				// thread.
				try {
					// dequeue an image request
					q = imageRequests.take();
					// A request queued for a longer list than the one now shown is dropped.
					if (q.position >= getCount()) continue;
					// get data object
					DataArrayForAdapter data = (DataArrayForAdapter) getItem(q.position);

					// The flag is set before loading, so a contact without a photo is not queried
					// again.
					if(!data.photoIsQueried) { //we haven't loaded the photo yet
						data.photoIsQueried = true;
						data.image = loadLocalContactPhotoBytes(data.photoId);
					}

					// Only a bitmap is posted, and views are changed on the UI thread through
					// mUiHandler.
					if(data.image != null) {
						//notify to refresh on the UI thread
						Message msg = new Message();
						msg.what = MSG_UPDATE_PHOTO;
						msg.arg1 = q.position;
						mUiHandler.sendMessage(msg);
					}
				} catch (InterruptedException e) {
					// onDestroy interrupts the thread, ending the loop.
					return;
				}
			}
		}
	}

	/** updateRowColor
	 *
	 * @param row - view in which we're updating the appearance
	 * @param isBlocked - block state
	 */
	private void updateRowColor(View row, boolean isBlocked){
		// One flag drives the background, text colour and the blocked label; INVISIBLE keeps the
		// label's space in the layout.
		row.setBackgroundColor(isBlocked ? mResources.getColor(R.color.COLOR_BLOCKED) : mResources.getColor(R.color.COLOR_UNBLOCKED_AND_BACKGROUND));
		TextView entry = (TextView)row.findViewById(android.R.id.text1);
		entry.setTextColor(isBlocked ? mResources.getColor(R.color.COLOR_TEXT_BLOCKED) : mResources.getColor(R.color.COLOR_TEXT_UNBLOCKED));
		TextView blockText = (TextView) row.findViewById(R.id.contact_list_item_blocked_text);
		blockText.setVisibility(isBlocked ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing mReady stops the overlay from reappearing until onResume re-reads the
		// preference.
		removeWindow();
		mReady = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the overlay window added in onCreate and stops the photo worker.
		mWindowManager.removeView(mDialogText);
		if (mAdapter != null) mAdapter.thread.interrupt();
	}

	private void removeWindow() {
		// Hides the overlay but keeps its window attached.
		if (mShowing) {
			mShowing = false;
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Show the current contact name in the rolodex (up top)
		if (mReady && mShowing && view.getChildCount() > 1) {
			// Shows the name on the second visible row. With fewer rows the hint keeps its text.
			TextView tv = (TextView) view.getChildAt(1).findViewById(android.R.id.text1);
			mDialogText.setText(tv.getText());
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			// The overlay hides when scrolling stops and shows during touch scrolls or flings if
			// the hint is enabled.
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				removeWindow();
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				if (mReady && !mShowing) {
					mShowing = true;
					mDialogText.setVisibility(View.VISIBLE);
				}
				break;

			default:
				break;
		}
	}

	private void swapListView(final float start, float finish) {
    	// First half of the flip: rotate about the list's centre from start to finish degrees
    	// (every caller passes 0 and 90) over 300 ms, holding the end pose so the list stays
    	// edge-on until onAnimationEnd.
    	final float centerX = mListView.getWidth() / 2.0f;
		final float centerY = mListView.getHeight() / 2.0f;
		Rotate3dAnimation rotation = new Rotate3dAnimation(start, finish, centerX, centerY, 310.0f, true);

		rotation.setDuration(300);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(this);
		mListView.startAnimation(rotation);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Runs the second half: swaps the list content while it is edge-on, then rotates back from
		// 90 to 0. That animation has no listener, so this runs once per swap.
		mHandler.post(new Runnable() {
            public void run() {
		    	final float centerX = mListView.getWidth() / 2.0f;
		    	final float centerY = mListView.getHeight() / 2.0f;
		    	Rotate3dAnimation rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
		    	showList(!mShowingBlockedList);
				rotation.setDuration(300);
				rotation.setFillAfter(true);
				rotation.setInterpolator(new DecelerateInterpolator());
				mListView.startAnimation(rotation);
            }
		});
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Remembered so a long press can open the context menu on this row.
		mLongPressedView = v;
		// Every LongPressDetector callback returns false or nothing, so the switch below sees each
		// event.
		if (!mGestureDetector.onTouchEvent(event)) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mTapDetector = true;
					break;
				case MotionEvent.ACTION_CANCEL:
					mTapDetector = false;
					break;
				case MotionEvent.ACTION_UP:
					// A tap counts only when no cancel or long press happened since ACTION_DOWN.
					if(mTapDetector) {
						handleTap(v);	//if it's still valid since the last action down
						mTapDetector = false;
					}
					break;
			}
		}
		// Consumes every event at the row.
		return true;
	}

	private void handleTap(View v) {
		CustomTag tag = (CustomTag) v.getTag();
		boolean convertColor = false;
		// A second tap cancels the pending edit; a first tap stages the opposite of the stored
		// state.
		if (mDirtyMap.containsKey(tag.uri)) {
			mDirtyMap.remove(tag.uri);
		} else {
			mDirtyMap.put(tag.uri, !tag.isBlocked);
			convertColor = true;
		}

		if(!mShowingBlockedList) {
			// In the main view only this row is recoloured, using the same XOR as getView.
			updateRowColor(v, tag.isBlocked ^ convertColor);
		} else {
			// Untapping the last remaining row flips back to the main view; otherwise the list is
			// rebuilt so the untapped row drops out.
			if (mShowingBlockedList && mListView.getChildCount() == 1) {
				swapListView(0, 90);
			} else {
				updateData(mShowingBlockedList);
				mAdapter.setData(mData.getData());
			}
		}
	}

	/**
	 * Only onLongPress acts; the other callbacks return false so onTouch keeps handling taps
	 * itself.
	 */
	private class LongPressDetector implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// ignore these events
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// ignore these events
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Clearing the tap flag stops the finger lift after a long press from also toggling
			// the row.
			mTapDetector = false;
			if(mLongPressedView != null) BlackListActivity.this.openContextMenu(mLongPressedView);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// ignore these events
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			// ignore these events
			return;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// ignore these events
			return false;
		}
	}

	// code to post load photo
	private final Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is built while the activity is constructed on the main thread, so
			// messages from the worker run here on that thread.
			switch(msg.what) {
				case MSG_UPDATE_PHOTO:
					//update photo
					int position = msg.arg1;
					updatePhoto(position);
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onDismissScreen(Ad ad) {
		/** interface method - required but unused */
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		// Without an ad the banner stays hidden and takes no space.
		if(mAdView != null){
			mAdView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		/** interface method - required but unused */
	}

	@Override
	public void onPresentScreen(Ad ad) {
		/** interface method - unused */
    }

	@Override
    public void onReceiveAd(Ad ad) {
		if(mAdView != null){
			// The banner becomes visible only after an ad has loaded.
			mAdView.setVisibility(View.VISIBLE);
		}
	}
}
