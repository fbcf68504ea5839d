// Stand-in type for the old support library's FragmentActivity, which Glide 3.7's API names (Glide.with
// overloads, and a type test in Glide.with(Context)). The app uses androidx, so nothing is ever of this type.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
