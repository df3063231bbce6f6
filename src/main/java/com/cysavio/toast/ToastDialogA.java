/*
 * Shows a one-button prompt with its own layout and view ids: the title comes from a string
 * resource name and the body is plain text. onCreate reads the fields, so the setters must run
 * before show. Both the OK button and a cancel by back key or outside touch run the same OK
 * callback and then dismiss the dialog.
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

//只有一个确定的弹出
public class ToastDialogA extends Dialog{
	private String titleName;//标题资源名
	private String content;//内容
	private ToastCallback onOK;	//确定的监听回调

	public ToastDialogA(Context context) {
		super(context, ResUtils.getResourseId(context, "style", "toast"));
	}

	/**
	 * Overloads Dialog.setTitle(CharSequence): a String argument selects this version, which only
	 * stores the resource name.
	 */
	public void setTitle(String name)
	{
		titleName = name;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public void setClickListener(ToastCallback callback)
	{
		onOK = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//设置布局
		setContentView(ResUtils.getResourseId(getContext(), "layout", "zk_prompt_a"));

		//设置标题和内容
		int id = ResUtils.getResourseId(getContext(), "string", titleName);
		TextView name = findViewById(ResUtils.getResourseId(getContext(), "id", "zk_prompt_title_a"));
		name.setText(id);
		TextView contentView = findViewById(ResUtils.getResourseId(getContext(), "id", "zk_prompt_content_a"));
		contentView.setText(content);

		//设置监听
		Button ok = findViewById(ResUtils.getResourseId(getContext(), "id", "zk_prompt_btn_ok_a"));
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

		// A cancel counts as an acknowledgement, so the caller hears of the close the same way
		// however the user leaves.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(onOK != null)
				{
					onOK.onClick();
				}
				dismiss();
			}
		});
	}
}
