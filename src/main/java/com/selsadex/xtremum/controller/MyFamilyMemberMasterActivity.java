/*
 * Hosts one content fragment for a single family member, chosen from the launching intent's
 * "action" extra, with a sliding side menu behind it. onCreate finds the member in the app-wide
 * family list of CoreSystemContext, or falls back to a copy stored in ObjectStore under "member";
 * it writes that copy whenever the lookup succeeds. onSaveInstanceState and onRestoreInstanceState
 * keep the copy and the shown fragment across recreation. showFragment swaps the content, and
 * goBack decides where back leads using three flags, checked in a fixed order and each cleared
 * when used.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Interpolator;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.controller.ObjectStore;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.view.AppointmentFragment;
import com.selsadex.xtremum.view.DocumentFragment;
import com.selsadex.xtremum.view.FamilyMemberProfile;
import com.selsadex.xtremum.view.LabtestFragment;
import com.selsadex.xtremum.view.MedicationFragment;
import com.selsadex.xtremum.view.MultipleVitalsFragment;
import com.selsadex.xtremum.view.ProblemsFragment;
import com.selsadex.xtremum.widget.sidemenubar.SideMenuFragment;

public class MyFamilyMemberMasterActivity extends SlidingFragmentActivity{

	public long personId, patientId;
	public String patientName;
	
	private String action, savedName = null;
	private Fragment content;
	public PatientRegistration member;
	private Activity activity; 
	private Context context;
	private Uri defaultUri = FamilyMemberProfile.PROFILE_URI ;
	protected int pendingPosition;
	
	public boolean memberReturn, profileReturn, appointmentReturn;
	
	/**
	 * Click handler that takes the same route as the back key.
	 */
	public void BackPress(View view){
		goBack();
	}
	
	/**
	 * The fragment is recorded in content so that onSaveInstanceState saves the fragment actually
	 * on screen. The side menu is closed afterwards so the new content is visible.
	 */
	public final void showFragment(Fragment fragement, int inAnim, int outAnim) {
		
		content = fragement;
		
		getSupportFragmentManager().beginTransaction()
		.setCustomAnimations(inAnim, outAnim)
		.replace(R.id.content, fragement).commit();
	
		getSlidingMenu().showContent(true);
			
	}
	
	public final int getPendingPosition() {
		return pendingPosition;
	}

	/**
	 * Storing a pending position also arms profileReturn, so the next back press returns to the
	 * member profile.
	 */
	public final void setPendingPosition(int pendingPosition) {
		this.pendingPosition = pendingPosition;
		profileReturn = true;
	}
	
	/**
	 * The flags are checked in this order: profileReturn, then memberReturn, then
	 * appointmentReturn. The first one that is set is cleared and decides the target; when none is
	 * set, back falls through to the normal activity behaviour.
	 */
	public final void goBack(){
		
		if(profileReturn) {
			profileReturn = false;
			showFragment(new FamilyMemberProfile(), R.anim.empty_anim, R.anim.top_in_50_percent);
		} else if(memberReturn) {
			memberReturn = false;
			showFragment(new FamilyMemberProfile(), R.anim.empty_anim_fragment, R.anim.slide_out_right_fragment);
		}  else if(appointmentReturn) {
			appointmentReturn = false;
			
			// The return screen is loaded by class name and chosen by the application's package
			// name. makeRestartActivityTask starts it as the root of a cleared task.
			Class myFamilyClass = null;
			if(this.getApplicationContext().getPackageName().equalsIgnoreCase("com.selsadex.manipalcampusclinics")){
				try {
					myFamilyClass= Class.forName("com.selsadex.manipalcampusclinics.controller.HomeScreen");
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}else{
				try {
					myFamilyClass= Class.forName("com.selsadex.xtremum.view.MyFamilyActivity");
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			Intent backIntent = new Intent(this,myFamilyClass);
		    Intent homeIntent = Intent.makeRestartActivityTask(backIntent.getComponent());
			startActivityForResult(homeIntent, 0);
			overridePendingTransition(R.anim.empty_anim, R.anim.top_in_50_percent);
		}else {
			super.onBackPressed();
			overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent returnIntent) {
		super.onActivityResult(requestCode, resultCode, returnIntent);

		 // Only request code 10001 with RESULT_OK refreshes member from the family list's
		 // selectedMember.
		 if (resultCode == RESULT_OK && requestCode == 10001) {
			 
			 member = ((CoreSystemContext) context).getFamilyList(context).selectedMember;
		 }
	}
	
	 
		@Override
		public void onBackPressed() {
			
			goBack();
			
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		AppUtils.init();

		overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
		
		activity = this;
		context = getApplicationContext();
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			
			patientName = extras.getString("patientName");
			patientId = extras.getLong("patientId");
			personId = extras.getLong("personId");
			action = extras.getString("action");
			
		}
		
		// When the extras are missing, personId is 0. The lookup uses a boxed Long key.
		member = ((CoreSystemContext) context).getFamilyList(context).membersById.get((Long)personId);
		
		if(member == null) {
				
			// The fallback copy is what onSaveInstanceState or an earlier successful lookup wrote.
			member = (PatientRegistration) ObjectStore.read(context, "member");
		
		} else ObjectStore.write(context, "member", member);
		
		SlidingMenu slidingMenu = getSlidingMenu();
		
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.setBackgroundColor(getResources().getColor(R.color.app_background));
		// The menu canvas is shifted down by the part of its height the ease-out curve has not yet
		// covered, so the menu rises as it opens. At 50% open, the factor is 0.875, so the canvas
		// is shifted by 12.5% of its height.
		slidingMenu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
			
				float factor = easeOutInterpolator.getInterpolation(percentOpen);	
				canvas.translate(0, canvas.getHeight() * (1- factor));
				
			}
		});
		
		// A fragment restored from saved state takes priority over building a new one from the
		// action.
		if (savedInstanceState != null) {
			content = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}
		
		if (content == null) {
		
			// action must be non-null here. An action that matches no branch leaves content null.
			if(action.equals("showMedication")) 
				content = new MedicationFragment();
			
			else if(action.equals("showMemberDetail"))
				content = new FamilyMemberProfile();
			
			else if(action.equals("showLabtest"))
				content = new LabtestFragment();
			
			else if(action.equals("showAppointments") || action.equals(AppConstants.addAppointmentAction) || action.equals(AppConstants.cancelAppointmentAction) || action.equals(AppConstants.resolveAppointmentAction))
				content = new AppointmentFragment();
			
			else if(action.equals("showDocuments"))
				content = new DocumentFragment();
			
			else if(action.equals("showProblems"))
				content = new ProblemsFragment();
			
			else if(action.equals("showVitals"))
				content = new MultipleVitalsFragment();
		}

		setContentView(R.layout.content);
 		// The content fragment is put in place on every create, including after a restore.
 		getSupportFragmentManager().beginTransaction().replace(R.id.content, content).commit();
 		
 		// set the Behind View
 		setBehindContentView(R.layout.menu_frame);
 		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new SideMenuFragment(), "SideImageSetting").commit();
 	    
 	    if(action.equals("showMemberDetail")) 
 	    	slidingMenu.setTouchModeAbove(0);
 	    
 		else if(action.equals(AppConstants.addAppointmentAction) || action.equals(AppConstants.cancelAppointmentAction) || action.equals(AppConstants.resolveAppointmentAction)){
 			
 			// The appointment actions arm appointmentReturn, so back restarts the family screen
 			// instead of just closing this activity.
 			appointmentReturn = true;
 			showFragment(new AppointmentFragment(), R.anim.empty_anim, R.anim.slide_out_right);
 			
 		} else slidingMenu.setTouchModeAbove(2);
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
            
        super.onRestoreInstanceState(savedInstanceState); 
        member = (PatientRegistration) ObjectStore.read(context, "member");
        
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
            
    	super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, "mContent", content);
        ObjectStore.write(context, "member", member);
        
    }
    
    /**
     * Cubic ease-out, (x − 1)³ + 1, which maps 0 to 0 and 1 to 1 and rises fastest at the start.
     */
    private static Interpolator easeOutInterpolator = new Interpolator() {
		
		@Override
		public float getInterpolation(float input) {
			
			return ((input - 1.0f)*(input - 1.0f)*(input - 1.0f) + 1.0f);
		}
	};
}
