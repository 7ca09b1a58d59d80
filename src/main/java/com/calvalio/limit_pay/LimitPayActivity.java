/*
 * Shows a prompt screen with one submit button. initLayout names the layout resource, initView
 * resolves views by resource name through ResourceUtil, initTitle switches the title bar to its
 * small-logo form with back and close hidden, and initEvent wires the submit click and fills the
 * text. The message field, set from the intent by the generated injector, is shown as HTML when
 * non-empty, else a stock string is shown. Tapping submit calls callback2GamePayClose, and the
 * empty onBackPressed, which never calls super, keeps the back key from closing the screen.
 */
package com.calvalio.limit_pay;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.autopathbase.ChangeQuickRedirect;
import com.calvalio.base.BaseActivity;
import com.base.flotingplot.utils.ResourceUtil;
import com.calvalio.cobbler.patch.PatchProxy;
import com.calvalio.cobbler.patch.PatchProxyResult;

public class LimitPayActivity extends BaseActivity {

    public static ChangeQuickRedirect changeQuickRedirect;

    public TextView contentText;
    public TextView submitButton;
    public ImageView backButton;
    public ImageView closeButton;
    public ImageView logoImage;
    public LinearLayout smallLogoLayout;
    public TextView smallTitleText;

    // injected from the "message" intent extra
    public String message;

    @Override
    public int initLayout() {
        // Each method first asks PatchProxy whether a replacement handles the call; when
        // result.isSupported is true, its result is returned, or the method simply returns, and
        // the body below is skipped.
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 15992, new Class[0], int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        return ResourceUtil.getLayoutId(mContext, "gsc_activity_limit_pay");
    }

    @Override
    public void initView() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 15993, new Class[0], void.class).isSupported) {
            return;
        }
        contentText = findViewById(ResourceUtil.getId(mContext, "tv_gsc_limit_pay"));
        submitButton = findViewById(ResourceUtil.getId(mContext, "tv_gsc_limit_pay_submit"));

        backButton = findViewById(ResourceUtil.getId(mContext, "iv_gs_title_back"));
        closeButton = findViewById(ResourceUtil.getId(mContext, "iv_gs_title_close"));
        logoImage = findViewById(ResourceUtil.getId(mContext, "iv_gs_title_logo"));
        smallLogoLayout = findViewById(ResourceUtil.getId(mContext, "ll_gs_title_logo_small"));
        smallTitleText = findViewById(ResourceUtil.getId(mContext, "tv_gs_title_logo_small"));
    }

    @Override
    public void initTitle() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 15997, new Class[0], void.class).isSupported) {
            return;
        }
        logoImage.setVisibility(View.GONE);
        smallLogoLayout.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.INVISIBLE);
        // setText receives a string resource id looked up by name, so the title text comes from
        // the bundled resources.
        smallTitleText.setText(ResourceUtil.getStringId(mContext, "gsc_string_prompt"));
    }

    @Override
    public void initEvent() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 15994, new Class[0], void.class).isSupported) {
            return;
        }
        submitButton.setOnClickListener(clickListener);
        // initData writes into contentText, so it depends on initView having bound that view
        // first.
        initData();
    }

    public final void initData() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 15995, new Class[0], void.class).isSupported) {
            return;
        }
        // Html.fromHtml lets the injected message carry markup; a null or empty message falls back
        // to the bundled limit-pay string.
        if (!TextUtils.isEmpty(message)) {
            contentText.setText(Html.fromHtml(message));
        } else {
            contentText.setText(ResourceUtil.getStringId(mContext, "gsc_string_limit_pay"));
        }
    }

    @Override
    public void onCustomClicks(View v) {
        if (PatchProxy.proxy(new Object[]{v}, this, changeQuickRedirect, false, 15996, new Class[]{View.class}, void.class).isSupported) {
            return;
        }
        final int id = v.getId();
        // The id is resolved by name at click time, the same lookup initView used for
        // submitButton; clicks on any other view do nothing.
        if (id == ResourceUtil.getId(mContext, "tv_gsc_limit_pay_submit")) {
            callback2GamePayClose();
        }
    }

    @Override
    public void onBackPressed() {

    }
}
