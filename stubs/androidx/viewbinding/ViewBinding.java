// Stand-in for androidx.viewbinding:viewbinding (the view binding runtime of the Android Gradle plugin,
// which the Maven registry here does not serve): the one interface that generated bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
