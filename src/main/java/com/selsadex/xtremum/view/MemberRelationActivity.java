/*
 * Lets the user pick how a new family member is related, then opens AddMemberActivity pre-filled
 * with the chosen relation, a gender and a marital status, along with the contact and name values
 * this screen received in its extras. It waits on request code 102, and when that screen returns
 * RESULT_OK it passes RESULT_OK back to its own caller and closes. The close button and Back both
 * finish with a slide-out animation.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsadex.BaseActivity;
import com.selsadex.Logger;
import com.selsadex.model.AppUtils;
import com.selsadex.xtremum.TypefaceTextView;

public class MemberRelationActivity extends BaseActivity implements View.OnClickListener
{	
	LinearLayout fatherLayout,spouseLayout,sonLayout,
	daughterLayout,newBornLayout,grandMotherLayout,grandFatherLayout,othersLayout,motherLayout;
	
	/**
	 * The initializer copies the named fields while they are still null; onCreate then fills each
	 * slot in the same order as relationNames.
	 */
	LinearLayout relationLayouts[] ={ fatherLayout,spouseLayout,
			sonLayout,daughterLayout,newBornLayout,grandMotherLayout,grandFatherLayout,
			othersLayout,motherLayout};
	
	ImageView closeButton;
	
	/**
	 * Index i here names the relation of relationLayouts[i], so the two arrays must keep the same
	 * order and length.
	 */
	String relationNames[] = {"mother","father","spouse","son","daughter","new born",
			"grandmother","grandfather","others"};
	
	private String					email				= "";
	private String					phoneNo				= "";
	private String					relationType		= "";
	private String					firstName			= "";
	private String					middleName			= "";
	private String					lastName			= "";
	private String					inputGender			= "";
	private String seceltedGender = "";
	private String maritalStatus = "";
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Logger.log("TAG", "ACT_RESULT, requestCode = " + requestCode + "resultCode =  " + resultCode);
		// Only a successful result from the add-member screen that this activity started closes
		// it, passing success up to the caller.
		if (resultCode == RESULT_OK && requestCode == 102)
		{
			setResult(RESULT_OK);
			this.finish();
		}

	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		overridePendingTransition( R.anim.bottom_in ,R.anim. empty_anim ) ;
		AppUtils.init();

		setContentView( R.layout.layout_member_relation );

		View header = findViewById( R.id.inHeader );

		ImageView leftButton = (ImageView) header.findViewById( R.id.imgLeftHeader );
		TextView text = (TextView) header.findViewById( R.id.txtHeaderTitle );
		header.setBackgroundResource( R.color.White );
		leftButton.setVisibility( View.GONE );
		text.setText( "Pick a family member to add" ) ;
		leftButton.setImageResource( R.drawable.arrow );

		
		// Bundle.getString returns null for a missing key, so any absent extra is forwarded as
		// null.
		Bundle extras = getIntent().getExtras();
		if( extras != null )
		{
			email 		 = extras.getString( "strEmailId" );
			phoneNo 	 = extras.getString( "strPhoneNo" );
			relationType = extras.getString( "strRelationType" );
			firstName 	 = extras.getString( "strFirstName" );
			middleName 	 = extras.getString( "strMiddleName" );
			lastName 	 = extras.getString( "strLastName" );
			inputGender  = extras.getString( "strGender" );
		}
		// Fills the slots in the same order as relationNames (mother first, others last); onClick
		// relies on this pairing.
		relationLayouts[0] = (LinearLayout)findViewById(R.id.lnrMotherLayout);
		relationLayouts[1] = (LinearLayout)findViewById(R.id.lnrFatherLayout);
		relationLayouts[2] = (LinearLayout)findViewById(R.id.lnrSpouseLayout);
		relationLayouts[3] = (LinearLayout)findViewById(R.id.lnrSonLayout);
		relationLayouts[4] = (LinearLayout)findViewById(R.id.lnrDaughterLayout);
		relationLayouts[5] = (LinearLayout)findViewById(R.id.lnrNewBornLayout);
		relationLayouts[6] = (LinearLayout)findViewById(R.id.lnrGrandMotherLayout);
		relationLayouts[7] = (LinearLayout)findViewById(R.id.lnrGrandFatherLayout);
		relationLayouts[8] = (LinearLayout)findViewById(R.id.lnrOthersLayout);
		closeButton        = (ImageView)findViewById(R.id.imgCloseActivity);
		
		for( int i = 0; i < relationLayouts.length; i++ )
		{
			relationLayouts[i].setOnClickListener( this );
		}
		closeButton.setOnClickListener(this);
	
		// Under this package the header becomes transparent (colour 0) and gets a white title and
		// a white close icon.
		if (getPackageName().equals("com.selsadex.xtremum")) {
    		
    		findViewById(R.id.inHeader).setBackgroundColor(0);
    	
    		text.setTextColor(getResources().getColor(R.color.White));
    		closeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_down_arrow_round_white));
    	}
	}

	@Override
	public void onBackPressed()
	{
		this.finish();
		overridePendingTransition( R.anim.empty_anim ,R.anim. bottom_out ) ;
	}
	
	public void BackPress(View view)
	{
		
	}
	
	@Override
	public void onClick( View view )
	{
		if(view == closeButton)
		{
			
			this.finish();
			overridePendingTransition( R.anim.empty_anim ,R.anim. bottom_out ) ;
		}
		else
		{
		// Finds the tapped row's index, sets the relation values, highlights the row and launches
		// the next screen; the return stops the search after the first match.
		for (int i = 0; i < relationLayouts.length; i++)
		{
			if(view ==relationLayouts[i])
			{
			String vi = relationNames[i].toString();
			
			if(vi.equalsIgnoreCase("mother")){
			relationType="Mother";
			seceltedGender = "Female";
			maritalStatus = "Married";
			}
			else if(vi.equalsIgnoreCase("father")){
				relationType="Father";
				seceltedGender = "Male";
				maritalStatus = "Married";
			}
			else if(vi.equalsIgnoreCase("spouse")){
				relationType="Spouse";
			// The spouse gets the opposite of the incoming gender; anything other than exactly
			// "Male", including null or "", makes the spouse Male.
			if("Male".equals(inputGender))
			{
				seceltedGender="Female";
			}else
			{
				seceltedGender="Male";	
			}
			maritalStatus = "Married";
			}
			else if(vi.equalsIgnoreCase("son")){
				relationType="Son";
				seceltedGender = "Male";
				maritalStatus = "";
			}
			else if(vi.equalsIgnoreCase("daughter")){
				relationType="Daughter";
				seceltedGender = "Female";
				maritalStatus = "";
			}
			else if(vi.equalsIgnoreCase("new born")){
				relationType="Child";
				seceltedGender = "";
				maritalStatus = "";
			}
			else if(vi.equalsIgnoreCase("grandmother")){
				relationType="Grandmother";
				seceltedGender = "Female";
				maritalStatus = "Married";
			}
			
			else if(vi.equalsIgnoreCase("grandfather")){
				relationType="Grandfather";
			    seceltedGender = "Male";
				maritalStatus = "Married";
			}
			
			else if(vi.equalsIgnoreCase("others")){
				relationType="Other";
				seceltedGender = "";
				maritalStatus = "";
			}
			// The selected row gets the filled background and selected text colours, and every
			// other row is reset; txtWord1 is optional in a row, while txtWord and txtLabel are
			// read without a null check.
			int selectedIdd=relationLayouts[i].getId();
			for( int j = 0; j < relationLayouts.length; j++ )
			{
				LinearLayout itemContainer = relationLayouts[j] ;
				
				
			  TypefaceTextView txtWord=(TypefaceTextView)itemContainer.findViewById(R.id.txtWord);
			  TypefaceTextView txtWord1=(TypefaceTextView)itemContainer.findViewById(R.id.txtWord1);
			  TypefaceTextView txtLabel=(TypefaceTextView)itemContainer.findViewById(R.id.txtLabel);
			
			if(itemContainer.getId()==selectedIdd)
			{	
			  itemContainer.setBackgroundResource(R.drawable.submit_button_bg);
			  if(txtWord1!=null)
				  txtWord1.setTextColor(getResources().getColor(R.color.member_relation_text_selected));
			  txtWord.setTextColor(getResources().getColor(R.color.member_relation_text_selected));
			  txtLabel.setTextColor(getResources().getColor(R.color.member_relation_text_selected));
			}
			else
			{
			  itemContainer.setBackgroundColor(Color.parseColor("#00000000"));
			  if(txtWord1!=null)
				  txtWord1.setTextColor(getResources().getColor(R.color.member_relation_text_default));
			  txtWord.setTextColor(getResources().getColor(R.color.member_relation_text_default));
			  txtLabel.setTextColor(getResources().getColor(R.color.member_relation_text_default));
			}
		  }
			// The name and contact values pass through unchanged; relationType, gender and marital
			// status come from the choice made above.
			Intent intent = new Intent( this, AddMemberActivity.class );
			intent.putExtra("action", "AddMember");
			intent.putExtra("type", "Manually");
			intent.putExtra("from", "MemberRelation");
			intent.putExtra("strEmailId", email);
			intent.putExtra("strPhoneNo", phoneNo);
			intent.putExtra("strRelationType", relationType);
			intent.putExtra("strFirstName", firstName);
			intent.putExtra("strMiddleName", middleName);
			intent.putExtra("strLastName", lastName);
			intent.putExtra("strGender", seceltedGender);
			intent.putExtra("strMarritalStatus", maritalStatus);
			// Request code 102 is what onActivityResult matches to finish this screen.
			startActivityForResult( intent, 102 );
			return;
			}
		}
		}

	}
}
