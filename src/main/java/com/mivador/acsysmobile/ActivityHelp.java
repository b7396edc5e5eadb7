/*
 * Builds a help list from two string arrays. Each row's view id is its array index, and tapping a
 * row fades in a content panel that shows that topic's title and its text split into paragraphs.
 * Back buttons either finish the activity or fade the content panel out. setAnimation shares one
 * delayed handler that clears the last animation afterwards.
 */
package com.mivador.acsysmobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActivityHelp extends AActivityBase {

    /**
     * Parallel arrays: index i of title and of content belong to the same topic.
     */
    String[] title = null;
    String[] content = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.layout_help);

	init();
    }

    void init() {
	// 1. load title and content string arrays then init help list view.
	title = getResources().getStringArray(R.array.str_help_title);
	content = getResources().getStringArray(R.array.str_help_content);

	// 2. title bar.
	setTitle(getString(R.string.help));

	// 3. add help items.
	final LinearLayout layoutMenuItem = (LinearLayout) findViewById(R.id.layoutHelp);
	// Clearing first keeps rows from being duplicated if init runs again.
	layoutMenuItem.removeAllViews();
	OnClickListener onClickListener = new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		onHelpItemClicked(v.getId());
	    }
	};
	for (int i = 0; i < title.length; i++) {
	    View view = View.inflate(this, R.layout.view_help_item, null);
	    ((TextView) view.findViewById(R.id.txtHelpTitle)).setText(title[i]);
	    // Ids 0 to n-1 let onHelpItemClicked use the id directly as the array index.
	    view.setId(i);
	    view.setOnClickListener(onClickListener);
	    layoutMenuItem.addView(view);
	}
        
	// 4. init back button.
	OnClickListener backButtonOnClickListener = new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		finish();
	    }
	};
	// Hides the content panel instead of leaving the activity.
	OnClickListener contentBackButtonOnClickListener = new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		setAnimation(findViewById(R.id.layoutHelpContent), View.GONE);
	    }
	};
	findViewById(R.id.btBack).setOnClickListener(backButtonOnClickListener);
	findViewById(R.id.btBack1).setOnClickListener(backButtonOnClickListener);
	findViewById(R.id.btBack2).setOnClickListener(contentBackButtonOnClickListener);
	// This btBack is looked up inside the content panel, so its click hides the panel. If the
	// activity-wide lookup of btBack above found this same view, this later call replaces that
	// listener.
	findViewById(R.id.layoutHelpContent).findViewById(R.id.btBack).setOnClickListener(contentBackButtonOnClickListener);
    }
    
    void onHelpItemClicked(int id) {
	// Any exception, such as an id past the end of content, is caught and ignored.
	try{
	    setAnimation(findViewById(R.id.layoutHelpContent), View.VISIBLE);
	    ((TextView) findViewById(R.id.layoutHelpContent).findViewById(R.id.txtHelpTitle)).setText(title[id]);
	    loadHelpContent((ViewGroup) findViewById(R.id.layoutHelpContent).findViewById(R.id.layoutHelpContentItem), content[id]);
	}catch(Exception ex){
	}
    }

    void loadHelpContent(ViewGroup container, String txt){
	if(container != null && txt != null){
	    container.removeAllViews();
	    txt = txt.replace('\t', ' ');
	    txt = txt.replace("\u2022", "");
	    String[] txts = txt.split("\n\n");
	    for(int i = 0; i < txts.length; i++){
		txt = txts[i].trim();
		// Empty pieces, such as those left by four newlines in a row, add no row.
		if(txt != null && txt.length() > 0){
		    View view = View.inflate(this, R.layout.view_help_subitem, null);
		    ((TextView) view.findViewById(R.id.txtHelpTitle)).setText(txt);
		    container.addView(view);
		}
	    }
	}
    }
    
    /**
     * The last view passed to setAnimation; the shared handler clears this view's animation.
     */
    View animatedView = null;
    Handler animatedHandler = null;
    void setAnimation(View v, int visibility){
	if(v != null){
	    animatedView = v;
	    v.setVisibility(visibility);
	    Animation anim = null;
	    if(visibility == View.VISIBLE){
		anim = new AlphaAnimation(0,1);
	    }else{
		anim = new AlphaAnimation(1,0);
	    }
	    anim.setDuration(350);
	    // fillAfter keeps the end alpha after the 350 ms run until the animation is cleared.
	    anim.setFillAfter(true);
	    v.startAnimation(anim);
	}
	if(animatedHandler == null){
	    animatedHandler = new Handler(){
		    @Override
		    public void handleMessage(Message msg) {
			super.handleMessage(msg);
			animatedView.setAnimation(null);
		    }
	    };
	}
	// The 500 ms delay outlasts the 350 ms fade. A second call within that time points both queued
	// messages at the newer view.
	animatedHandler.sendEmptyMessageDelayed(-1, 500);
    }
}
