/*
 * Shows a two-state screen for the TMobile check, driven by static fields. In STATE_VERIFY it
 * starts ValidateMRC and shows a progress bar with m_pVerifyingString. In STATE_RETRY it shows
 * m_pRetryString with Retry and Demo buttons. A state change sets m_nState, finishes this instance
 * and launches a new one, so the static fields carry state between instances.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syravan.pmk3D.CTC;
import com.syravan.pmk3D.StartupActivity;

public class VerifyScreenActivity extends Activity
{
	private TextView textview;
	private ProgressBar progress;
	private static final String TAG = "VerifyScreenActivity";
	private Button retryButton;
	private Button demoButton;
	public static final int STATE_VERIFY = 0;
	public static final int STATE_RETRY = 1;
	/**
	 * Callers must set these texts before launching, since onCreate only reads them.
	 */
	public static String m_pVerifyingString = null;
	public static String m_pRetryString = null;
	/**
	 * Static so that it survives the finish-and-relaunch. Each path that relaunches sets it first.
	 */
	public static int m_nState = STATE_VERIFY;
	public static TMobileIAPActivity m_pTMobileManager = null;
	private Display display;

	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        // Publishes this instance through TMobileIAPActivity.verifyActivity each time one is
        // created.
        if( m_pTMobileManager != null )
        	TMobileIAPActivity.verifyActivity = this;

		if( m_nState == STATE_VERIFY )
		{
			Log.d(TAG, "onCreate() STATE_VERIFY");
			if( m_pTMobileManager != null )
			{
				Log.d(TAG, "m_pTMobileManager.ValidateMRC();");
				// Validation starts before the layout is inflated.
				m_pTMobileManager.ValidateMRC();
			}
			setContentView(StartupActivity.getIdentifier("mrc_connecting_screen", "layout"));
			textview = (TextView)findViewById(StartupActivity.getIdentifier("mrc_connecting_text", "id"));
			progress = (ProgressBar)findViewById(StartupActivity.getIdentifier("progress_bar", "id"));
			progress.setVisibility(View.VISIBLE);
			textview.setText(m_pVerifyingString);
		}
		else
		if( m_nState == STATE_RETRY )
		{
			displayRetryScreen();
		}
	}

	public void displayRetryScreen()
	{
		setContentView(StartupActivity.getIdentifier("mrc_retry_screen", "layout"));
		textview = (TextView)findViewById(StartupActivity.getIdentifier("retry_text", "id"));
		textview.setText(m_pRetryString);

		display = getWindowManager().getDefaultDisplay();

		retryButton = (Button)findViewById(StartupActivity.getIdentifier("retry_button", "id"));
		retryButton.setText("Retry");
		retryButton.setVisibility(View.VISIBLE);
		// Retry and Demo each take half the display width.
		retryButton.setWidth(display.getWidth()/2);

		retryButton.setOnClickListener(
			new View.OnClickListener(){
				public void onClick(View v){
					// Going back to STATE_VERIFY means the relaunched instance calls ValidateMRC
					// again in onCreate.
					m_nState = STATE_VERIFY;
					finish();
					Intent intent = new Intent(VerifyScreenActivity.this,VerifyScreenActivity.class);
					startActivity(intent);
				}
			}
		);

		demoButton = (Button)findViewById(StartupActivity.getIdentifier("exit_button", "id"));
		demoButton.setText("Demo");
		demoButton.setVisibility(View.VISIBLE);
		demoButton.setWidth(display.getWidth()/2);

		demoButton.setOnClickListener(
			new View.OnClickListener(){
				public void onClick(View v){
					// m_nState is left at STATE_RETRY. Setting the flag makes
					// IAPManager.TMobileStartGameUpdate return true.
					finish();
					IAPManager.m_bTMobileStartGameUpdate = true;
			        if(m_pTMobileManager != null)
			        {
			        	m_pTMobileManager.setDemoGame();
			        }
				}
			}
		);
	}

	/**
	 * Switches to the retry layout by relaunching instead of calling displayRetryScreen on this
	 * instance.
	 */
	public void setSecondScreen()
	{
		m_nState = STATE_RETRY;
		finish();
		Intent intent = new Intent(VerifyScreenActivity.this,VerifyScreenActivity.class);
		startActivity(intent);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean bHandled = true;
		switch( keyCode )
		{
		case KeyEvent.KEYCODE_BACK:
			// Back sets the flag on CTC.selfreference and closes this screen. The key is reported
			// as handled, so the default back handling does not run.
			CTC.selfreference.finishActivityOnResume = true;
			finish();
			break;
		default:
			bHandled = super.onKeyDown(keyCode, event);
		}
		return bHandled;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		return super.onKeyUp(keyCode, event);
	}
}
