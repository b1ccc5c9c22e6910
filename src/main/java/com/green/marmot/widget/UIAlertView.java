/*
 * A dialog built from one inflated layout with a title line, a content line, and cancel and OK
 * buttons that the caller wires up. init runs from the constructor, so the view fields are looked
 * up before any setter can use them. setCancelable also updates a flag that the root view's click
 * handler reads.
 */
package com.green.marmot.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.green.marmot.R;

public class UIAlertView extends Dialog {
    /**
     * Read by the root view's click handler, and kept in step with the dialog's own cancelable
     * state by setCancelable.
     */
    private boolean cancelable = true;

    private ImageView iv_back;
    private TextView tv_title;
    private TextView tv_content;
    private Button tv_cancel, tv_ok;

    public UIAlertView(Context context) {
        super(context, R.style.loading_dialog);
        init();
    }

    private void init() {
        View view = View.inflate(getContext(),
                R.layout.uialertview_layout, null);
        setContentView(view);
        // A tap on the root layout that no child consumes closes the dialog, but only while
        // cancelable is true.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cancelable) {
                    dismiss();
                }
            }
        });

        iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back icon closes the dialog even when cancelable is false.
                dismiss();
            }
        });

        tv_content = findViewById(R.id.tv_content);
        tv_title = findViewById(R.id.tv_title);

        tv_cancel = findViewById(R.id.btn_cancel);
        tv_ok = findViewById(R.id.btn_ok);


        getWindow().setWindowAnimations(R.style.DialogInAnimation);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void setCancelable(boolean cancel) {
        this.cancelable = cancel;
        super.setCancelable(cancel);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The text goes into tv_content, while the heading line is set through settopdes instead.
        tv_content.setText(title);
    }

    public void settopdes(String s) {
        tv_title.setText(s);
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the resource id to a string and goes through the CharSequence overload, so this
        // text also lands in tv_content.
        setTitle(getContext().getString(titleId));
    }

    public void setBtn_cancel(View.OnClickListener listener, String text) {
        // A null listener hides the cancel button and ignores text, which leaves a single-button
        // dialog.
        if (listener == null) {
            tv_cancel.setVisibility(View.GONE);
        } else {
            tv_cancel.setVisibility(View.VISIBLE);
            tv_cancel.setOnClickListener(listener);
            tv_cancel.setText(text);
        }
    }

    public void setBtn_ok(View.OnClickListener listener, String text) {
        // Unlike the cancel button, OK is never hidden; a null listener just leaves it with no
        // click handler.
        tv_ok.setOnClickListener(listener);
        tv_ok.setText(text);
    }
}
