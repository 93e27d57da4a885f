/*
 * Dialog click listener for the ordinal list screen whose handler has an empty body, so a click
 * runs no code of this class.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {
  final OrdinalListActivity activity;

  EmptyDialogClickListener(OrdinalListActivity owner) {
    this.activity = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // dummy
  }

}
