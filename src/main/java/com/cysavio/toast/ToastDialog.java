/*
 * Shows a two-button prompt whose title is looked up by string resource name and whose body is
 * plain text. Callers set the title name, content and callbacks before the dialog is shown,
 * because onCreate reads them while building the view. The OK button runs the OK callback. The
 * cancel button and a cancel by back key or outside touch both run the cancel callback. Every path
 * then dismisses the dialog.
 */
package com.cysavio.toast;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cysavio.system.ResUtils;

public class ToastDialog extends Dialog{
	private String titleName;//标题资源名
	private String content;//内容
	private ToastCallback onOK,onCancel;	//是和否的监听回调

	public ToastDialog(Context context) {
		// The theme is found at runtime by its name "toast" through ResUtils rather than by a
		// compiled R constant.
		super(context, ResUtils.getResourseId(context, "style", "toast"));
	}

	/**
	 * Overloads Dialog.setTitle(CharSequence): a String argument selects this version, which only
	 * stores the resource name that onCreate resolves.
	 */
	public void setTitle(String name)
	{
		titleName = name;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public void setClickListeners(ToastCallback ok,ToastCallback cancel)
	{
		this.onOK = ok;
		this.onCancel = cancel;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//设置布局
		setContentView(ResUtils.getResourseId(getContext(), "layout", "zk_prompt"));

		//设置标题和内容
		int id = ResUtils.getResourseId(getContext(), "string", titleName);
		// The title is set from a resource id, so titleName must be the name of a string resource,
		// not the text itself.
		TextView name = findViewById(ResUtils.getResourseId(getContext(), "id", "zk_prompt_title"));
		name.setText(id);
		TextView contentView = findViewById(ResUtils.getResourseId(getContext(), "id", "zk_prompt_content"));
		contentView.setText(content);

		//设置监听
		Button cancel = findViewById(ResUtils.getResourseId(getContext(), "id", "zk_prompt_btn_cancel"));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onCancel != null)
				{
					onCancel.onClick();
				}
				dismiss();
			}
		});
		Button ok = findViewById(ResUtils.getResourseId(getContext(), "id", "zk_prompt_btn_ok"));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onOK != null)
				{
					onOK.onClick();
				}
				dismiss();
			}
		});

		// Fires when the dialog is cancelled rather than answered, which ToastUtils allows through
		// setCancelable and setCanceledOnTouchOutside.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(onCancel != null)
				{
					onCancel.onClick();
				}
				dismiss();
			}
		});
	}
}
