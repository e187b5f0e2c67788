// Stand-in for recyclerview-v7's LinearLayoutManager: RecyclerView here is always a vertical list.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }
}
