/*
 * Builds a settings list in which each row shows a title, a description and a toggle image bound
 * to a stored boolean. init fills parallel arrays of titles, descriptions, keys and defaults, then
 * inflates one row per index. Each row gets a handler that reads the stored value and draws it; on
 * each tap the handler flips the value, fades the image over and saves the new value. The row
 * whose title is setting_parn gets the reverse handler, which draws the image opposite to the
 * stored value. The back button just finishes the screen.
 */
package com.mivador.acsysmobile;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ===================================================
 * 
 * 				= Settings Screen =
 * 
 * This is the screen which has settings related to MivaDor.
 * 
 * ===================================================
 *
 */
public class ActivitySetting extends AActivityBase
{
	/**
	 * Preference key under which the single row's boolean is stored and read back.
	 */
	public static String KEY_SETTING_PARN = "key@setting@parn";
	
	/**
	 * Parallel arrays: index i of titleItem, titleItemDesc, key and defaultVal together describe
	 * one row, so all four must have the same length; init loops over titleItem.length.
	 */
	int[] titleItem				= null;
	int[] titleItemDesc			= null;
	String[] key				= null;
	boolean[] defaultVal		= null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setting);
		init();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	/**
	 * Initialize UI
	 */
	public void init()
	{
		setTitle(getString(R.string.action_settings));
		
		titleItem = new int[]{ 
				R.string.setting_parn
				};
		titleItemDesc = new int[]{
				R.string.hint_parn
				};
		key = new String[]{
				KEY_SETTING_PARN
				};
		defaultVal = new boolean[]{
				true
				};
		
		// Existing rows are removed first, so a repeated init call rebuilds the list instead of
		// appending duplicates.
		LinearLayout layoutSettings = (LinearLayout)findViewById(R.id.layoutSettings);
		if(layoutSettings != null)
			layoutSettings.removeAllViews();
		
		for(int i=0; i<titleItem.length; i++)
		{
			// The row is inflated with no parent; the handler created below is not stored anywhere
			// but stays reachable through the click listener it registers on the row's toggle
			// view.
			View mSubItem = View.inflate(this, R.layout.view_setting_item, null);			
			//Set Title
			((TextView)mSubItem.findViewById(R.id.txtItem)).setText(titleItem[i]);
			//Set Description
			((TextView)mSubItem.findViewById(R.id.txtItemDesc)).setText(titleItemDesc[i]);
			//Add target toggle handler
			if(titleItem[i] == R.string.setting_parn)
				new ReverseToggleHandler(key[i], mSubItem, defaultVal[i]);
			else
				new ToggleHandler(key[i], mSubItem, defaultVal[i]);
					
			layoutSettings.addView(mSubItem);
		}

		findViewById(R.id.btBackSettings).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
	}
	
	/**
	 * ===================================================
	 * 
	 * 			=Toggle handler for Component=
	 * 
	 * 
	 * ===================================================
	 *
	 */
	class ToggleHandler
	{
		/**
		 * _toggleVal mirrors the stored value for _key; it is flipped in memory before each save.
		 */
		String _key					= null;
		View _view					= null;
		boolean _toggleVal			= false;

		/**
		 * Scratch fields reused on every redraw; animationView and animationResource are read by
		 * the animation listener only when the fade ends, so the values from the latest call are
		 * the ones applied.
		 */
		ImageView txtTemp			= null;
		int toggleTemp 				= -1;
		Animation mAnimation 		= null;
		int animationResource 		= -1;
		ImageView animationView		= null;
		
		/**
		 * Drawables for the two states; this handler shows YES for a stored true and NO for false.
		 */
		public final static int NO 				= R.drawable.mivador_toggle_no;
		public final static int YES 			= R.drawable.mivador_toggle_yes;
		
		/**
		 * Toggle handler constructor. 
		 * 
		 * @param key - Key value to identify values
		 * @param parent - Parent view to access sub views
		 * @param defalt - Default value if not exist
		 */
		public ToggleHandler(String key, View parent, boolean defalt)
		{
			// A null key leaves the handler inert: nothing is read, drawn or bound.
			if(key == null)
				return;
			_key = key;
			_view = parent;
			
			/** Get value from Preferences */
			_toggleVal = getAppBoolData(_key, defalt);
			// Passing 1 draws the loaded state at once, with no fade; parent must not be null
			// here, because onTogglePressed looks up the image through _view.
			onTogglePressed(1);
			
			/** Bind click listener */
			if(parent != null)
			{
				parent.findViewById(R.id.txtItemToggle).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// Flip, redraw with a fade (any value but 1), then persist, so the saved
						// value matches the image being faded in.
						_toggleVal = !_toggleVal;
						onTogglePressed(0);
						setAppBoolData(_key, _toggleVal);
					}
				});
			}
		}
		
		/** 1 sets the image directly, any other value fades it. */
		private void onTogglePressed(int immediate)
		{
			// The toggle image is looked up through _view on every call rather than cached.
			txtTemp = (ImageView)_view.findViewById(R.id.txtItemToggle);
			toggleTemp = ToggleHandler.YES;

			if(_toggleVal)
				toggleTemp = ToggleHandler.YES;
			else
				toggleTemp = ToggleHandler.NO;

			if(immediate == 1)
			{
				txtTemp.setImageResource(toggleTemp);
				txtTemp.invalidate();
			}
			else
				setAnimation(txtTemp, toggleTemp);
		}
		
		
		/**
		 * Fades the current image from full to zero opacity over 100 ms, then swaps in the new
		 * drawable in onAnimationEnd; fill-after is not set, so the view returns to full opacity
		 * already showing the new image.
		 */
		private void setAnimation(ImageView view, int resource) 
		{
			animationView = view;
			animationResource = resource;
			
			// The animation and its listener are built once per handler; later calls only update
			// the target fields and start the same animation again.
			if(mAnimation == null)
			{
				mAnimation = new AlphaAnimation(1.0f, 0.0f);
				mAnimation.setDuration(100);
				
				mAnimation.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationEnd(Animation animation) 
					{
						animationView.setImageResource(animationResource);
						animationView.invalidate();
					}

					@Override
					public void onAnimationRepeat(Animation animation) 
					{
						
					}

					@Override
					public void onAnimationStart(Animation animation) 
					{
						
					}
					
				});
			}
			if(animationView != null)
				animationView.startAnimation(mAnimation); 
		}
	}
	
	/**
	 * ===================================================
	 * 
	 * 			=Reverse Toggle handler for Component=
	 * 
	 * Shows the inverse of the stored value.
	 * 
	 * ===================================================
	 *
	 */
	class ReverseToggleHandler
	{
		/**
		 * Same flow as ToggleHandler; only the mapping from stored value to image is inverted.
		 */
		String _key					= null;
		View _view					= null;
		boolean _toggleVal			= false;

		ImageView txtTemp			= null;
		int toggleTemp 				= -1;
		Animation mAnimation 		= null;
		int animationResource 		= -1;
		ImageView animationView		= null;
		
		public final static int NO 				= R.drawable.mivador_toggle_no;
		public final static int YES 			= R.drawable.mivador_toggle_yes;
		
		/**
		 * Toggle handler constructor. 
		 * 
		 * @param key - Key value to identify values
		 * @param parent - Parent view to access sub views
		 * @param defalt - Default value if not exist
		 */
		public ReverseToggleHandler(String key, View parent, boolean defalt)
		{
			if(key == null)
				return;
			_key = key;
			_view = parent;
			
			/** Get value from Preferences */
			_toggleVal = getAppBoolData(_key, defalt);
			onTogglePressed(1);
			
			/** Bind click listener */
			if(parent != null)
			{
				parent.findViewById(R.id.txtItemToggle).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						_toggleVal = !_toggleVal;
						onTogglePressed(0);
						setAppBoolData(_key, _toggleVal);
					}
				});
			}
		}
		
		/** 1 sets the image directly, any other value fades it. */
		private void onTogglePressed(int immediate)
		{
			txtTemp = (ImageView)_view.findViewById(R.id.txtItemToggle);
			toggleTemp = ReverseToggleHandler.NO;

			// Example: default true with nothing stored loads true and draws NO; one tap flips to
			// false, fades to YES and stores false.
			if(_toggleVal)
				toggleTemp = ReverseToggleHandler.NO;
			else
				toggleTemp = ReverseToggleHandler.YES;

			if(immediate == 1)
			{
				txtTemp.setImageResource(toggleTemp);
				txtTemp.invalidate();
			}
			else
				setAnimation(txtTemp, toggleTemp);
		}
		
		
		private void setAnimation(ImageView view, int resource) 
		{
			animationView = view;
			animationResource = resource;
			
			if(mAnimation == null)
			{
				mAnimation = new AlphaAnimation(1.0f, 0.0f);
				mAnimation.setDuration(100);
				
				mAnimation.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationEnd(Animation animation) 
					{
						animationView.setImageResource(animationResource);
						animationView.invalidate();
					}

					@Override
					public void onAnimationRepeat(Animation animation) 
					{
						
					}

					@Override
					public void onAnimationStart(Animation animation) 
					{
						
					}
					
				});
			}
			if(animationView != null)
				animationView.startAnimation(mAnimation);
		}
	}
}
