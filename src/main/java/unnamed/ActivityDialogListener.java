/*
 * Forwards a dialog button press to the browser activity's onDialogConfirmed, ignoring which
 * button was pressed and the dialog itself.
 */
package unnamed;

import android.content.DialogInterface;

import com.syvofen.nakedbrowser.NakedBrowserActivity;

public class ActivityDialogListener implements DialogInterface.OnClickListener {
  final NakedBrowserActivity activity;
  
  public ActivityDialogListener(NakedBrowserActivity browserActivity) {
    this.activity = browserActivity;
  }
  
  public void onClick(DialogInterface dialog, int which) {
    this.activity.onDialogConfirmed();
  }
}
