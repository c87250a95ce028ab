package com.selsadex.controller;

import android.app.Dialog;
import android.view.View;

/**
 * Other button of the dialog. It closes the dialog and the splash screen without updating.
 */
public final class SplashScreen$7
  implements View.OnClickListener
{

  final SplashScreen screen;
  final Dialog alertDialog;

  public SplashScreen$7(SplashScreen paramSplashScreen, Dialog paramDialog)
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
