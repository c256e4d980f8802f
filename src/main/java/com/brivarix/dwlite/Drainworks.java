/*
 * Hosts the game in an Android activity: lifecycle, back key and accelerometer events go to the
 * native library, music loops from bundled assets, a separate thread feeds natively mixed sound to
 * the speaker, a banner ad appears after a delay, and in-app purchases run through a billing
 * service. onCreate builds the view, ad, music player, sensor manager and billing objects in that
 * order, while onResume and onPause start and stop the mixer thread and sensor listener as a pair.
 * Purchases found in the local database or reported by the billing observer go into mOwnedItems,
 * the set that the catalog spinner and the ad logic both read.
 */
package com.brivarix.dwlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

//
//  Drainworks is the container for the code that handles getting events from
//  Android and passing them on to the game.
//

public class Drainworks extends Activity implements SensorEventListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

	private Handler				m_handler;
    
    /**
     * Game surface from the layout; it is paused and resumed with the activity and also carries
     * the delayed ad runnable.
     */
    DrainworksView mView;
    DrainworksAudio mAudio = null;
    SensorManager sensorManager = null;
    MediaPlayer mMusicPlayer = null;
    
    // Advertising
    private AdView mAd;
    /**
     * Kept in a field so onDestroy can remove it from the view's message queue if it has not fired
     * yet.
     */
    private Runnable mShowAd;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        m_handler = new Handler();
        
        // Static link from the view class to this activity, set before setContentView inflates the
        // layout holding that view.
        DrainworksView.mActivity = this;
        setContentView(R.layout.dw_layout);
        
        // get ad
        mView = findViewById(R.id.drainworks);
        
        // The ad is loaded at once but hidden; INVISIBLE keeps its layout space, unlike GONE in
        // disableAds.
        mAd = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest();
        mAd.loadAd(adRequest);
        mAd.setEnabled(true);
        mAd.setVisibility(View.INVISIBLE);
        
        // show the ad after 15 seconds unless ads were removed
        mShowAd = new Runnable() 
        {
         public void run() 
         {
        	 // Checked when the runnable fires 15 seconds later, so a "remove_ads" purchase
        	 // restored in the meantime keeps the ad hidden.
        	 if (!mOwnedItems.contains("remove_ads"))
        	 {
	        	 AdRequest adRequest = new AdRequest();
	        	 mAd.loadAd(adRequest);
	             mAd.setEnabled(true);
	             mAd.setVisibility(View.VISIBLE);
        	 }
         }
        };
        mView.postDelayed(mShowAd, 15000L);
        
        String deviceId = Settings.Secure.getString(getContentResolver(),
        	    Settings.Secure.ANDROID_ID); 
        
		// do audio
		mMusicPlayer = new MediaPlayer();
		
		// The static s_last_ values outlive the activity instance within the process, so a
		// recreated activity (for example after rotation) restarts the same track and volume; -1
		// means nothing was set yet.
		if (s_last_track >= 0)
		{
			playTrack(s_last_track);
		}
		if (s_last_volume >= 0.0f)
		{
			setMusicVolume(s_last_volume);
		}
		
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Runs last because setupWidgets looks up views that exist only after setContentView.
        onCreateBilling(icicle);
    }
    
    @Override
    protected void onPause() {
    	// Music pauses here and resumes in onResume; the player keeps its track across the pair.
    	mMusicPlayer.pause();
    	if (mAudio != null)
    	{    		
    		// Blocks until the mixer thread leaves its loop and releases its AudioTrack; the field
    		// is cleared because a finished Thread cannot be started again, so onResume builds a
    		// fresh one.
    		mAudio.requestExitAndWait();
    		mAudio = null;
    	}
    	mView.onPause();
        // Unregistered while paused so no tilt values reach the native side; onResume registers
        // again.
        sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        super.onPause();
    }

    @Override
    protected void onResume() {
    	mMusicPlayer.start();
    	mView.onResume();
    	if (mAudio == null)
    	{
	        // A new mixer thread at top priority for each resume.
	        mAudio = new DrainworksAudio(Thread.MAX_PRIORITY);
	        mAudio.start();
    	}
    	// SENSOR_DELAY_GAME gives a rate suited to game input; each reading goes through
    	// onSensorChanged.
    	sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        super.onResume();
    }    
    
    @Override
    protected void onDestroy() {
        onDestroyBilling();
        
        // Drops the pending ad runnable so it cannot touch the ad view after destroy.
        mView.removeCallbacks(mShowAd);
        if (mAd != null)
        {
        	mAd.destroy();
        }
        
		// Normally already null after onPause, in which case this is skipped.
		if (mAudio != null)
		{    		
			mAudio.requestExitAndWait();
			mAudio = null;
		}

		mMusicPlayer.stop();
		mMusicPlayer.release();
		// Cleared so playTrack, which checks for null, does nothing if called after destroy.
		mMusicPlayer = null;
    	
    	super.onDestroy();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	    	
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// The native side returns 0 when it handled the back press itself; the event is then
    		// consumed, and any other value falls through to the default handling, which closes
    		// the activity.
    		if (DrainworksJNILib.back() == 0)
    		{
    			return true;
    		}
    	}
    	
		return super.onKeyDown(keyCode, event);
	}
    
    public void disableAds() {
        // GONE removes the banner from the layout entirely; called whenever "remove_ads" is found
        // in mOwnedItems.
        mAd.setEnabled(false);
        mAd.setVisibility(View.GONE);
    }
    
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * Maps accelerometer axes from the device's natural orientation into the current screen's axes
	 * by choosing which source index feeds x and y and flipping signs; z is copied unchanged. For
	 * values (1, 2, 9.8): ROTATION_0 gives (1, -2, 9.8), ROTATION_90 gives (-2, -1, 9.8),
	 * ROTATION_180 gives (-1, 2, 9.8), ROTATION_270 gives (2, 1, 9.8).
	 */
	private void canonicalToScreen(int screenOrientation, float[] canonicalVector, float[] screenVector) {
		int xSrcIndex, ySrcIndex;
		float xSign, ySign;

		switch (screenOrientation)
		{
		case Surface.ROTATION_90:
			xSrcIndex = 1;
			ySrcIndex = 0;
			xSign = -1.0f;
			ySign = -1.0f;
			break;
		case Surface.ROTATION_180:
			xSrcIndex = 0;
			ySrcIndex = 1;
			xSign = -1.0f;
			ySign = +1.0f;
			break;
		case Surface.ROTATION_270:
			xSrcIndex = 1;
			ySrcIndex = 0;
			xSign = +1.0f;
			ySign = +1.0f;
			break;
		case Surface.ROTATION_0:
		// Unknown rotation values are treated like ROTATION_0.
		default:
			xSrcIndex = 0;
			ySrcIndex = 1;
			xSign = +1.0f;
			ySign = -1.0f;
			break;
		}

		screenVector[0] = canonicalVector[xSrcIndex] * xSign;
		screenVector[1] = canonicalVector[ySrcIndex] * ySign;
		screenVector[2] = canonicalVector[2];
	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			// The rotation is read on every event, so turning the screen takes effect without
			// re-registering the listener.
			int screenOrientation = windowManager.getDefaultDisplay().getOrientation();
			// A fresh array per event; its three values are only passed on to the native tilt
			// call.
			float[] screenSpaceTilt = new float[] { 0.0f, 0.0f, 0.0f };
			canonicalToScreen(screenOrientation, event.values, screenSpaceTilt);
			DrainworksJNILib.tilt(screenSpaceTilt[0], screenSpaceTilt[1], screenSpaceTilt[2]);
		}
	}
    
    // audio
    static int s_last_level = 1;
    static int s_last_track = -1;
    static float s_last_volume = -1.0f;
    
	/**
	 * Plays the asset at index track, looping, replacing whatever was playing. The requested
	 * number is stored before clamping, so playTrack(7) records 7 but plays Title.ogg, and any
	 * value outside 0..4 plays index 0.
	 */
	public void playTrack(int track) {
		if (mMusicPlayer != null)
		{
			String s_tracks[] = {
					"Title.ogg",
					"World01.ogg",
					"World03.ogg",
					"World04.ogg",
					"World02.ogg",
			};
			s_last_track = track;
			if (track > 4) track = 0;
			if (track < 0) track = 0;

			AssetFileDescriptor fd = null;
			try {
				// AssetManager.openFd works only for assets stored uncompressed in the package.
				fd = this.getAssets().openFd(s_tracks[track]);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			try
			 {
			  // stop and reset return the player to idle, which setDataSource requires before a
			  // new source can be set; prepare then loads the file synchronously before start.
			  mMusicPlayer.stop();
			  mMusicPlayer.reset();
			  mMusicPlayer.setDataSource(fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength());
			  fd.close();
			  mMusicPlayer.prepare();
			  mMusicPlayer.setLooping(true);
			  mMusicPlayer.start();
			 }
			 catch (IOException e)
			 {
			 }			 
		}
	}
	
	/**
	 * Both channels get the same gain, normally 0.0 to 1.0 for MediaPlayer; the value is
	 * remembered for the next onCreate.
	 */
	public void setMusicVolume(float volume) {
		s_last_volume = volume;
		this.mMusicPlayer.setVolume(s_last_volume, s_last_volume);
	}
	
	/**
	 * purchase_id is an index into CATALOG, 0 to 5 here; it also sets mItemName and mSku, so the
	 * buy button afterwards repeats this item.
	 */
	public void makePurchase(int purchase_id)
	{
    	mItemName = getString(CATALOG[purchase_id].nameId);
    	mSku = CATALOG[purchase_id].sku;
    	Log.i(TAG, "mItemName: " + mItemName + " mSku: " + mSku);
		
	    // A true result only means the request was sent; the outcome arrives later through the
	    // observer's onRequestPurchaseResponse and onPurchaseStateChange.
	    if (!mBillingService.requestPurchase( mSku, mPayloadContents)) {
	        Log.i(TAG, "Call to requestPurchase failed\n");
	        showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
	    }
	    else{
	        Log.i(TAG, "Call to requestPurchase succeeded. Returning\n");
	    }
	}
	
	public void openURL(final String url) {
		// Posted to the UI thread so callers on other threads can open a link.
		runOnUiThread(new Runnable() {
			public void run() {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}
		});
	}
	
	public boolean isAmazonBuild()
	{
		return false;
	}
	
	private void openAppStoreLink(String package_name) {
		Intent goToAppstore;
		
		if( isAmazonBuild() ){
			goToAppstore = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(
							"http://www.amazon.com/gp/mas/dl/android?p="+package_name
					)
				);
			goToAppstore.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK
			);
		}
		else{
			String url = "market://details?id=" + package_name;
			goToAppstore = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(url)
			);
			// NO_HISTORY keeps the store page out of the back stack, and CLEAR_WHEN_TASK_RESET
			// drops it when the task is reset from the launcher.
			goToAppstore.addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                    Intent.FLAG_ACTIVITY_NO_HISTORY
			);
		}
		
		startActivity(goToAppstore);
	}
	
	public boolean isAppInstalled(String package_name) {
        boolean installed = true;
        try {
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed, which is the only path to false.
                getPackageManager().getApplicationInfo(
                        package_name, 0);
        } catch (PackageManager.NameNotFoundException e) {
        	installed = false;
        }
        return installed;
	}
	
	public void openAppLink(String package_name) {
        // Launches the app when installed, otherwise opens its store page.
        if (isAppInstalled(package_name)) {
                // Start installed app
                Intent i = getPackageManager().
                        getLaunchIntentForPackage(
                                package_name);
                startActivity(i);
        } else {
                // Go to market / appstore
        		openAppStoreLink(package_name);
        }
	}
		
	public void loadLevel(int level) {
		// Only records the level in s_last_level.
		s_last_level = level;
	}
	
	public void onFailedToReceiveAd(AdView ad) {
	}

	public void onFailedToReceiveRefreshedAd(AdView ad) {
	}

	public void onReceiveAd(AdView ad) {
	}

	public void onReceiveRefreshedAd(AdView ad) {
	}
	
    private static final String TAG = "Billing";

    // Public key string for verifying in-app billing purchases.
    private static final String BASE64_PUBLIC_KEY
            = "YOUR_BASE64_PUBLIC_KEY";

	private Handler mBillingHandler;
	private BillingService mBillingService;
	private PurchaseDatabase mPurchaseDatabase;
	private DungeonsPurchaseObserver mDungeonsPurchaseObserver;
    /**
     * Preference key set once a RestoreTransactions request succeeds; restoreDatabase checks it to
     * avoid repeating the restore.
     */
    private static final String DB_INITIALIZED = "db_initialized";
	
    /**
     * Ids passed to showDialog and resolved in onCreateDialog.
     */
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    private ListView mOwnedItemsTable;
    private Cursor mOwnedItemsCursor;
    private SimpleCursorAdapter mOwnedItemsAdapter;
    private Spinner mSelectItemSpinner;
    private TextView mLogTextView;
    private Button mBuyButton;
    private Button mEditPayloadButton;
    /**
     * Null until edited in showPayloadEditDialog; passed as developer payload with every purchase
     * request from this activity.
     */
    private String mPayloadContents = null;
    private String mItemName;
    private String mSku;
    private static final String LOG_TEXT_KEY = "DRAINWORKS_LOG_TEXT";
    /**
     * Product ids the user owns; the same set instance is handed to CatalogAdapter, and the ad
     * runnable and observer read it.
     */
    private Set<String> mOwnedItems = new HashSet<String>();
    private CatalogAdapter mCatalogAdapter;

    
    /**
     * Each product in the catalog is either MANAGED or UNMANAGED. MANAGED
     * products can be purchased only once per user; UNMANAGED products can
     * be purchased multiple times.
     */
    private static enum Managed { MANAGED, UNMANAGED }

    /**
     * A {@link PurchaseObserver} is used to get callbacks when the billing
     * service sends messages to this application.
     */
    private class DungeonsPurchaseObserver extends PurchaseObserver {
        public DungeonsPurchaseObserver(Handler handler) {
            super(Drainworks.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            Log.i(TAG, "supported: " + supported);
            if (supported) {
                restoreDatabase();
            } else {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

            if (developerPayload == null) {
                logProductActivity(itemId, purchaseState.toString());
            } else {
                logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
            }

            // Only PURCHASED changes state: the native side is told first, then the id is added to
            // mOwnedItems; any other state leaves the set as it is.
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
            	DrainworksJNILib.bought(itemId);
            	mOwnedItems.add(itemId);
            	
            	// disable ads if this item was purchased
            	if (mOwnedItems.contains("remove_ads"))
            	{
            		disableAds();
            	}
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            Log.d(TAG, request.mProductId + ": " + responseCode);
            // Each branch only logs; ownership changes come through onPurchaseStateChange instead.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.i(TAG, "purchase was successfully sent to server");
                logProductActivity(request.mProductId, "sending purchase request");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                Log.i(TAG, "user canceled purchase");
                logProductActivity(request.mProductId, "dismissed purchase dialog");
            } else {
                Log.i(TAG, "purchase failed");
                logProductActivity(request.mProductId, "request purchase returned " + responseCode);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            // On RESULT_OK the flag is written so later launches skip the restore; on an error it
            // stays false and the next onBillingSupported(true) retries.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.d(TAG, "completed RestoreTransactions request");
                // Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
                SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            } else {
                Log.d(TAG, "RestoreTransactions error: " + responseCode);
            }
        }
    }
    
    /**
     * A catalog entry maps a product ID to a name and a managed property.
     */
    
    private static class CatalogEntry {
        public String sku;
        public int nameId;
        public Managed managed;

        public CatalogEntry(String sku, int nameId, Managed managed) {
            this.sku = sku;
            this.nameId = nameId;
            this.managed = managed;
        }
    }

    private static final byte[] SALT = new byte[] {
        0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
    };

    /**
     * Array positions matter: the spinner shows one row per entry in this order and makePurchase
     * takes a position, so reordering changes which SKU an index buys.
     */
    private static final CatalogEntry[] CATALOG = new CatalogEntry[] {
        new CatalogEntry("unlock_levels", R.string.unlock_levels,     Managed.MANAGED),
        new CatalogEntry("sole_survivor", R.string.sole_survivor, Managed.MANAGED),
        new CatalogEntry("time_warp", R.string.time_warp, Managed.MANAGED),
        new CatalogEntry("bizarro_world", R.string.bizarro_world, Managed.MANAGED),
        new CatalogEntry("unlock_levels", R.string.unlock_levels, Managed.MANAGED),
        new CatalogEntry("remove_ads", R.string.remove_ads, Managed.MANAGED),
    };

    /**
     * The service gets its context before checkBillingSupported, and the observer is registered
     * before the check so it exists when the answer arrives.
     */
    public void onCreateBilling(Bundle savedInstanceState) {
        mBillingHandler = new Handler();
        mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(mBillingHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);

        mPurchaseDatabase = new PurchaseDatabase(this);

        setupWidgets();

        // Check if billing is supported.
        ResponseHandler.register(mDungeonsPurchaseObserver);
        if (!mBillingService.checkBillingSupported()) {
            // A false result from checkBillingSupported is treated as failing to reach the billing
            // service.
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
	}

    @Override
    protected void onStart() {
        super.onStart();
        
        // Registered again on every start because onStop unregisters it; owned items are reloaded
        // from the database each time.
        ResponseHandler.register(mDungeonsPurchaseObserver);       
        initializeOwnedItems();
    }

    @Override
    protected void onStop() {
        super.onStop();
		ResponseHandler.unregister(mDungeonsPurchaseObserver);		
    }

    protected void onDestroyBilling() {
        // Closes the purchase database and unbinds the billing service; called first in onDestroy.
        mPurchaseDatabase.close();
        mBillingService.unbind();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_CANNOT_CONNECT_ID:
            dialog = createDialog(R.string.cannot_connect_title,
                    R.string.cannot_connect_message);
            break;
        case DIALOG_BILLING_NOT_SUPPORTED_ID:
            dialog = createDialog(R.string.billing_not_supported_title,
                    R.string.billing_not_supported_message);
            break;
        default:
            dialog = null;
            break;
        }
        return dialog;
    }
    
    /**
     * Builds a non-cancelable warning dialog; OK only dismisses it, while "learn more" opens the
     * help URL after language and region are filled in.
     */
    private Dialog createDialog(int titleId, int messageId) {
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        Log.i(TAG, helpUrl);
        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
            .setIcon(android.R.drawable.stat_sys_warning)
            .setMessage(messageId)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                    startActivity(intent);
                }
            });
        return builder.create();
    }

    /**
     * With a default locale of en_US, "help/%lang%_%region%" becomes "help/en_us"; a string
     * without either token is returned unchanged.
     */
    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

	private void setupWidgets() {
        // Requires setContentView to have run, since it looks up views in the inflated layout.
        mSelectItemSpinner = findViewById(R.id.item_choices);
        mCatalogAdapter = new CatalogAdapter(this, CATALOG);
        // Hands over the activity's own set, so later additions show up in the spinner without
        // another call.
        mCatalogAdapter.setOwnedItems(mOwnedItems);
        mSelectItemSpinner.setAdapter(mCatalogAdapter);
        mSelectItemSpinner.setOnItemSelectedListener(this);

        mBuyButton = findViewById(R.id.buy_button);
        mBuyButton.setOnClickListener(this);
        mEditPayloadButton = findViewById(R.id.payload_edit_button);
        mEditPayloadButton.setOnClickListener(this);
	}
	
	
	/**
	 * Spinner adapter listing catalog names in catalog order and disabling rows for MANAGED items
	 * already owned.
	 */
	private static class CatalogAdapter extends ArrayAdapter<String> {
        private CatalogEntry[] mCatalog;
        private Set<String> mOwnedItems = new HashSet<String>();

        public CatalogAdapter(Context context, CatalogEntry[] catalog) {
            super(context, android.R.layout.simple_spinner_item);
            mCatalog = catalog;
            for (CatalogEntry element : catalog) {
                // One row per entry, in array order, so row i describes mCatalog[i].
                add(context.getString(element.nameId));
            }
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        
        public void setOwnedItems(Set<String> ownedItems) {
            // Keeps the reference rather than a copy; notifyDataSetChanged redraws the rows with
            // the new set.
            mOwnedItems = ownedItems;
            notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false; // because some items are not selectable
        }

        @Override
        public boolean isEnabled(int position) {
            CatalogEntry entry = mCatalog[position];
            // For example, once "remove_ads" (MANAGED) is in the set its row is disabled;
            // UNMANAGED entries stay enabled whatever the set holds.
            if (entry.managed == Managed.MANAGED && mOwnedItems.contains(entry.sku)) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            // isEnabled blocks selection, while setEnabled on the view makes the disabled row look
            // greyed out.
            view.setEnabled(isEnabled(position));
            return view;
        }
    }    

    private void prependLogEntry(CharSequence cs) {
    }
    
    private void logProductActivity(String product, String activity) {
    }

    /**
     * If the database has not been initialized, we send a
     * RESTORE_TRANSACTIONS request to get the list of purchased items
     * for this user. We do not want to do this on every startup, rather, we want to do
     * only when the database needs to be initialized.
     */
    private void restoreDatabase() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        // DB_INITIALIZED is set only in onRestoreTransactionsResponse on success, so a failed
        // restore is sent again the next time billing is reported as supported.
        if (!initialized) {
            mBillingService.restoreTransactions();
            Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates a background thread that reads the database and initializes the
     * set of owned items.
     */
    private void initializeOwnedItems() {
        // A new thread on each onStart, keeping the database query off the main thread.
        new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }

    /**
     * Reads the set of purchased items from the database in a background thread
     * and then adds those items to the set of owned items in the main UI
     * thread.
     */
    private void doInitializeOwnedItems() {
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        // With no cursor the method returns and mOwnedItems is left as it was.
        if (cursor == null) {
            return;
        }

        final Set<String> ownedItems = new HashSet<String>();
        try {
            // The "_id" column holds the product id; getColumnIndexOrThrow throws if it is
            // missing, and finally still closes the cursor.
            int productIdCol = cursor.getColumnIndexOrThrow("_id");
            while (cursor.moveToNext()) {
                String productId = cursor.getString(productIdCol);
                ownedItems.add(productId);
            }
        } finally {
            cursor.close();
        }

        // We will add the set of owned items in a new Runnable that runs on
        // the UI thread so that we don't need to synchronize access to
        // mOwnedItems.
        mBillingHandler.post(new Runnable() {
            public void run() {
                // addAll only merges, so ids added meanwhile by the observer are kept.
                mOwnedItems.addAll(ownedItems);
                if (mOwnedItems.contains("remove_ads"))
                {
                	disableAds();
                }
            }
        });
    }
	
    public void onClick(View v) {
        // Uses mSku from the last spinner selection or makePurchase call; a false result from
        // requestPurchase shows the not-supported dialog.
        if (v == mBuyButton) {
            Log.d(TAG, "buying: " + mItemName + " sku: " + mSku);
        	if( !mBillingService.requestPurchase( mSku, mPayloadContents ) ){
            	showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
        	}
           
        } else if (v == mEditPayloadButton) {
            showPayloadEditDialog();
        }
    }
    
    private void showPayloadEditDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        final EditText payloadText = new EditText(this);
        // Prefilled with the current payload; only OK stores the edited text, and dismissing keeps
        // the old value.
        payloadText.setText(mPayloadContents);
        dialog.setView(payloadText);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                mPayloadContents = payloadText.getText().toString();
            }
        });
        dialog.show();
    }

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position is a CATALOG index because the adapter lists entries in the same order;
        // disabled rows cannot be chosen.
        mItemName = getString(CATALOG[position].nameId);
        mSku = CATALOG[position].sku;
		
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
