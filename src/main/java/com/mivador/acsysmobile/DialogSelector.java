/*
 * Shows a plain dialog listing the labels from a string array and reports the tapped label's
 * index, its text and its matching code to a listener. setArrays must run before the first show,
 * which builds the rows once and caches the dialog. Later show calls only reapply the window title
 * and show the same dialog again.
 */
package com.mivador.acsysmobile;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogSelector
{	
	Context mContext				= null;
	DialogSelectorListener mDialogSelectorListener = null;
	String title					= null;
	
	String mTitle					= null;
	String[] mArray					= null;
	String[] mCodeArray				= null;

	Dialog mLanguageDialog			= null;
	View customIPView				= null;

	public DialogSelector(String title, Context mContext, DialogSelectorListener callback)
	{
		this.title = title;
		this.mContext = mContext;
		this.mDialogSelectorListener = callback;
	}

	public void setTitle(String title)
	{
		this.mTitle = title; 
	}
	
	/**
	 * Both arrays are read from resources; mCodeArray must have at least as many entries as
	 * mArray, because a tap indexes both with the same position.
	 */
	public void setArrays(int stringResource, int codeResourceId)
	{
		mArray = mContext.getResources().getStringArray(stringResource);
		mCodeArray = mContext.getResources().getStringArray(codeResourceId);
	}

	@SuppressLint("ResourceType")
	public void show()
	{
		if(mLanguageDialog == null)
		{
			mLanguageDialog = new Dialog(mContext);
			mLanguageDialog.setContentView(R.layout.dialog_language);
			
			TextView txtTitle = (TextView)mLanguageDialog.findViewById(R.id.txtTitle);
			txtTitle.setText(title);
			// The constructor's title goes onto this header, which is hidden; the visible title is
			// mTitle, applied to the window on each show.
			txtTitle.setVisibility(View.GONE);
			
			LinearLayout mLanguageArea = (LinearLayout)mLanguageDialog.findViewById(R.id.listview);
			mLanguageArea.removeAllViews();
			
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			// Rows are sized to 90% of the screen width; for example, 1080 px gives 972 px.
			int width = (int)(dm.widthPixels * 0.9f);
			mLanguageArea.setMinimumWidth(width); 

			// Each label's id is its index in mArray
			View.OnClickListener clickListener = new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// With no listener, a tap neither reports nor dismisses the dialog.
					if(mDialogSelectorListener != null)
					{
						int id = v.getId();
						if(id < mArray.length)
							mDialogSelectorListener.onItemClicked(v.getId(), mArray[id], mCodeArray[id]);
						dismiss();
					}
				}
			};
			
			for(int i=0; i<mArray.length; i++)
			{
				View row = View.inflate(mContext, R.layout.dialog_language_text, null);
				TextView label = (TextView)row.findViewById(R.id.label);
				label.setText(mArray[i]);
				// The row index doubles as the label's view id, which the click listener maps back
				// into both arrays.
				label.setId(i);
				label.setWidth(width);
				label.setOnClickListener(clickListener);
				
				mLanguageArea.addView(row);
			}
		}
		
		mLanguageDialog.setTitle(mTitle);
		mLanguageDialog.show();
	}
	
	public void showCustomIP()
	{
		if(customIPView != null)
		{
			View c = customIPView.findViewById(R.id.layoutCustom);
			c.setVisibility(View.VISIBLE);
		}
	}
	
	public void dismiss()
	{
		if(mLanguageDialog != null)
			mLanguageDialog.dismiss();
	}
	
	public interface  DialogSelectorListener
	{
		public void onItemClicked(int id, String value, String code);
	}
}
