/*
 * Binds one story option, held as a JSONObject, to a list row. The option text goes into one
 * TextView, and each entry of its gain_list array becomes an inflated child row under a
 * LinearLayout. convert(Object) only casts and forwards to the JSONObject overload, which does the
 * work. convertTips turns each gain string into dot-prefixed lines. Every method first asks
 * PatchProxy, and when that result reports isSupported it returns without running its own body.
 */
package com.base.flotingplot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;
import com.base.flotingplot.listview.ListViewAdapter;
import com.base.flotingplot.listview.ViewHolder;
import com.base.flotingplot.utils.ResourceUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 前排大图列表，每个 item 的适配器
 */
public class StoryListAdapter extends ListViewAdapter {
    public static ChangeQuickRedirect changeQuickRedirect;

    public StoryListAdapter(Context context, List dataList, int layoutId) {
        super(context, dataList, layoutId);
    }

    @Override
    public void convert(ViewHolder holder, Object data, int position) {
        // Rows must carry JSONObject data; any other type makes the cast below throw a
        // ClassCastException.
        if (PatchProxy.proxy(new Object[]{holder, data, position}, this, "com.base.flotingplot.StoryListAdapter", false, 10000107, new Class[]{ViewHolder.class, Object.class, Integer.TYPE}, Void.TYPE).isSupported) {
            return;
        }
        convert(holder, (JSONObject) data, position);
    }

    public void convert(ViewHolder holder, JSONObject jsonObject, int position) {
        if (PatchProxy.proxy(new Object[]{holder, jsonObject, position}, this, "com.base.flotingplot.StoryListAdapter", false, 10000105, new Class[]{ViewHolder.class, JSONObject.class, Integer.TYPE}, Void.TYPE).isSupported) {
            return;
        }
        TextView textView = holder.getView(ResourceUtil.getId(mContext, "item_option"));
        textView.setText(jsonObject.optString("option", ""));

        LinearLayout linearLayout = holder.getView(ResourceUtil.getId(mContext, "item_gains_layout"));
        // Old gain rows are removed before the empty check. A reused row view whose new option has
        // no gains therefore shows none, rather than the gains of the option it showed before.
        linearLayout.removeAllViews();
        JSONArray jsonArray = jsonObject.optJSONArray("gain_list");
        if (jsonArray == null || jsonArray.length() <= 0) {
            return;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            // Each gain gets a fresh inflation with a null parent; its size comes from the params
            // passed to addView below.
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(mContext).inflate(ResourceUtil.getLayoutId(mContext, "umav_item_gain"), null);
            linearLayout.addView(viewGroup, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            TextView textGain = viewGroup.findViewById(ResourceUtil.getId(mContext, "item_gain"));
            textGain.setText(convertTips(jsonArray.optString(i)));
            // 列表的最后一个 item 不显示底部分割线
            View lineView = viewGroup.findViewById(ResourceUtil.getId(mContext, "umav_list_line"));
            // With three gains, the divider is visible for i = 0 and 1 and gone for i = 2.
            lineView.setVisibility(i == jsonArray.length() - 1 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 收益文本的每个非空行前加上圆点
     */
    private String convertTips(String content) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{content}, this, "com.base.flotingplot.StoryListAdapter", false, 10000106, new Class[]{String.class}, String.class);
        if (patchProxyResult.isSupported) {
            return (String) patchProxyResult.result;
        }
        // Null or empty content gives an empty string, so no lone dot is shown.
        if (content == null || content.isEmpty()) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        // For example "a\n\nb" splits into "a", "", "b"; the empty line is skipped and the result
        // is "· a\n· b". String.split drops trailing empty strings, so the last element kept is
        // never empty and the text ends without a newline.
        String[] tips = content.split("\n");
        // Content made only of newlines, such as "\n\n", splits into no elements, so the dot is
        // put before the raw content.
        if (tips.length == 0) {
            stringBuilder.append("· ").append(content);
        } else {
            for (int i = 0; i < tips.length; i++) {
                String tip = tips[i];
                if (!tip.isEmpty()) {
                    stringBuilder.append("· ").append(tip);
                    if (i < tips.length - 1) {
                        stringBuilder.append("\n");
                    }
                }
            }
        }
        return stringBuilder.toString();
    }
}
