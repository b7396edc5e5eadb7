/*
 * Wraps an AlertDialog built from a custom layout that holds a title, a message and up to two
 * buttons. The constructor inflates the layout into a builder and hides both buttons; the setters
 * fill in text and reveal a button only when given both a label and a listener. The dialog is
 * created from the builder on the first showDialog call and kept, so dismissing it and showing it
 * again reuses the same instance.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DialogMivadorAlert
{
	private AlertDialog mAlertDialog 					= null;
	private AlertDialog.Builder builder 				= null;
	private View mView 									= null;
	
	private TextView txtTitle;
	private TextView txtMessage;
	private Button btPositive;
	private Button btNegative;
	/**
	 * Visibility given to a button that has no label or listener; GONE also removes it from the
	 * layout.
	 */
	int mRemoveMode										= View.GONE;
	View.OnClickListener mPositiveListener				= null;
	View.OnClickListener mNegativeListener				= null;
	
	public DialogMivadorAlert(Activity mContext, int resourceId)
	{
		builder = new AlertDialog.Builder(mContext);
		mView = mContext.getLayoutInflater().inflate(resourceId, null);
		builder.setView(mView);
		
		txtTitle = (TextView)mView.findViewById(R.id.txtTitle);	
		txtMessage = (TextView)mView.findViewById(R.id.txtMessage);
		btPositive = (Button)mView.findViewById(R.id.btPostive);
		btNegative = (Button)mView.findViewById(R.id.btNegative);
		
		if(this.btPositive != null)
			btPositive.setVisibility(mRemoveMode);
		if(this.btNegative != null)
			btNegative.setVisibility(mRemoveMode);
	}
	
	public void setTitle(String title)
	{
		if(title != null)
			this.txtTitle.setText(title);
	}
	
	public void setMessage(String message)
	{
		if(message != null)
			this.txtMessage.setText(message);
	}
	
	public void setPositive(String title, View.OnClickListener listener)
	{
		if(btPositive == null)
			return;
		// A null label or listener hides the button instead of showing one without an action.
		if(title == null || listener == null)
			btPositive.setVisibility(mRemoveMode);
		else
		{
			mPositiveListener = listener;
			btPositive.setText(title);
			btPositive.setOnClickListener(listener);
			btPositive.setVisibility(View.VISIBLE);
		}
	}
	
	public void setNegative(String title, View.OnClickListener listener)
	{
		if(btNegative == null)
			return;
		if(title == null || listener == null)
			btNegative.setVisibility(mRemoveMode);
		else
		{
			mNegativeListener = listener;
			btNegative.setText(title);
			btNegative.setOnClickListener(listener);
			btNegative.setVisibility(View.VISIBLE);
		}
	}
	
	public void dismissDialog()
	{
		if(mAlertDialog != null)
		{
			mAlertDialog.dismiss();
		}
	}
	
	public void showDialog()
	{
		// Created lazily from the builder, so builder settings such as setNonCancellable must come
		// before the first show to reach the dialog this way.
		if(mAlertDialog == null)
		{
			mAlertDialog = builder.create();
		}
		if(mAlertDialog != null) 
			mAlertDialog.show();
	}
	
	public boolean isShowing()
	{
		if(mAlertDialog != null)
		{
			return mAlertDialog.isShowing();
		}
		return false;
	}
	
	void setNonCancellable()
	{
		// The dialog may not be created yet, so apply it to the builder too
		if(builder != null)
			builder.setCancelable(false);
		// Once the dialog exists, it is updated directly as well, which also blocks dismissal by
		// touches outside it.
		if(mAlertDialog != null)
		{
			mAlertDialog.setCanceledOnTouchOutside(false);
			mAlertDialog.setCancelable(false);
		}
	}
}
