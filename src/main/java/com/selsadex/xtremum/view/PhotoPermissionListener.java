/*
 * Runs once the requested permissions are granted. It reads the label the user tapped from the
 * dialog adapter at the saved position and starts CircularImageCropperActivity for a result, with
 * that label as the "option" extra and request code 120, which
 * FamilyMemberProfile.onActivityResult handles.
 */
package com.selsadex.xtremum.view;

import android.content.Intent;

import com.selsadex.permission.PermissionFragment;
import com.selsadex.xtremum.controller.CircularImageCropperActivity;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;

final class PhotoPermissionListener
	implements PermissionFragment.PermissionListener
{
	final PhotoSourceClickListener outer;
	final int position;

	PhotoPermissionListener(PhotoSourceClickListener outer, int position0)
	{
		this.outer= outer;
		this.position= position0;
	}

	@Override
	public final void onPermissionsGranted()
	{
		String option= (String)outer.adapter.getItem(position);
		Intent intent= new Intent((MyFamilyMemberMasterActivity)
			outer.profile.getActivity(), CircularImageCropperActivity.class);
		intent.putExtra("option", option);
		outer.profile.startActivityForResult(intent, 120);
		return;
	}
}
