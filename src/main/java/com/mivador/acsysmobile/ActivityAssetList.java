/*
 * Shows a tree of assets loaded from a site status request, lets the user tick assets that share
 * one operation value, and passes the chosen names and a PIN on to the code screen. Each resume
 * resets the selection and starts a web request; its handler passes the JSON reply to
 * onResponseStatus, which builds the tree through generateTreeView and the recursive
 * generateChild. Every row checkbox is mapped to its JSON object, so clicks write "isChecked" into
 * that JSON and the redraw after each accepted click restores ticks from it. Row views are cached
 * by asset name and position and reused on every redraw. onRequestCodeClicked joins the ticked
 * names with "|", stores them with the PIN and "O" or "C", and starts ActivityCGSCodeWithPin.
 */
package com.mivador.acsysmobile;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivador.acsysmobile.utils.PasswordTransformMethod;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityAssetList extends AActivityBase {
	TextView txtRequestText = null;
	EditText editPin = null;

	WebServiceUtils webHandler = null;
	WebServiceUtils mWebJsonStatus = null;

	// Number of assets shown in the open state
	int assetOpenCount = 0;

	JSONArray jAssetList = null;
	JSONObject jAsset = null;
	JSONObject mJson = null;

	/**
	 * Maps each row's expand arrow to that row's nested child container, so onExpandClicked can
	 * find what to show or hide.
	 */
	Hashtable<View, ViewGroup> mAssetParentListView = null;

	/**
	 * Links each checkbox to the JSON object it is drawn from; a reused checkbox is remapped to
	 * the newest object on each redraw.
	 */
	Hashtable<CheckBox, JSONObject> mAssetCheckBoxAssetMap = null;

	// Asset TreeView implementation.
	Hashtable<String, Hashtable<Integer,View>> mAssetTreeViewList = null;

	LinearLayout mAssetListView = null;
	ArrayList<View> mAssetList = null;
	View mAssetView = null;
	int totalAsset = 0;
	ViewGroup mViewGroup = null;

	ArrayList<CheckBox> selectedCheckBoxList = null;
	
	/**
	 * Operation value of the current selection, or -1 when nothing is ticked; it keeps all ticked
	 * assets on one operation.
	 */
	int lastOperation = -1;
	int currOperation = -1;
	
	CheckBox selectedCheckbox = null;
	
	ArrayList<String> mSelectAssetList = null;
	String mText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_assetlist);
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle("Asset Access");
		initTest();
	}

	void initTest() {

		// The maps are created only once and kept across resumes, so cached rows and their links
		// survive a return to this screen.
		if (mAssetCheckBoxAssetMap == null) {
			mAssetCheckBoxAssetMap = new Hashtable<CheckBox, JSONObject>();
		}

		if (mAssetTreeViewList == null) {
			mAssetTreeViewList = new Hashtable<String, Hashtable<Integer,View>>();
		}

		if (mAssetParentListView == null) {
			mAssetParentListView =new Hashtable<View, ViewGroup>();
		}

		editPin = (EditText)findViewById(R.id.sp_et_password);
		editPin.setTransformationMethod(new PasswordTransformMethod('\u2022'));
		editPin.setText("");

		txtRequestText=(TextView)findViewById(R.id.l_tv_requestcode);
		requestSiteStatus();

	}

	/*
	 * Request site Status update
	 */
	public void requestSiteStatus(){
		lastOperation = -1;
		currOperation = -1;
		// The reloaded tree starts unchecked, so no earlier selection is kept.
		if (selectedCheckBoxList != null)
			selectedCheckBoxList.clear();
		ViewUtils.createProcessingDialog(this, "Loading...");
		// The handler reads the response text from mWebJsonStatus when it gets a message, so the
		// field must still hold this request then.
		mWebJsonStatus = new WebServiceUtils(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onResponseStatus(mWebJsonStatus.requestResponseString().toString());
			}
		});
		mWebJsonStatus.setTimeOut(60000);
		mWebJsonStatus.requestSiteStatusATC();
	}

	/*
	 * Site Status response
	 */

	public void onResponseStatus(String responseText) {

		ViewUtils.dismissDialog();
		try {
			mJson = new JSONObject(responseText);
			// A reply without "AssetList" leaves the tree as it was drawn before.
			if (mJson.has("AssetList") ) {
				jAssetList = WebServiceUtils.normalizeJsonArray(mJson.get("AssetList").toString());
				generateTreeView(1);
			}

			if (mJson.has("Operation")) {
				int op = mJson.getInt("Operation");
				// Any nonzero top-level "Operation" closes the screen, even after the tree has
				// been drawn.
				if (op != 0 ) {
					finish();
				}
			}
			// Set Footprint Type in title bar
			if(mJson.has("FootprintId" )) {
				try {
					// The check is for "FootprintId", but "FootprintType" is also read; if either
					// read fails, an empty footprint of type 0 is set.
					setFootPrint(mJson.getInt("FootprintType"), mJson.getString("FootprintId"));
				} catch(Exception e) {
					setFootPrint(0, "");
				}

			}
		} catch (Exception e) {
			// Any parse failure clears the tree and shows the response string stored under "0".
			mAssetListView = (LinearLayout) findViewById(R.id.viewAssetList);
			mAssetListView.removeAllViews();

			ViewUtils.showLongToastMessage(this, GlobalContext.getResponeString(getApplicationContext(), "0"));
		}
	}

	void generateTreeView(int isFirst) {

		mAssetListView = (LinearLayout) findViewById(R.id.viewAssetList);
		mAssetListView.removeAllViews();

		mAssetList = new ArrayList<View>();
		mAssetList.clear();
		// The count is rebuilt on every draw because setOperationStyle adds one for each
		// operation-0 asset it styles.
		assetOpenCount = 0;

		try {
			totalAsset = jAssetList.length();
			for (int i = 0; i < totalAsset; i++) {

				try {
					jAsset = jAssetList.getJSONObject(i);
					Hashtable<Integer, View> viewHash = mAssetTreeViewList.get(jAsset.getString("AssetName"));

					if(viewHash == null){
						viewHash = new Hashtable<Integer,View>();
						mAssetTreeViewList.put(jAsset.getString("AssetName"), viewHash);
					}
					if(viewHash != null)
						mAssetView = viewHash.get(i);
					// A missing cached row is inflated, stored under its name and index, and its
					// arrow is registered for expand and collapse.
					if (mAssetView == null) {
						mAssetView = View.inflate(this, R.layout.view_assetlist, null);
						viewHash.put(i, mAssetView);
						mAssetParentListView.put(mAssetView.findViewById(R.id.imgAssetArrow), (ViewGroup)mAssetView.findViewById(R.id.viewAssetList));
					}

					ImageView assetStatusEvtIcon = (ImageView)mAssetView.findViewById(R.id.imgAsset);

					CheckBox checkBox = (CheckBox) mAssetView.findViewById(R.id.chkAsset);
					// Reused rows keep their old state, so the checkbox is reset first; a missing
					// "isChecked" is then stored as false in the JSON.
					checkBox.setEnabled(true);
					checkBox.setChecked(false);
					if (jAsset.has("isChecked")) {
						checkBox.setChecked(jAsset.getBoolean("isChecked"));
					} else
						jAsset.put("isChecked", false);
					
					mAssetCheckBoxAssetMap.put(checkBox, jAsset);

					TextView labelText = (TextView) mAssetView.findViewById(R.id.txtAssetName);
					labelText.setText(jAsset.getString("AssetName"));

					setOperationStyle(labelText, assetStatusEvtIcon, jAsset.getInt("Operation"));
					// The container was emptied above, so a cached row has no parent and can be
					// added again.
					mAssetListView.addView(mAssetView);

					if (jAsset.has("AssetList")) {
						generateChild(isFirst, jAsset, mAssetView, checkBox);
					}

				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}

	}

	void generateChild(int isFirst, JSONObject parent, View parentView, CheckBox parentCheckbox) {
		try {
			JSONObject item = null;
			JSONArray jChildList = null;
			View mChildTreeView = null;
			CheckBox checkBox = null;
			int parentOperation = parent.getInt("Operation");
			LinearLayout assetList = (LinearLayout) parentView.findViewById(R.id.viewAssetList);
			assetList.removeAllViews();
			
			ArrayList<View> assetChildList = new ArrayList<View>();
			assetChildList.clear();

			jChildList = parent.getJSONArray("AssetList");
			int size = jChildList.length();
			// An empty child array leaves the parent's child container empty.
			if(size == 0) return;
			for (int i = 0; i < size; i++) {

				try {

					item = jChildList.getJSONObject(i);
					int childOperation= item.getInt("Operation");
					Hashtable<Integer, View> viewHash = mAssetTreeViewList.get(item.getString("AssetName"));

					if(viewHash == null){
						viewHash = new Hashtable<Integer,View>();
						mAssetTreeViewList.put(item.getString("AssetName"), viewHash);
					}
					if(viewHash != null)
						mChildTreeView = viewHash.get(i);

					if (mChildTreeView == null) {
						mChildTreeView = View.inflate(this, R.layout.view_assetlist, null);
						viewHash.put(i, mChildTreeView);
						mAssetParentListView.put(mChildTreeView.findViewById(R.id.imgAssetArrow), (ViewGroup)mChildTreeView.findViewById(R.id.viewAssetList));
					}

					TextView labelText = (TextView) mChildTreeView.findViewById(R.id.txtAssetName);
					labelText.setText(item.getString("AssetName"));

					checkBox = (CheckBox) mChildTreeView.findViewById(R.id.chkAsset);

					ImageView assetStatusEvtIcon = (ImageView)mChildTreeView.findViewById(R.id.imgAsset);
					
					checkBox.setChecked(false);
					if (item.has("isChecked")) {
						checkBox.setChecked(item.getBoolean("isChecked"));
					} else
						item.put("isChecked", false);
					
					checkBox.setEnabled(true);
					
					// Children of an asset with operation 1 cannot be ticked on their own.
					if (parentOperation ==1)
						checkBox.setEnabled(false);
					
					// If the parent and any child both have operation 0, the parent checkbox is
					// disabled.
					if(parentOperation==0 && childOperation==0)
						parentCheckbox.setEnabled(false);
					
					mAssetCheckBoxAssetMap.put(checkBox, item);
					TextView txtAssetName=(TextView)mChildTreeView.findViewById(R.id.txtAssetName);
					txtAssetName.setText(item.getString("AssetName"));
					setOperationStyle(txtAssetName, assetStatusEvtIcon, item.getInt("Operation"));
										
					assetList.addView(mChildTreeView);

				} catch (Exception e) {
					// A child that could not be drawn has no row to hold its own children.
					continue;
				}
				// Recursion happens after the try, using this iteration's item and row, so deeper
				// levels are drawn inside that row's container.
				if (item.has("AssetList")) {
					generateChild(isFirst, item, mChildTreeView, checkBox);
				}
			}

		} catch (Exception e) {
		}
	}

	void setOperationStyle(TextView tvLabel, ImageView ivIcon, int operation) {
		// Counted before the null check, so assets drawn without a label or icon still count as
		// open.
		if(operation==0)
			assetOpenCount++;

		//Update Label Text and Icon Text
		if(tvLabel == null || ivIcon == null)
			return;

		if (operation == 0) {
			tvLabel.setTextColor(Color.RED);
			ivIcon.setImageResource(R.drawable.btn_open_pressed);
		} else {
			tvLabel.setTextColor(Color.argb(255, 40, 128, 0));
			ivIcon.setImageResource(R.drawable.btn_close_pressed);
		}

		ivIcon.invalidate();
	}

	/*
	 * OnClickListner for ImageView.
	 */
	public void onExpandClicked(View view) {
		if (view != null) {
			mViewGroup = null;
			// The clicked view is an arrow image; arrows not in the map do nothing.
			mViewGroup = mAssetParentListView.get(view);
			if(mViewGroup != null){
				if (mViewGroup.getVisibility() == View.VISIBLE) {
					mViewGroup.setVisibility(View.GONE);
				} else {
					mViewGroup.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/*
	 * OnCheckBoxClicked.
	 */
	public void onCheckBoxClicked(View view) {

		if (selectedCheckBoxList == null)
			selectedCheckBoxList = new ArrayList<CheckBox>();
		
		// The checkbox has already changed state when the click arrives, so isChecked() gives the
		// new value.
		selectedCheckbox = (CheckBox) view;
		jAsset=mAssetCheckBoxAssetMap.get(selectedCheckbox);

		try {
			currOperation=jAsset.getInt("Operation");

			if (selectedCheckbox.isChecked()) {
				// A tick is undone if its operation differs from the selection, or if an
				// operation-0 asset is already selected. Example: after ticking an operation-1
				// asset, an operation-0 tick is refused.
				if((lastOperation != -1) && (lastOperation != currOperation)){
					ViewUtils.showToastMessage(this,"Multiple operation is not allowed");
					selectedCheckbox.setChecked(false);
					return;
				}
				else if(lastOperation == 0){
					ViewUtils.showToastMessage(this,"Multiple open is not allowed");
					selectedCheckbox.setChecked(false);
					return;
				}
			}

			lastOperation = currOperation;
			jAsset.put("isChecked", selectedCheckbox.isChecked());
			if (selectedCheckbox.isChecked())
				selectedCheckBoxList.add(selectedCheckbox);
			else {
				selectedCheckBoxList.remove(selectedCheckbox);
				// Unticking the last asset clears the operation lock, so the next tick may use
				// either operation.
				if (selectedCheckBoxList.size() == 0) {
					lastOperation = -1;
					currOperation = -1;
					txtRequestText.setText(R.string.str_return);
					return;
				}
			}
			
			if(selectedCheckBoxList.size() > 0){
				
				txtRequestText.setText(R.string.ok);
				lastOperation=jAsset.getInt("Operation");
				// Operation 0 asks for a close code and any other value asks for an open code,
				// matching the "C" or "O" stored later.
				if (lastOperation == 0)
					txtRequestText.setText(R.string.request_close_code);
				else
					txtRequestText.setText(R.string.request_open_code);
			}
			
			// The redraw reapplies enabled states and the open count from the updated JSON.
			generateTreeView(0);

		} catch (Exception e) {
		}

	}


	/*
	 * Pressed on RequestCode button.
	 */
	public void onRequestCodeClicked(View view) {
		mText=editPin.getText().toString();

		if (TextUtils.isEmpty(mText)) {
			editPin.setError(getString(R.string.hint_input_pincode));
			editPin.requestFocus();
			return;
		}
		
		// Emptiness is checked on the untrimmed text, while the trimmed text is the value stored.
		if(!ValidationUtils.isPincodeFormat(mText)){
			editPin.setError(getString(R.string.error_invalid_pincode));
			editPin.requestFocus();
			return;
		}

		this.setAppData("com.mivador.Pin", editPin.getText().toString().trim());
		
		
		if(mSelectAssetList==null)
			mSelectAssetList=new ArrayList<String>();
		
		mSelectAssetList.clear();
		
		boolean hasSelected=false;
		// CGS code Generation process if at least one lock is selected.
		if(selectedCheckBoxList!=null && selectedCheckBoxList.size()>0){
			
			for (int i = 0; i < selectedCheckBoxList.size(); i++) {

				jAsset=mAssetCheckBoxAssetMap.get(selectedCheckBoxList.get(i));
				try {

					if (selectedCheckBoxList.get(i).isChecked()) {

						String assetName=jAsset.getString("AssetName");
						
						// Names are kept once each, so two ticked rows with the same name add one
						// entry.
						if(!mSelectAssetList.contains(assetName))
							mSelectAssetList.add(assetName);
					}

				} catch (Exception e) {
				}
			}
				
			String selectedAssets = "";
			
			for (int i = 0; i < mSelectAssetList.size(); i++) {
				
				try {
					// Joins with "|" between entries only: ["A","B","C"] gives "A|B|C".
					selectedAssets += mSelectAssetList.get(i);
				} catch (Exception e) {
					continue;
				}
				
				try {
					selectedAssets += (i != (mSelectAssetList.size()-1) ? "|" : "");
				} catch (Exception e) {
				}
				hasSelected = true;	
			}
			
			if(hasSelected){
				this.setAppData("key@selectedAssets", selectedAssets);
				// lastOperation still holds the selection's operation, so 0 requests a close ("C")
				// and anything else an open ("O").
				if(lastOperation==0)
					this.setAppData("com.mivador.Operation", "C");
				else
					this.setAppData("com.mivador.Operation", "O");
				startActivity(new Intent(this, ActivityCGSCodeWithPin.class));
			}

		}else{
			// With nothing selected, the button acts as back and is refused while any asset is
			// open.
			onBackPressed();
		}
	}

	@Override public void onBackPressed() {
		// assetOpenCount comes from the most recent draw.
		if(assetOpenCount == 0)
			finish();
		else
			ViewUtils.showToastMessage(this, "Some assets are opened, " +
					"Please close those assets and process back");
	}

}
