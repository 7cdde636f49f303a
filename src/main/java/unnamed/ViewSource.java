/*
 * Abstract view host that reports whether it is active and finds views by id.
 */
package unnamed;

import android.view.View;

public abstract class ViewSource {
    public abstract boolean isActive();

    public abstract View findView(int id);
}
