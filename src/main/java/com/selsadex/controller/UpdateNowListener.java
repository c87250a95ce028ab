/*
 * Dismisses the update dialog, finishes the SplashScreen and opens the app's store listing through
 * hostActivity. That activity can still do this because finish() only schedules the activity's
 * end.
 */
package com.selsadex.controller;

import android.app.Dialog;
import android.view.View;

import com.selsadex.model.AppUtils;

public final class UpdateNowListener
  implements View.OnClickListener
{

  final SplashScreen screen;
  final Dialog alertDialog;

  public UpdateNowListener(SplashScreen paramSplashScreen, Dialog paramDialog)
  {
    screen = paramSplashScreen;
    alertDialog = paramDialog;
  }

  @Override
  public final void onClick(View paramView)
  {
    alertDialog.dismiss();
    screen.finish();
    AppUtils.openStoreListing(screen.hostActivity);
  }
}
