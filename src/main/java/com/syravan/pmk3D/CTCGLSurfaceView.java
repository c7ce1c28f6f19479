/*
 * Turns Android input into calls on the game's native layer: touches go to nativeTouchEvent, tilt
 * readings go to nativeAccelerometerEvent with a computed steering value, and keys go to the
 * renderer's nativeKeyPressed and nativeKeyReleased. Key state is also kept in arrays the game can
 * poll. androidIsKeyDown reads keys that are held, and androidWasKeyDown reports a press that
 * onKeyDown latched, then clears it. Touchpad input becomes D-pad presses through two virtual
 * joystick circles. Sensor listening follows the view's lifecycle and the accelerometer switch:
 * onResume and setAccelerometerEnabled(true) register the listener, and onPause and
 * setAccelerometerEnabled(false) unregister it.
 */
package com.syravan.pmk3D;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.example.hellojni.HelloJni;

import java.util.List;

class CTCGLSurfaceView extends GLSurfaceView 
{
	public static boolean allowTouchMove = true;
	
	static int volume = 10;
	
    private boolean sensorsEnabled = false;
    private boolean accelerometerEnabled = false;
	
	/**
	 * enableSensors sets this to the orientation sensor when the device has one, else to the
	 * accelerometer, and the listener reads it to pick its steering formula; being static, every
	 * instance shares it.
	 */
	private static int sensorType = Sensor.TYPE_ORIENTATION;

	/**
	 * Held state per key slot, 1 while down: 0 BACK, 1 DPAD_CENTER, 2 UP, 3 DOWN, 4 LEFT, 5 RIGHT,
	 * 6 X, 7 Y, 8 L1, 9 R1, 10 START, 11 SELECT.
	 */
	public int[] androidKeyState = new int[12];
	/**
	 * Active touchpad direction: 0 up, 1 down, 2 right, 3 left; always set alongside the matching
	 * D-pad slot of androidKeyState and cleared with it.
	 */
	public int[] androidKeyStateJoystick = new int[4];
	/**
	 * Same slots as androidKeyState, but latched by onKeyDown and cleared when androidWasKeyDown
	 * reads them, so a press is still seen after the key is released; on key up only BACK clears
	 * its latch.
	 */
	public int[] androidKeyStateBefore = new int[12];
	public long pressJoystickTime;

	float mCurrentTouchPadX = 0.0f, mCurrentTouchPadY = 0.0f; 

	/**
	 * Extent of the touchpad coordinate space; it places the two joystick circles and sets where
	 * the right part of the pad is folded back.
	 */
	float touchPadW = 966f, touchPadH = 360f;

    private SensorManager mgr = null;

    private SensorEventListener accListener = new SensorEventListener()
    {
		public void onSensorChanged(SensorEvent e)
		{
			float x = e.values[0];
			float y = e.values[1];
			float z = e.values[2];
			
			// Steering value handed to native code; it stays 0 for the default sensor type and
			// inside the dead zones below.
			int turnKart = 0;

			switch( sensorType )
			{
			case Sensor.TYPE_ACCELEROMETER:
			{
				Vector3D x1 = new Vector3D( 1,0,0 );
				Vector3D y1 = new Vector3D( 0,1,0 );
				Vector3D z1 = new Vector3D( 0,0,1 );
				Vector3D xyz = new Vector3D( x, y, z );
				xyz.normalize();
				// Once normalized, each dot product with a unit axis is the cosine of the angle
				// between the reading and that axis, so acos gives 0 to 180 degrees, where 90
				// means the axis is level.
				float anglex = (float) Math.acos( Vector3D.dotProduct( x1, xyz )) * 180 / ((float)Math.PI);
				float angley = (float) Math.acos( Vector3D.dotProduct( y1, xyz )) * 180 / ((float)Math.PI);
				float anglez = (float) Math.acos( Vector3D.dotProduct( z1, xyz )) * 180 / ((float)Math.PI);
				
	    		Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 

	    		int orientation = display.getRotation();
	    		
	    		// With the hardware keyboard out, the rotation is shifted by a quarter turn;
	    		// ROTATION_270 then becomes 4, matches no branch, and diff stays 0, so no steering
	    		// is sent.
	    		if( !CTC.hardKeyBoardHidden )
	    			orientation++;

				float diff = 0;
	    		if( orientation == Surface.ROTATION_0 )
	    			diff = -(anglex - 90);
	    		else if( orientation == Surface.ROTATION_90 )
	    			diff = (angley - 90);
	    		else if( orientation == Surface.ROTATION_180 )
	    			diff = anglex - 90;
	    		else if( orientation == Surface.ROTATION_270 )
	    			diff = -(angley - 90);
				
				float mdiff = Math.abs(diff);
				
				float mindiff = 2.5f, maxdiff = 90;
				int maxangle = 90;
				
				if( mdiff > mindiff && mdiff < maxdiff )
				{
					float turn = 25;
					// Example: ROTATION_0 with anglex 60 gives diff 30, angle 30*25/90 = 8.33,
					// turnKart 8 and then 28. The int cast keeps the turn at 0 until mdiff reaches
					// 3.6, and just under 90 gives 24 + 20 = 44.
					float angle = mdiff*turn/maxangle;
					turnKart = (int)angle;
					if( diff<0 )
						turnKart = -turnKart;
					// The offset of 20 makes any nonzero turn at least 21 in size, so steering
					// jumps from 0 to 21 instead of growing from 1.
					if( turnKart > 0 )
						turnKart+=20;
					if( turnKart < 0 )
						turnKart-=20;
				}
			}
				break;
			case Sensor.TYPE_ORIENTATION:
			{
				int maxangle = 80;
				int angle = 0;
				if( CTCRenderer.diffAccelAxis )
				{
					// The axis read for this flag is overwritten by the rotation switch below. It
					// only survives when orientation is 4, which happens at ROTATION_270 with the
					// hardware keyboard out.
					angle = (int)z;
				}
				else
				{
					angle = (int)y;
				}
	    		Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 

	    		int orientation = display.getRotation();
	    		
	    		if( !CTC.hardKeyBoardHidden )
	    			orientation++;

	    		if( orientation == Surface.ROTATION_0 )
	    			angle = (int) z;
	    		else if( orientation == Surface.ROTATION_90 )
	    			angle = (int)y;
	    		else if( orientation == Surface.ROTATION_180 )
	    			angle = (int)-z;
	    		else if( orientation == Surface.ROTATION_270 )
	    			angle = (int)-y;
	    		
	    		// Clamping to ±80 bounds the result: 40 gives 40*25/80 = 12.5, then 12 and 32,
	    		// while 80 or more gives 25 and 45; any angle under 4 in size gives 0.
	    		if( angle < -maxangle )
	    			angle = -maxangle;
	    		if( angle > maxangle )
	    			angle = maxangle;
				
				float turn = 25;
				float scaledAngle = angle*turn/maxangle;
				turnKart = (int)scaledAngle;
				
				if( turnKart > 0 )
					turnKart+=20;
				if( turnKart < 0 )
					turnKart-=20;
			}
				break;
			default:
				break;
			}
		
			// Sent on each sensor event together with the raw readings, including a turn of 0.
			nativeAccelerometerEvent( x, y, z, turnKart );
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{
		}
    };
    
    CTCRenderer mRenderer;
    
    public CTCGLSurfaceView( Context context, CTC game )
    {
        super(context);
        // The renderer gets this view so it can reach back into it.
        mRenderer = new CTCRenderer(context, game, this );
        
        setFocusable(true);
        setFocusableInTouchMode(true);

        // Keeps the screen awake only when GetNookType() returns 0 or less.
        if (CTC.GetNookType() > 0)
            setKeepScreenOn(false);
        else
            setKeepScreenOn(true);

        setEGLConfigChooser(5, 6, 5, 0, 16, 8);       
        setRenderer(mRenderer);
    }
    
    
	float touchX, touchY;
	
	boolean isInsideCircle( float centerX, float centerY, float x, float y, float r )
	{
		// Uses squared distances to avoid a square root; the comparison is strict, so a point
		// exactly on the rim counts as outside.
		return (centerX-x)*(centerX-x) + (centerY-y)*(centerY-y) < r*r;
	}
	
	/**
	 * Clears the four D-pad slots only while a touchpad direction is active, so D-pad keys held on
	 * a real keypad are left alone when the touchpad is idle.
	 */
	public void resetIsPressedJoystick()
	{
		boolean needCheck = false;
		if( androidKeyStateJoystick[0] == 1 ||
				androidKeyStateJoystick[1] == 1 ||
				androidKeyStateJoystick[2] == 1 ||
				androidKeyStateJoystick[3] == 1 )
		{
			needCheck = true;
		}
				
		if( needCheck )
		{
			androidKeyState[2] = 0;
			androidKeyState[3] = 0;
			androidKeyState[4] = 0;
			androidKeyState[5] = 0;

			androidKeyStateJoystick[0] = 0;
			androidKeyStateJoystick[1] = 0;
			androidKeyStateJoystick[2] = 0;
			androidKeyStateJoystick[3] = 0;
		}
	}
	
	boolean generatePressingForTouchPad( float mX, float mY )
	{
		if( mRenderer == null )
			return false;
		
		boolean result = false;
		
		float touchPadIconSize = touchPadH;
		// With the default 966 by 360 sizes, the circles are centred at (193.2, 180) and (772.8,
		// 180), each with radius 180.
		float yBase0 = touchPadIconSize/2, xBase0 = touchPadW/5;
		float yBase1 = touchPadIconSize/2, xBase1 = touchPadW - touchPadW/5;
		
		boolean needCheck = false;
		
		float radius = touchPadIconSize / 2;
		if( isInsideCircle( xBase0, yBase0, mX, mY, radius ) )
		{
			needCheck = true;
		}
		
		if( isInsideCircle( xBase1, yBase1, mX, mY, radius ) )
		{
			needCheck = true;
		}
		
		if( needCheck )
		{
			float xC;
			if( isInsideCircle( xBase0, yBase0, mX, mY, radius ) )
			{
				xC = xBase0;
			}
			else
			{
				xC = xBase1;
			}
			// The angle is measured from the circle's centre, using yBase0 for both circles
			// because they share the same height. Example: (300, 180) in the left circle gives dx
			// 106.8, dy 0 and angle 0, which is RIGHT.
			double angle = Math.atan2( mY - yBase0, mX - xC );
			System.out.println( "adsf     " + (mX - yBase0) + " " + (mY - yBase0) + "   ||  " + mX + "   " + mY + " " + (180*angle/Math.PI) );

		    // Each branch first clears any earlier direction, so only one is held. Angles of
		    // exactly ±π/4 or ±3π/4 match no branch and leave result false. Presses made here
		    // never set androidKeyStateBefore, so androidWasKeyDown does not report them.
		    if( angle > Math.PI/4 && angle < Math.PI*3/4 )
		    {
		    	resetIsPressedJoystick();
				androidKeyState[2] = 1;
				androidKeyStateJoystick[0] = 1;
				mRenderer.nativeKeyPressed( KeyEvent.KEYCODE_DPAD_UP );
				result = true;
		    }
		    if( angle < -Math.PI/4 && angle > -Math.PI*3/4 )
		    {
		    	resetIsPressedJoystick();
				androidKeyState[3] = 1;
				androidKeyStateJoystick[1] = 1;
				mRenderer.nativeKeyPressed( KeyEvent.KEYCODE_DPAD_DOWN );
				result = true;
		    }
		    if( angle < Math.PI/4 && angle > -Math.PI/4 )
		    {
		    	resetIsPressedJoystick();
				androidKeyState[5] = 1;
				androidKeyStateJoystick[2] = 1;
				mRenderer.nativeKeyPressed( KeyEvent.KEYCODE_DPAD_RIGHT );
				result = true;
		    }
		    if( angle > Math.PI*3/4 || angle < -Math.PI*3/4 )
		    {
		    	resetIsPressedJoystick();
				androidKeyState[4] = 1;
				androidKeyStateJoystick[3] = 1;
				mRenderer.nativeKeyPressed( KeyEvent.KEYCODE_DPAD_LEFT );
				result = true;
		    }
		}
		else
		{
			if( isInsideCircle( xBase0, yBase0, mX, mY, radius ) )
			{
			}
		}
		
		return result;
	}
	
	public boolean onTouchEvent( MotionEvent ev )
	{
		// While the renderer refuses touches, events are dropped, but they are still consumed by
		// the return of true below.
		if( mRenderer.acceptTouchEvents )
		{

			final int action = ev.getAction() & MotionEvent.ACTION_MASK;
			// Extracts the pointer index packed into the action's high bits; pointer up and down
			// events use it.
			final int pIndex = ev.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			
			boolean touchPad = false;

			if ( CTC.mMotionEventHasGetSource && InputDevice.SOURCE_TOUCHPAD == ev.getSource() ) 
			{
				touchPad = true;
			}
			
			if (touchPad)
			{
				mCurrentTouchPadX = ev.getX();
				mCurrentTouchPadY = ev.getY();
				
				// The right part of the touchpad is mapped onto the same joystick area
				if( mCurrentTouchPadX > touchPadW - touchPadH ) 
					mCurrentTouchPadX = mCurrentTouchPadX + touchPadH - touchPadW;

				// With the default sizes the fold starts past x 606, so x 800 becomes 800 + 360 -
				// 966 = 194, next to the left circle's centre at 193.2.
				generatePressingForTouchPad( mCurrentTouchPadX, mCurrentTouchPadY );

				// Records the time of the latest touchpad event, whether or not it produced a
				// direction.
				pressJoystickTime = System.currentTimeMillis();
			}
			else
			if( action == MotionEvent.ACTION_MOVE )
			{
	            // A move event carries every active pointer, so each one is reported by its id.
	            for(int i = 0; i < ev.getPointerCount(); i++)
	            {
	            	nativeTouchEvent( ev.getPointerId(i), action, (int)ev.getX(i), (int)ev.getY(i) );
	            }
			}
			else 
			if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN ||
					action == MotionEvent.ACTION_POINTER_1_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN ||	
					action == MotionEvent.ACTION_POINTER_3_DOWN )
			{
				int pointerId = ev.getPointerId(pIndex);
				
				// This path uses the pointer id as the index, clamped to the last valid index; id
				// 2 with two pointers reads index 1. Exceptions from reading coordinates are
				// printed and not rethrown.
				if( CTCRenderer.multiTouchHasIssues )
				{
					int clampedIndex = pointerId;
					if( clampedIndex >= ev.getPointerCount() )
						clampedIndex = ev.getPointerCount() - 1;
					try
					{
						// Every pointer-down variant reaches native code as ACTION_DOWN, keyed by
						// pointer id.
						nativeTouchEvent( pointerId, MotionEvent.ACTION_DOWN, (int)ev.getX(clampedIndex), (int)ev.getY(clampedIndex) );
					}
					catch(Exception e)
					{
						  System.out.println( "$$$ pID1= " + pointerId + " pIndex= " + pIndex + " error= " + e.toString() );
					}
				}
				else
				{
					nativeTouchEvent( pointerId, MotionEvent.ACTION_DOWN, (int)ev.getX(pIndex), (int)ev.getY(pIndex) );
				}
			}
			else if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP ||
					action == MotionEvent.ACTION_POINTER_1_UP || action == MotionEvent.ACTION_POINTER_2_UP ||
					action == MotionEvent.ACTION_POINTER_3_UP)
			{			
				int pointerId = ev.getPointerId(pIndex);
				
				if( CTCRenderer.multiTouchHasIssues )
				{
					int clampedIndex = pointerId;
					if( clampedIndex >= ev.getPointerCount() )
						clampedIndex = ev.getPointerCount() - 1;
					
					try
					{
						// Every pointer-up variant likewise reaches native code as ACTION_UP.
						nativeTouchEvent( pointerId, MotionEvent.ACTION_UP, (int)ev.getX(clampedIndex), (int)ev.getY(clampedIndex) );
					}
					catch(Exception e)
					{
						  System.out.println( "$$$ pID2= " + pointerId + " pIndex= " + pIndex + " error= " + e.toString() );
					}
				}
				else
				{
					try
					{
						nativeTouchEvent( pointerId, MotionEvent.ACTION_UP, (int)ev.getX(pIndex), (int)ev.getY(pIndex) );
					}
					catch(Exception e)
					{
						  System.out.println( "$$$ pID3= " + pointerId + " pIndex= " + pIndex + " error= " + e.toString() );
					}
				}

			}

			try 
			{
				// Each accepted event blocks the event thread for 30 ms, which limits how fast
				// touches are delivered.
				Thread.sleep(30);
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		return true;
	}

	@Override
	public void onPause() 
	{
		System.out.println( "+++++++++++++++++++++++   View: onPause()" );
		
		// The renderer is paused before the sensor listener is removed.
		mRenderer.onPause();

		disableSensors();
	}

	@Override
	public void onResume() 
	{
        mRenderer.onResume();
        
        // This registers only if setAccelerometerEnabled(true) was called earlier; otherwise
        // resuming leaves sensors off.
        enableSensors();
	}

	public boolean androidIsKeyUp(int keyCode) 
    {
		// Codes with no slot also count as up, because androidIsKeyDown returns false for them.
		return !androidIsKeyDown( keyCode );
    }
	
    /**
     * Drops every latched press, so androidWasKeyDown returns false until onKeyDown latches again.
     */
    public void resetIsPressed()
    {
    	for (int i = 0; i < androidKeyStateBefore.length; i ++)
    	{
    		androidKeyStateBefore[i] = 0;
    	}
    }
    
    /**
     * Clears held state for every slot without touching the latches.
     */
    public void resetWasPressed()
    {
    	for (int i = 0; i < androidKeyState.length; i ++)
    	{
    		androidKeyState[i] = 0;
    	}
    }
    
    /**
     * A read-only check of held state; it has no side effects, and unmapped codes return false.
     */
    public boolean androidIsKeyDown(int keyCode)
    {
    	boolean result = false;
    	
    	switch (keyCode)
    	{
    		case KeyEvent.KEYCODE_BACK:
    			if( androidKeyState[0] == 1 )
					result = true;
    			break;
        case KeyEvent.KEYCODE_BUTTON_X:
                if( androidKeyState[6] == 1 )
                    result = true;
            break;
        case KeyEvent.KEYCODE_BUTTON_Y:
                if( androidKeyState[7] == 1 )
                    result = true;
            break;
        case KeyEvent.KEYCODE_BUTTON_L1:
                if( androidKeyState[8] == 1 )
                    result = true;
            break;
        case KeyEvent.KEYCODE_BUTTON_R1:
                if( androidKeyState[9] == 1 )
                    result = true;
            break;
        case KeyEvent.KEYCODE_BUTTON_START:
                if( androidKeyState[10] == 1 )
                    result = true;
            break;
        case KeyEvent.KEYCODE_BUTTON_SELECT:
                if( androidKeyState[11] == 1 )
                    result = true;
            break;
    		case KeyEvent.KEYCODE_DPAD_CENTER:
    			if( androidKeyState[1] == 1 )
					result = true;
    			break;
    		case KeyEvent.KEYCODE_DPAD_UP:
    			if( androidKeyState[2] == 1 )
					result = true;
    			break;
    		case KeyEvent.KEYCODE_DPAD_DOWN:
    			if( androidKeyState[3] == 1 )
					result = true;
    			break;
    		case KeyEvent.KEYCODE_DPAD_LEFT:
    			if( androidKeyState[4] == 1 )
					result = true;
    			break;
    		case KeyEvent.KEYCODE_DPAD_RIGHT:
    			if( androidKeyState[5] == 1 )
					result = true;
    			break;

    		default:
    			break;
    	}
		
		return result;
    }
    
    /**
     * One-shot check: it returns true once per latched press and clears the latch, so a second
     * call returns false until the next onKeyDown.
     */
    public boolean androidWasKeyDown(int keyCode) 
    {
    	boolean result = false;
    	
    	switch (keyCode)
    	{
    		case KeyEvent.KEYCODE_BACK:
    			if( androidKeyStateBefore[0] == 1 )
    			{
					result = true;    				
					androidKeyStateBefore[0] = 0;
    			}
    			break;
        case KeyEvent.KEYCODE_BUTTON_X:
                if( androidKeyStateBefore[6] == 1 )
                {
                    result = true;
                    androidKeyStateBefore[6] = 0;
                }
            break;
        case KeyEvent.KEYCODE_BUTTON_Y:
                if( androidKeyStateBefore[7] == 1 )
                {
                    result = true;
                    androidKeyStateBefore[7] = 0;
                }
            break;
        case KeyEvent.KEYCODE_BUTTON_L1:
                if( androidKeyStateBefore[8] == 1 )
                {
                    result = true;
                    androidKeyStateBefore[8] = 0;
                }
            break;
        case KeyEvent.KEYCODE_BUTTON_R1:
                if( androidKeyStateBefore[9] == 1 )
                {
                    result = true;
                    androidKeyStateBefore[9] = 0;
                }
            break;
        case KeyEvent.KEYCODE_BUTTON_START:
                if( androidKeyStateBefore[10] == 1 )
                {
                    result = true;
                    androidKeyStateBefore[10] = 0;
                }
            break;
        case KeyEvent.KEYCODE_BUTTON_SELECT:
                if( androidKeyStateBefore[11] == 1 )
                {
                    result = true;
                    androidKeyStateBefore[11] = 0;
                }
            break;
    		case KeyEvent.KEYCODE_DPAD_CENTER:
    			if( androidKeyStateBefore[1] == 1 )
    			{
					result = true;    				
					androidKeyStateBefore[1] = 0;
    			}
    			break;
    		case KeyEvent.KEYCODE_DPAD_UP:
    			if( androidKeyStateBefore[2] == 1 )
    			{
					result = true;    				
					androidKeyStateBefore[2] = 0;
    			}
    			break;
    		case KeyEvent.KEYCODE_DPAD_DOWN:
    			if( androidKeyStateBefore[3] == 1 )
    			{
					result = true;    				
					androidKeyStateBefore[3] = 0;
    			}
    			break;
    		case KeyEvent.KEYCODE_DPAD_LEFT:
    			if( androidKeyStateBefore[4] == 1 )
    			{
					result = true;    				
					androidKeyStateBefore[4] = 0;
    			}
    			break;
    		case KeyEvent.KEYCODE_DPAD_RIGHT:
    			if( androidKeyStateBefore[5] == 1 )
    			{
					result = true;    				
					androidKeyStateBefore[5] = 0;
    			}
    			break;

    		default:
    			break;
    	}
		
		return result;
	}
    
    @Override public boolean onKeyDown(int keyCode, KeyEvent msg) 
    {
    	boolean result = true;

    	// Whether the native library is loaded picks between two key mappings; each call logs
    	// which one is used.
    	if( HelloJni.libraryIsLoaded() )
    	{
    		System.out.println( "#### onKeyDown libraryIsLoaded true" );
    		
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_MENU:
            break;

        case KeyEvent.KEYCODE_BACK:
            	// With Alt held, BACK is treated like the other mapped keys: it sets both arrays
            	// and forwards its own code.
            	if( msg.isAltPressed() )
            	{
                	result=true; 
                	androidKeyState[0] = 1;
                	androidKeyStateBefore[0] = 1;	        	
                	System.out.println( "#### onKeyDown androidKeyState[0] isAltPressed()" );
                    mRenderer.nativeKeyPressed(keyCode);
                    break;
            	}
	        else
	        if( androidKeyStateBefore[0] == 0 )
	        {
	        	androidKeyStateBefore[0] = 1;
	        	System.out.println( "#### onKeyDown androidKeyState[0]" );
	            mRenderer.nativeKeyPressed( 110 );
	        }
	        else
	        	return true;
            break;
        case KeyEvent.KEYCODE_BUTTON_X:
            androidKeyState[6] = 1;
            androidKeyStateBefore[6] = 1;
            System.out.println( "#### onKeyDown androidKeyState[6]" );
            mRenderer.nativeKeyPressed(keyCode);            
            break;
        case KeyEvent.KEYCODE_BUTTON_Y:
            androidKeyState[7] = 1;
            androidKeyStateBefore[7] = 1;
            System.out.println( "#### onKeyDown androidKeyState[7]" );
            mRenderer.nativeKeyPressed(keyCode);            
            break;
        case KeyEvent.KEYCODE_BUTTON_L1:
            androidKeyState[8] = 1;
            androidKeyStateBefore[8] = 1;
            System.out.println( "#### onKeyDown androidKeyState[8]" );
            mRenderer.nativeKeyPressed(keyCode);            
            break;
        case KeyEvent.KEYCODE_BUTTON_R1:
            androidKeyState[9] = 1;
            androidKeyStateBefore[9] = 1;
            System.out.println( "#### onKeyDown androidKeyState[9]" );
            mRenderer.nativeKeyPressed(keyCode);            
            break;
        case KeyEvent.KEYCODE_BUTTON_START:
            androidKeyState[10] = 1;
            androidKeyStateBefore[10] = 1;
            System.out.println( "#### onKeyDown androidKeyState[10]" );
            mRenderer.nativeKeyPressed(keyCode);            
            break;
        case KeyEvent.KEYCODE_BUTTON_SELECT:
            androidKeyState[11] = 1;
            androidKeyStateBefore[11] = 1;
            System.out.println( "#### onKeyDown androidKeyState[11]" );
            mRenderer.nativeKeyPressed(keyCode);            
            break;
           
        case KeyEvent.KEYCODE_DPAD_CENTER:
            androidKeyState[1] = 1;
            androidKeyStateBefore[1] = 1;
            System.out.println( "#### onKeyDown androidKeyState[1]" );
            mRenderer.nativeKeyPressed(keyCode);
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
            androidKeyState[2] = 1;
            androidKeyStateBefore[2] = 1;
            System.out.println( "#### onKeyDown androidKeyState[2]" );
            mRenderer.nativeKeyPressed(keyCode);
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            androidKeyState[3] = 1;
            androidKeyStateBefore[3] = 1;
            System.out.println( "#### onKeyDown androidKeyState[3]" );
            mRenderer.nativeKeyPressed(keyCode);
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            androidKeyState[4] = 1;
            androidKeyStateBefore[4] = 1;
            System.out.println( "#### onKeyDown androidKeyState[4]" );
            mRenderer.nativeKeyPressed(keyCode);
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            androidKeyState[5] = 1;
            androidKeyStateBefore[5] = 1;
            System.out.println( "#### onKeyDown androidKeyState[5]" );
            mRenderer.nativeKeyPressed(keyCode);
            break;
            
        default:
            // MENU is consumed with no action; other unlisted keys go to the base class, and its
            // answer is returned.
            result = super.onKeyDown(keyCode, msg);
        }
    	}
    	else
    	{
    		System.out.println( "#### onKeyDown libraryIsLoaded false" );
    		
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_MENU:
            break;

        case KeyEvent.KEYCODE_BACK:
	        // Without the library, BACK calls nativeBack once per latch, and every other key
	        // except MENU goes to nativeKeyPressed and then to the base class.
	        if( androidKeyStateBefore[0] == 0 )
	        {
	        	androidKeyStateBefore[0] = 1;
	        	
	            mRenderer.nativeBack();              
	        }
	        else
	        	return true;
            break;
    
        default:
            mRenderer.nativeKeyPressed(keyCode);
            result = super.onKeyDown(keyCode, msg);
        }
    		
    	}
        
        return result;
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent msg)
    {
    	boolean result = true;
        // Listed keys only clear held state and never reach nativeKeyReleased; only unlisted keys
        // are forwarded. BACK clears both of its arrays, so the next BACK press is forwarded
        // again.
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_MENU:
            break;

        case KeyEvent.KEYCODE_BACK:
                androidKeyState[0] = 0;
                androidKeyStateBefore[0] = 0;
            break;
        case KeyEvent.KEYCODE_BUTTON_X:
            androidKeyState[6] = 0;
            break;
        case KeyEvent.KEYCODE_BUTTON_Y:
            androidKeyState[7] = 0;
            break;
        case KeyEvent.KEYCODE_BUTTON_L1:
            androidKeyState[8] = 0;
            break;
        case KeyEvent.KEYCODE_BUTTON_R1:
            androidKeyState[9] = 0;
            break;
        case KeyEvent.KEYCODE_BUTTON_START:
            androidKeyState[10] = 0;
            break;
        case KeyEvent.KEYCODE_BUTTON_SELECT:
            androidKeyState[11] = 0;
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
            androidKeyState[1] = 0;
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
            androidKeyState[2] = 0;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            androidKeyState[3] = 0;
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            androidKeyState[4] = 0;
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            androidKeyState[5] = 0;
            break;
        default:
            mRenderer.nativeKeyReleased(keyCode);
            result = super.onKeyUp(keyCode, msg);
        }
    	
    	return result;
    }

	/**
	 * The flag is stored before the sensors are switched, because enableSensors checks it and does
	 * nothing while it is false.
	 */
	public void setAccelerometerEnabled( boolean accelerometerEnabled )
	{
		Log.i( "CTC", "accelerometer enabled: " + accelerometerEnabled );
		this.accelerometerEnabled = accelerometerEnabled;
		
		if( accelerometerEnabled )
		{
			enableSensors();
		}
		else
		{
			disableSensors();
		}
	}
	
	public void enableSensors()
	{
		// Does nothing if the sensors are already on or if the accelerometer is switched off, so
		// repeated calls register the listener only once.
		if( !sensorsEnabled && accelerometerEnabled )
		{ 
			mgr = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
			
	        if (mgr.getDefaultSensor(Sensor.TYPE_ORIENTATION) == null) {
	            sensorType = Sensor.TYPE_ACCELEROMETER;
	        } else {
	            sensorType = Sensor.TYPE_ORIENTATION;
	        }
	        
	        Log.i( "CTC", "=======   sensorType = " + sensorType + "================================" );
	        
	        // Only the first sensor of the chosen type is used. sensorsEnabled is set even if the
	        // list is empty, so a later disable still calls unregisterListener.
	        List<Sensor> sensors = mgr.getSensorList(sensorType);		
			
			if (sensors.size() > 0)
			{ 
				Sensor s = sensors.get(0);
				mgr.registerListener(accListener, s, SensorManager.SENSOR_DELAY_GAME);
			}

			sensorsEnabled = true;
			
			Log.i( "CTC", "sensors enabled" );
		}
	}
	
	public void disableSensors()
	{
		// Guarded by sensorsEnabled, so calling this repeatedly or before any enable does nothing,
		// and mgr is only used after enableSensors has set it.
		if( sensorsEnabled )
		{
			mgr.unregisterListener( accListener );
			sensorsEnabled = false;
			
			Log.i( "CTC", "sensors disabled" );
		}
	}

	/**
	 * Native entry points for sensor and touch input; they are static and so do not depend on this
	 * view instance.
	 */
	public static native void nativeAccelerometerEvent( float x, float y, float z, int turn );
	public static native void nativeTouchEvent( int id, int type, int x, int y );
}
