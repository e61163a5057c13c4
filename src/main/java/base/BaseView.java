/*
 * A view contract that only has to give its presenter a Context.
 */
package base;

import android.content.Context;

public interface BaseView {
    Context getContext();
}
