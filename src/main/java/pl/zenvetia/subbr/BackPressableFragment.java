/*
 * Fragment base whose subclasses must implement a boolean onBackPressed.
 */
package pl.zenvetia.subbr;

import android.support.v4.app.Fragment;

public abstract class BackPressableFragment extends Fragment 
{
	public abstract boolean onBackPressed();
}
