/*
 * Handles a tap in the profile photo source dialog by asking AppUtils for camera and external
 * storage read and write permissions with request code 103. It passes a PhotoPermissionListener
 * that keeps the tapped position, so the chosen source can be looked up after the grant.
 */
package com.selsadex.xtremum.view;

import android.Manifest;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.selsadex.model.AppUtils;

final class PhotoSourceClickListener
	implements DialogInterface.OnClickListener
{
	final FamilyMemberProfile profile;
	final ArrayAdapter adapter;

	PhotoSourceClickListener(FamilyMemberProfile profile0,
		ArrayAdapter adapter0)
	{
		this.profile= profile0;
		this.adapter= adapter0;
	}

	@Override
	public final void
	onClick(DialogInterface dialog, int position)
	{
		String permissionsA[]=
		{
			Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
		};
		AppUtils.requestPermissions(profile.getActivity(), permissionsA,
			103,
			new PhotoPermissionListener(this, position));
		return;
	}
}
