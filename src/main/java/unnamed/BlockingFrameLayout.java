/*
 * A frame layout bound to the browser activity that paints itself with a framework color, consumes
 * every touch, and hides the activity's shared content layout whenever a child is added on newer
 * platforms.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvofen.nakedbrowser.NakedBrowserActivity;

public class BlockingFrameLayout extends FrameLayout {
  final NakedBrowserActivity activity;
  
  public BlockingFrameLayout(NakedBrowserActivity browserActivity, Context context) {
    super(context);
    this.activity = browserActivity;
    setBackgroundColor(context.getResources().getColor(17170444));
  }
  
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    super.addView(child, index, params);
    // Only above API 15 is the content layout hidden; on older releases it stays visible beneath
    // the added child.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
      NakedBrowserActivity.contentLayout.setVisibility(View.INVISIBLE);
  }
  
  /**
   * Returning true consumes each touch, so it never reaches the views behind this layout.
   */
  public boolean onTouchEvent(MotionEvent event) {
    return true;
  }
}
