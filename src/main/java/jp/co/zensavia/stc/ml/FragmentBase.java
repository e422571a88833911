/*
 * Abstract base for the app's fragments. On attach it casts the host context to StcFragmentProxy,
 * stores it in mProxy for subclasses, and registers itself with the MainActivity singleton.
 * Subclasses must supply both updateToRecyclerView overloads.
 */
package jp.co.zensavia.stc.ml;

import android.app.Fragment;
import android.content.Context;

public abstract class FragmentBase extends Fragment {

    protected StcFragmentProxy mProxy = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // RecyclerViewが動作した時に呼ばれるインターフェース
        mProxy = (StcFragmentProxy)context;
        MainActivity activity = MainActivity.getInstance();
        activity.addFragment( this );
    }

    public abstract void updateToRecyclerView(int index, String id);
    public abstract void updateToRecyclerView(int index, String id, String value);


}
