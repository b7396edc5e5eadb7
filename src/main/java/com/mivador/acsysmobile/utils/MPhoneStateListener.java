package com.mivador.acsysmobile.utils;

import android.app.Activity;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * getCurrSignalStrength returns 0 until the first signal callback arrives.
 */
public class MPhoneStateListener extends PhoneStateListener {  
	
   
    /* Get the Signal strength from the provider, each time there is an update */  
    private int mSignalStrength = 0;  
   
    private Activity activity = null;
    
    public MPhoneStateListener(Activity act){
    	activity = act;
    }
    
    public int getCurrSignalStrength(){
    	return mSignalStrength;
    }
    
    @Override  
    public void onSignalStrengthsChanged(SignalStrength signalStrength)   
    {  
        super.onSignalStrengthsChanged(signalStrength);  
        
        // GSM strength arrives as 0–31, or 99 when unknown.
        int asu = signalStrength.getGsmSignalStrength();
        
        // 99 and above means unknown; otherwise scale to a percentage
        if(asu >= 99){
        	mSignalStrength = asu;
        }else{
        	  // Scales 0–31 to a percentage: 31 gives 96 and 16 gives 50. The 99 case above passes
        	  // through unchanged.
        	  asu = (int) (asu * 100.0F / 32.0F);  
        	  
        	mSignalStrength = asu;
        }
    } 
    
}
