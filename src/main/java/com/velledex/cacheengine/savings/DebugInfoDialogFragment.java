/*
 * Dialog that shows the caller-supplied text under a fixed title.
 */
package com.velledex.cacheengine.savings;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velledex.resources.AppResources;

public final  class DebugInfoDialogFragment
  extends DialogFragment
{
  private TextView infoView;
  /**
   * Set this before the dialog view is created; onCreateView copies it into the TextView once.
   */
  public String text;
  
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(AppResources.Layout.debug_info_fragment,  container);
    this.infoView = ((TextView)view.findViewById(AppResources.Id.textView));
    // getDialog() is non-null here because the fragment is shown as a dialog.
    getDialog().setTitle("Additional Information");
    
    TextView textView = this.infoView;
    String infoText = this.text;
    textView.setText(infoText);


    return view;
  }
}
