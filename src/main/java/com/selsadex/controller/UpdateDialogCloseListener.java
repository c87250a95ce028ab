/*
 * Closes the given update dialog and finishes the SplashScreen that showed it. The dialog is
 * dismissed first, then the activity.
 */
package com.selsadex.controller;

import android.app.Dialog;
import android.view.View;

public final class UpdateDialogCloseListener
  implements View.OnClickListener
{

  final SplashScreen screen;
  final Dialog alertDialog;

  public UpdateDialogCloseListener(SplashScreen paramSplashScreen, Dialog paramDialog)
  {
    screen = paramSplashScreen;
    alertDialog = paramDialog;
  }

  @Override
  public final void onClick(View paramView)
  {
    alertDialog.dismiss();
    screen.finish();
  }
}
