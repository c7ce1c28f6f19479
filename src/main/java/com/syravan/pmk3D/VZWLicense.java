/*
 * Checks the app's license on a background thread and sends the user on based on the result code.
 * The worker thread stores the code in retVal and posts mUpdateResults through licHandler. That
 * runnable calls setMessage, which either starts CTC, opens the store URI, or loads a message and
 * shows the OK button. displayError then shows that message and hides the progress bar.
 */
package com.syravan.pmk3D;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.verizon.vcast.apps.LicenseAuthenticator;

public class VZWLicense extends Activity{
	
	private static final String LOG_TAG = "VZWLicense";
	/**
	 * Static and public; the debug path overwrites it with the result code it asks the test check
	 * to return.
	 */
	public static int DEBUG_RET_VALUE = -1;
	protected int licenseRequestCode = -1;
	protected LicenseAuthenticator licenseLib = null;
	/**
	 * Created during construction, so posted runnables run on the thread that built the activity,
	 * not on the checker thread.
	 */
	private Handler licHandler = new Handler();
	private TextView textView;
	private ProgressBar progress;
	private Button okButton;
	private String message = "";
	private Intent intent;
	/**
	 * -1 matches no case in setMessage, so if checkLicense throws before assigning, the default
	 * branch shows the license error.
	 */
	private int retVal = -1;
	
	private static final String LICENSE_KEYWORD = "PACKARTDRMANDROID";
	private static final String VCAST_URI = "vzw://s/" + LICENSE_KEYWORD;
	
	public static final int LICENSE_OK = 0;
	public static final int LICENSE_TRIAL_OK = 1;
	public static final int LICENSE_VALIDATION_FAILED = 50;
	public static final int ITEM_NOT_FOUND = 51;
	public static final int LICENSE_NOT_FOUND = 52;
	public static final int ERROR_CONTENT_HANDLER = 100;
	public static final int ERROR_ILLEGAL_ARGUMENT = 101;
	public static final int ERROR_SECURITY = 102;
	public static final int ERROR_INPUT_OUTPUT = 103;
	public static final int ERROR_ILLEGAL_STATE = 104;
	public static final int ERROR_NULL_POINTER = 105;
	public static final int ERROR_GENERAL = 106;
	public static final int ERROR_UNABLE_TO_CONNECT_TO_CDS = 107;
	

	
	
   @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(StartupActivity.getIdentifier("vcastdrm", "layout"));
		textView=(TextView) findViewById(StartupActivity.getIdentifier("drm_menu_text", "id"));
		progress=(ProgressBar)findViewById(StartupActivity.getIdentifier("progress_bar", "id"));
		progress.setVisibility(View.VISIBLE);
		// The validating text is the initial message, and it is still what displayError shows if
		// setMessage leaves it unchanged.
		message = this.getResources().getString(StartupActivity.getIdentifier("drm_validating", "string"));
		okButton=(Button) findViewById(StartupActivity.getIdentifier("Button02", "id"));
		okButton.setVisibility(View.INVISIBLE);
		// The OK button only closes the activity; it stays invisible until a failure branch
		// reveals it.
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		licenseLib = new LicenseAuthenticator(this);
		Thread licenseChecker = new Thread() {
			public void run() {
				try {
					// When the debug flag is set, the real check is replaced by a test call that
					// is told to return LICENSE_VALIDATION_FAILED.
					if(DRMLicensing.DEBUG_VCAST_DRM){
						DEBUG_RET_VALUE = LICENSE_VALIDATION_FAILED;
						retVal = licenseLib.checkTestLicense(LICENSE_KEYWORD, DEBUG_RET_VALUE);
					}else{
						try{
							retVal = licenseLib.checkLicense(LICENSE_KEYWORD);
							DPRINT("***** RETURN VALUE FROM CHECK LICENSE ****** = " + retVal);
							}catch(Exception e){
								DPRINT("*****************HANDLER EXCEPTION******************"+ e.toString());
							}
					}
					// Posting after the assignment lets the runnable read the final retVal. If an
					// exception reaches the outer catch first, nothing is posted and the progress
					// bar keeps spinning.
					licHandler.post(mUpdateResults);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		};
		licenseChecker.start();
	}
    
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			setMessage(retVal);
			displayError();
		}
	};
   
	/**
	 * Maps a result code to one outcome: start CTC and finish, open the store and finish, or set
	 * message and show OK for the user.
	 */
	protected void setMessage(int licenseCheckResult) {
		try{
			switch(licenseCheckResult){
				case LICENSE_OK:
				case LICENSE_TRIAL_OK:
					intent = new Intent(this, CTC.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					break;
				case LICENSE_VALIDATION_FAILED:
					okButton.setVisibility(View.VISIBLE);
					message = this.getResources().getString(StartupActivity.getIdentifier("license_no_purchased", "string"));
					break;
				case ITEM_NOT_FOUND:
					okButton.setVisibility(View.VISIBLE);
					message = this.getResources().getString(StartupActivity.getIdentifier("license_not_found", "string"));
					break;
				case LICENSE_NOT_FOUND:
					// Send the user to the store page to purchase the application
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(VCAST_URI));
					startActivity(intent);
					finish();
					break;
				case ERROR_CONTENT_HANDLER:
					okButton.setVisibility(View.VISIBLE);
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(VCAST_URI));
					startActivity(intent);
					finish();
					break;
				case ERROR_GENERAL:
				case ERROR_NULL_POINTER:
				case ERROR_ILLEGAL_STATE:
				case ERROR_INPUT_OUTPUT:
				case ERROR_SECURITY:
				case ERROR_ILLEGAL_ARGUMENT:
					okButton.setVisibility(View.VISIBLE);
					message = this.getResources().getString(StartupActivity.getIdentifier("license_error", "string"));
					break;
				case ERROR_UNABLE_TO_CONNECT_TO_CDS:
					// Allow a limited number of runs while the license server can't be reached
					if(DRMLicensing.drmGraceRun <= 2) {
						DRMLicensing.drmGraceRun++;
						DRMLicensing.savePrefs(getApplication());
						intent = new Intent(this, CTC.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
						
					} else {
						okButton.setVisibility(View.VISIBLE);
						message = this.getResources().getString(StartupActivity.getIdentifier("connect_error", "string"));
					}
					break;
				default:
					okButton.setVisibility(View.VISIBLE);
					message = this.getResources().getString(StartupActivity.getIdentifier("license_error", "string"));
					break;
			}
		}catch(ActivityNotFoundException e){
			okButton.setVisibility(View.VISIBLE);
			message = this.getResources().getString(StartupActivity.getIdentifier("vcast_not_installed", "string"));
		}
	}
	
	/**
	 * Runs after setMessage, so it shows whatever message that branch left behind.
	 */
	private void displayError(){
		textView.setText(message);
		progress.setVisibility(ProgressBar.GONE);
	}
	
	private void DPRINT(String msg) {
		Log.d(LOG_TAG, msg);
	}
}
