/*
 * Masks displayed password text with a chosen character instead of the platform's default dot. It
 * wraps the text in a sequence that reports the source's length but returns the fixed character at
 * every index.
 */
package com.mivador.acsysmobile.utils;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class PasswordTransformMethod extends PasswordTransformationMethod{

	char mChar  = '*';
	
	public PasswordTransformMethod(char c){
		mChar = c;
	}

	 @Override  
     public CharSequence getTransformation(CharSequence sequence, View view)  
     {  
         return new PasswordCharSequence(sequence);  
     }  
	 
	  private class PasswordCharSequence implements CharSequence  
      {  
          private CharSequence mSource;  
   
          public PasswordCharSequence(CharSequence source)  
          {  
              mSource = source; // Store char sequence  
          }  
   
          public char charAt(int index)  
          {  
              // Reads the outer mChar on each call, whatever the index.
              return mChar;  
          }  
   
          public int length()  
          {  
              return mSource.length(); // Return default  
          }  
   
          public CharSequence subSequence(int start, int end)  
          {  
              // Returns the unmasked source characters, not the mask.
              return mSource.subSequence(start, end); // Return default  
          }  
      }

}
