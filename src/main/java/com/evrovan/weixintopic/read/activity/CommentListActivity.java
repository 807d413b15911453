/*
 * Hosts a CommentListFrag for the SourceInfo passed in the intent and gives it, through
 * CommentListHost, a CommentSubmitHelper that is created on demand. gotoAct puts the params under
 * CommentWriteActivity.KEY_PARAMS, together with an after-success flag. onCreate builds the
 * fragment on first creation and, after recreation, finds it again by tag. Activity results go to
 * the helper, a successful submit refreshes the fragment, and the helper is released in onDestroy.
 */
package com.evrovan.weixintopic.read.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evrovan.base.BaseActivity;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.read.CommentListHost;
import com.evrovan.weixintopic.read.comment.helper.CommentSubmitHelper;
import com.evrovan.weixintopic.read.entity.SourceInfo;
import com.evrovan.weixintopic.read.frag.CommentListFrag;

public class CommentListActivity extends BaseActivity implements CommentListHost
{
	private CommentSubmitHelper cyCommentController;

	private CommentListFrag commentListFrag;

	public static void gotoAct(Context context, SourceInfo params)
	{
		gotoAct(context, params, false);
	}

	public static void gotoAct(Context context, SourceInfo params,
			boolean isAfterCommentSuccess)
	{
		Bundle bundle = new Bundle();
		// Uses the same key that CommentWriteActivity reads, so one SourceInfo extra works for
		// both screens.
		bundle.putSerializable(CommentWriteActivity.KEY_PARAMS, params);
		bundle.putBoolean("isAfterCommentSuccess", isAfterCommentSuccess);

		Intent intent = new Intent(context, CommentListActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);

	}



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_list);
		// Created here so onActivityResult, which uses the field without a null check, finds it
		// set.
		initCommentController();

		Intent intent = getIntent();
		String tag = CommentListFrag.class.getName();
		// After recreation the fragment manager restores the fragment itself, so it is only looked
		// up by its class-name tag instead of being added a second time.
		if (savedInstanceState == null)
		{
			SourceInfo params = (SourceInfo) intent
					.getSerializableExtra(CommentWriteActivity.KEY_PARAMS);
			boolean isAfterCommentSuccess = intent.getBooleanExtra(
					"isAfterCommentSuccess", false);

			commentListFrag = CommentListFrag.newInstance(params,
					isAfterCommentSuccess);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, commentListFrag, tag)
					.commitAllowingStateLoss();

			// The flag is read once; any later read of this intent sees the default false.
			intent.removeExtra("isAfterCommentSuccess");
		} else
		{
			commentListFrag = (CommentListFrag) getSupportFragmentManager()
					.findFragmentByTag(tag);
		}
	}

	@Override
	public CommentSubmitHelper getCyCommentController()
	{
		initCommentController();
		return cyCommentController;
	}

	private void initCommentController()
	{
		if (cyCommentController == null)
		{
			cyCommentController = new CommentSubmitHelper(this);
		}
	}

	@Override
	public void onSubmitCommentSuccess()
	{
		commentListFrag.refreshCommentAfterSubmit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Every result is forwarded, and the helper decides what to do from the request code.
		cyCommentController
				.handleActivityResult(requestCode, resultCode, data);
	}



	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (cyCommentController != null)
		{
			cyCommentController.release();
		}
	}
}
