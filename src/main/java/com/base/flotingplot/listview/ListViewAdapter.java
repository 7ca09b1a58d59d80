/*
 * A null list counts as zero rows, so the ListView never asks getItem or getView for a row. Item
 * ids are simply the row positions, and each row is built by getView before the subclass binds it.
 */
package com.base.flotingplot.listview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用的 ListView 适配器，每行通过 ViewHolder 复用，由子类的 convert 绑定数据
 */
public abstract class ListViewAdapter extends BaseAdapter {

    protected Context mContext;

    protected List mDataList;

    protected int mLayoutId;

    /**
     * The list is kept by reference, so changes to it show after notifyDataSetChanged.
     */
    public ListViewAdapter(Context context, List dataList, int layoutId) {
        this.mContext = context;
        this.mDataList = dataList;
        this.mLayoutId = layoutId;
    }

    @Override
    public int getCount() {
        // A null list gives 0 rows; a 3-element list gives positions 0 to 2.
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id belongs to a position, not to an item, once the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ViewHolder.get receives convertView so a recycled row can be reused instead of inflating
        // mLayoutId again.
        ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mLayoutId, position);
        // convert runs on every call, whether the row was reused or not, so it must set each view
        // it touches.
        convert(holder, getItem(position), position);
        return holder.getConvertView();
    }

    public abstract void convert(ViewHolder holder, Object data, int position);
}
