/*
 * Stand-in for the publisher base lib's activity: it injects the router's fields, sets the layout
 * from initLayout and runs the init steps in order, and routes clicks to onCustomClicks.
 */
package com.calvalio.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.base.commonlib.callback.CallbackManager;
import com.base.router.launcher.Router;

public abstract class BaseActivity extends Activity {
    public Context mContext;

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCustomClicks(v);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Router.getInstance().inject(this);
        setContentView(initLayout());
        initView();
        initTitle();
        initEvent();
    }

    public abstract int initLayout();

    public abstract void initView();

    public abstract void initTitle();

    public abstract void initEvent();

    public abstract void onCustomClicks(View v);

    /** Closes the screen and tells the game that the payment screen closed. */
    public void callback2GamePayClose() {
        finish();
        CallbackManager.getInstance().getCallback().callback("cb_pay_close", new Bundle());
    }
}
