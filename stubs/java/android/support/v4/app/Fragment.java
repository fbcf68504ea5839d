// Stand-in type for the old support library's Fragment, which Glide 3.7's API names (a Glide.with overload).
// The app uses androidx, so nothing is ever of this type.
package android.support.v4.app;

public class Fragment {
}
