/*
 * Reuses an inflated list-item layout and caches lookups of its child views for adapter-style
 * getView code. get inflates a new layout when convertView is null; otherwise it recovers the
 * holder from the view's tag. Any non-null convertView must therefore have been inflated by this
 * class. getView finds each child id once and caches it in a SparseArray.
 */
package com.base.flotingplot.listview;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;

/**
 * 复用的viewholder
 */
public class ViewHolder {

    public static ChangeQuickRedirect changeQuickRedirect;

    private SparseArray<View> mViews;

    private View mConvertView;

    private int mPosition;

    public ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        this.mPosition = position;
        mViews = new SparseArray<>();
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // The tag links the row view back to its holder, and get depends on it when the view is
        // recycled.
        mConvertView.setTag(this);
    }

    /**
     * 获取ViewHolder
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, convertView, parent, layoutId,
                position}, null, "com.base.flotingplot.listview.ViewHolder", true, 10000183,
                new Class[]{Context.class, View.class, ViewGroup.class, int.class, int.class}, ViewHolder.class);
        if (result.isSupported) {
            return (ViewHolder) result.result;
        }
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder(context, parent, layoutId, position);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled view now shows a different row, so the stored position is overwritten.
            holder.mPosition = position;
        }
        return holder;
    }

    public <T extends View> T getView(int viewId) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{viewId}, this,
                "com.base.flotingplot.listview.ViewHolder", false, 10000184, new Class[]{int.class}, View.class);
        if (result.isSupported) {
            return (T) result.result;
        }
        // An id that is not found caches null, and SparseArray.get returns null for it, so the
        // search is repeated on the next call.
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        // Unchecked cast, so asking for the wrong view type fails with ClassCastException at the
        // caller.
        return (T) view;
    }

    public View getConvertView() {
        return mConvertView;
    }
}
