/*
 * Shows a comment editor for the article described by a SourceInfo extra, with a face picker in a
 * PopupWindow that takes the place of the soft keyboard. A global layout listener measures the
 * keyboard height and completes popup opens that onShowFacesClick left pending while the keyboard
 * was still moving. Input is capped by LengthLimitTextWatcher; on submit, emoji characters are
 * stripped and the text is posted through CommentServiceProvider. A successful post returns
 * RESPONSE_CODE_SUBMIT with the text, comment id and topic id. Cancelling returns
 * RESPONSE_CODE_CANCEL with the unfinished text, which the caller can pass back in on the next
 * open.
 */
package com.evrovan.weixintopic.read.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.StatsLogger;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.ClickGuard;
import com.evrovan.base.adapter.EasyListAdapter;
import com.evrovan.base.adapter.EasyViewHolder;
import com.evrovan.base.view.LengthLimitTextWatcher;
import com.evrovan.base.view.dlg.LoadingDialog;
import com.evrovan.log.Logger;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.read.comment.api.CommentServiceProvider;
import com.evrovan.weixintopic.read.comment.event.CommentEvent;
import com.evrovan.weixintopic.read.comment.event.EventBus;
import com.evrovan.weixintopic.read.comment.helper.FaceManager;
import com.evrovan.weixintopic.read.entity.ListItem;
import com.evrovan.weixintopic.read.entity.SourceInfo;
import com.evrovan.weixintopic.read.view.CustomEditText;
import com.taltevel.common.net.http.request.ResponseCallback;
import com.taltevel.common.net.http.request.Response;
import com.taltevel.common.util.ArrayUtil;
import com.taltevel.common.util.KeyboardUtils;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.ToastUtil;

import java.util.List;

public class CommentWriteActivity extends BaseActivity implements
		OnClickListener
{
	/**
	 * 表情的ImageSpan的大小，为一个汉字大小的1.5倍
	 */
	int mImageSpanSize;

	/**
	 * Cap given to LengthLimitTextWatcher; also used for the face-insert check and in the too-long
	 * tip.
	 */
	private static final int EDIT_TEXT_MAX_LENGTH = 2000;
	/**
	 * A face is refused when less than this remains; for example, remain 1 is below 2, so the tip
	 * shows instead.
	 */
	private static final int FACE_VALUE_MAX_LENGTH = 2;

	private View mViewRoot;
	private View mViewWindowRoot;
	private View mViewBlank;
	private View mViewCover;
	private TextView mTvTitle;
	private Button mBtnSubmit;
	private Button mBtnCancel;

	private FaceManager mFaceManager;
	private ImageView mIvInsertFace;
	private PopupWindow mPopWindow;
	private GridView mGvFace;

	private CustomEditText mEdit;

	/**
	 * Set only when the layout listener sees the keyboard, so it keeps the last measured height
	 * after the keyboard hides, and it is 0 before the keyboard first appears.
	 */
	private int mKeyboardHeight;
	private int mPopHeight;
	/**
	 * Stays 0 until initGridViewIfNessesary first fills the grid.
	 */
	private int mMinPopHeight;
	private Handler mHandler = new Handler();

	/**
	 * Written only by the layout listener; the pending flags below are requests that this listener
	 * completes and then clears.
	 */
	private boolean mKeyboardVisable = false;
	private boolean mIsPendingOpen = false;
	private boolean mIsPendingClose = false;
	private boolean mIsPendingOpenWithCover = false;

	private LoadingDialog mLoadingDlg;

	public static final int RESPONSE_CODE_SUBMIT = 1001;// 发布成功
	public static final int RESPONSE_CODE_CANCEL = 1002;// 返回
	public static final String RESPONSE_INTENT_KEY_COMMENT = "unfinish-comment";
	/**
	 * Incoming text to restore; the text going back to the caller uses
	 * RESPONSE_INTENT_KEY_COMMENT.
	 */
	private static final String INTENT_KEY_LAST_UNSUBMIT_COMMENT = "last-unsubmit-comment";

	private long mTopicId;

	public static final String INTENT_KEY_GOTO_COMMENTLIST = "goto_commentlist";
	private static final String INTENT_KEY_SAVE_COMMENT_TEXT = "save-comment-text";
	/**
	 * The three LAST_COMMENT keys are written onto this activity's own intent and returned as the
	 * result data on success.
	 */
	public static final String INTENT_KEY_LAST_COMMENT_TEXT = "last-comment-text";
	public static final String INTENT_KEY_LAST_COMMENT_ID = "last-comment-id";
	public static final String INTENT_KEY_LAST_COMMENT_TOPIC_ID = "last-comment-topic-id";

	public static final String KEY_PARAMS = "params";
	private String title;
	private String url;
	private String mSid;

	/**
	 * The caller gets RESPONSE_CODE_SUBMIT or RESPONSE_CODE_CANCEL in onActivityResult; passing
	 * the earlier unfinished text back in lets the user continue where they left off.
	 */
	public static void gotoActivityForResult(Activity startActivity,
			SourceInfo params, CharSequence userLastUnsubmitComment,
			int requestCode, boolean isFromNovelChapter)
	{
		Intent intent = new Intent(startActivity, CommentWriteActivity.class);
		intent.putExtra(KEY_PARAMS, params);
		intent.putExtra(INTENT_KEY_LAST_UNSUBMIT_COMMENT,
				userLastUnsubmitComment);
		intent.putExtra(INTENT_KEY_GOTO_COMMENTLIST, isFromNovelChapter);
		startActivity.startActivityForResult(intent, requestCode);
		startActivity.overridePendingTransition(R.anim.fade_in, 0); // 淡入
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_comment_write);
		// Order matters: parseIntent writes into views from initView and uses mFaceManager, and
		// the watcher is added last so restored text does not pass through it.
		initView();
		mFaceManager = new FaceManager(this);
		parseIntent();
		initTextWatcher();

	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Runs after onCreate, so text saved at recreation replaces any text taken from the
		// intent.
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null)
		{
			CharSequence text = savedInstanceState
					.getCharSequence(INTENT_KEY_SAVE_COMMENT_TEXT);
			if (!TextUtils.isEmpty(text))
			{
				// Goes through replaceFaces, the same step parseIntent uses for incoming text.
				mEdit.setText(mFaceManager.replaceFaces(text));
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// A PopupWindow still showing when its activity is destroyed leaks its window, so it is
		// closed first.
		if (mPopWindow.isShowing())
		{
			mPopWindow.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Empty text is not saved, which matches the non-empty check on restore.
		if (!TextUtils.isEmpty(mEdit.getText()))
		{
			outState.putCharSequence(INTENT_KEY_SAVE_COMMENT_TEXT,
					mEdit.getText());
		}
	}

	private void initView()
	{
		mViewRoot = findViewById(R.id.ll_read_comment_write_root);
		mViewWindowRoot = findViewById(R.id.ll_read_comment_write_window_root);
		mViewBlank = findViewById(R.id.view_read_comment_write_blank);
		mViewCover = findViewById(R.id.view_read_comment_write_cover);
		mTvTitle = (TextView) findViewById(R.id.tv_read_comment_write_title);
		mEdit = (CustomEditText) findViewById(R.id.edit_read_comment_write);
		mIvInsertFace = (ImageView) findViewById(R.id.iv_read_comment_write_face);
		mBtnCancel = (Button) findViewById(R.id.btn_read_comment_write_cancel);
		mBtnSubmit = (Button) findViewById(R.id.btn_read_comment_write_submit);
		maxMsg = (TextView) findViewById(R.id.maxMsg);
		maxMsg.setText(getString(R.string.read_comment_input_too_long_tip, ""
				+ EDIT_TEXT_MAX_LENGTH));
		maxMsg.setVisibility(View.GONE);

		View popView = getLayoutInflater().inflate(R.layout.pop_comment_face,
				null);
		mGvFace = (GridView) popView.findViewById(R.id.gv_read_comment_face);
		mPopHeight = getResources().getDimensionPixelSize(
				R.dimen.read_comment_inputface_def_height);
		// Starts at the default dimension height; onShowFacesClick resizes it before each open.
		mPopWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
				mPopHeight);
		// One CJK glyph width times 1.5; for example, a 20px glyph gives 30px spans.
		mImageSpanSize = (int) (mEdit.getPaint().measureText("国") * 1.5);

		mEdit.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping into the text closes the face panel so the keyboard can take its place.
				if (mPopWindow.isShowing())
				{
					mPopWindow.dismiss();
				}
			}
		});

		mEdit.setOnBackKeyPressedListener(new CustomEditText.OnBackKeyPressedListener()
		{
			@Override
			public boolean onBackKeyPressed()
			{
				// Returns the cancel result like onCancelClick, but finishes at once without the
				// slide-out animation.
				realExit();
				return true;
			}
		});

		mViewRoot.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						Rect rect = new Rect();
						mViewRoot.getWindowVisibleDisplayFrame(rect);
						int windowHeight = mViewRoot.getRootView().getHeight();
						// Root height minus the visible frame bottom is the height hidden below
						// the window; for example, 1920 - 1100 = 820, which is above 100, so the
						// keyboard counts as shown with height 820.
						int heightDiff = windowHeight - rect.bottom;
						Logger.logDebug("height diff = " + heightDiff);

						// 高度差较大时认为软键盘已弹出
						if (heightDiff > 100)
						{
							mKeyboardVisable = true;
							mKeyboardHeight = heightDiff;

							// Completes an open requested while the keyboard was still coming up,
							// so the panel lands on the keyboard area.
							if (mIsPendingOpen)
							{
								mPopWindow.showAtLocation(mViewRoot,
										Gravity.BOTTOM, 0, 0);
								mIsPendingOpen = false;
							}
						} else
						{
							mKeyboardVisable = false;
							if (mIsPendingClose)
							{
								mPopWindow.dismiss();
								mIsPendingClose = false;
							} else if (mIsPendingOpenWithCover)
							{
								mViewCover.setVisibility(View.VISIBLE);
								mPopWindow.showAtLocation(mViewRoot,
										Gravity.BOTTOM, 0, 0);
								mIsPendingOpenWithCover = false;
							}
						}
					}
				});

		mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				// Every way of closing the popup resets the cover and icon here, so callers do not
				// have to.
				mViewCover.setVisibility(View.GONE);
				mIvInsertFace
						.setImageResource(R.drawable.comment_expression_ic01);
			}
		});

		mViewBlank.setOnClickListener(this);
		mIvInsertFace.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		// Submit is set through ClickGuard, while the other views get this listener directly.
		ClickGuard.setGuardedClick(mBtnSubmit, this);
	}
	private TextView maxMsg;

	private void parseIntent()
	{
		// 初始文章信息
		Intent intent = getIntent();
		SourceInfo params = (SourceInfo) intent
				.getSerializableExtra(KEY_PARAMS);
		// Requires the params extra; the source id and key identify the target, and the title and
		// subtitle are sent with the comment.
		mSid = params.getSource();
		mTopicId = params.getKey();
		title = params.getTitle();
		url = params.getSubtitle();
		CharSequence lastUnsubmitComment = intent
				.getCharSequenceExtra(INTENT_KEY_LAST_UNSUBMIT_COMMENT);

		mTvTitle.setText("写评论");
		// 上次未发布的评论
		if (!TextUtils.isEmpty(lastUnsubmitComment))
		{
			mEdit.setText(mFaceManager.replaceFaces(lastUnsubmitComment));
			// Puts the cursor after the restored text.
			mEdit.setSelection(mEdit.length());
		}

	}

	private void initTextWatcher()
	{
		LengthLimitTextWatcher.LimitListener editCallback = new LengthLimitTextWatcher.LimitListener()
		{
			@Override
			public void onOverLimit()
			{
				tipsTooLong();
			}

			@Override
			public void onUnderLimit()
			{
				maxMsg.setVisibility(View.GONE);
			}
		};
		// Subclassed so every edit also refreshes the submit button; super runs first so the limit
		// callbacks fire.
		mEdit.addTextChangedListener(new LengthLimitTextWatcher(mEdit, EDIT_TEXT_MAX_LENGTH,
				editCallback)
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				super.onTextChanged(s, start, before, count);
				refreshSubmitBtnState();
			}
		});

		// Text set in parseIntent came before the watcher existed, so the button state is set here
		// by hand.
		refreshSubmitBtnState();// 初始状态
	}

	private void refreshSubmitBtnState()
	{
		int len = mEdit.getText().length();
		// Enabled on raw length, so whitespace-only text enables the button and onSubmitClick then
		// rejects it.
		mBtnSubmit.setEnabled(len > 0);
		mBtnSubmit.setTextColor(getResources().getColor(
				len > 0 ? R.color.text_383838 : R.color.text_adadad));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		// While the panel shows, a key press only closes it and is not passed to the superclass.
		if (mPopWindow.isShowing())
		{
			mPopWindow.dismiss();
			handled = false;
		} else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.view_read_comment_write_blank:
			onCancelClick();
			break;

		case R.id.btn_read_comment_write_cancel:
			onCancelClick();
			break;

		case R.id.btn_read_comment_write_submit:
			onSubmitClick();
			break;

		case R.id.iv_read_comment_write_face:
			onShowFacesClick();
			break;

		default:
			break;
		}
	}

	private void onShowFacesClick()
	{
		if (!mPopWindow.isShowing())
		{
			// The grid is filled on first open, which also sets mMinPopHeight used just below.
			initGridViewIfNessesary();
			// For example, keyboard 820 and minimum 600 give 820, so the panel covers the keyboard
			// area exactly; before any keyboard is seen, the minimum is used.
			mPopHeight = Math.max(mKeyboardHeight, mMinPopHeight);
			mPopWindow.setHeight(mPopHeight);
			mViewCover.getLayoutParams().height = mPopHeight;
			mViewCover.requestLayout();

			// The panel fits in the keyboard's space: it shows over a visible keyboard, or the
			// keyboard is raised first and the listener opens the panel.
			if (mPopHeight <= mKeyboardHeight)
			{
				if (mKeyboardVisable)
				{
					mPopWindow
							.showAtLocation(mViewRoot, Gravity.BOTTOM, 0, 0);
				} else
				{
					KeyboardUtils.showSoftInput(this, mEdit);
					mIsPendingOpen = true;
				}
			} else
			{
				// The panel is taller than the keyboard, so it opens with the cover; a visible
				// keyboard is hidden first and the listener finishes the open.
				if (mKeyboardVisable)
				{
					KeyboardUtils.hideSoftInput(this, mEdit);
					mIsPendingOpenWithCover = true;
				} else
				{
					mViewCover.setVisibility(View.VISIBLE);
					mPopWindow
							.showAtLocation(mViewRoot, Gravity.BOTTOM, 0, 0);
				}
			}

			mIvInsertFace.setImageResource(R.drawable.comment_expression_ic02);
		} else
		{
			// Closing the panel switches back to the keyboard.
			mPopWindow.dismiss();
			if (!mKeyboardVisable)
			{
				KeyboardUtils.showSoftInput(this, mEdit);
			}
			mIvInsertFace.setImageResource(R.drawable.comment_expression_ic01);
		}
	}

	private void initGridViewIfNessesary()
	{
		if (mGvFace.getAdapter() == null)
		{
			FaceAdapter faceAdapter = new FaceAdapter(this,
					mFaceManager.getFaces());
			mGvFace.setAdapter(faceAdapter);
			mMinPopHeight = calcMinFaceGridViewHeight();
			Logger.logDebug("softinput, pop min height = " + mMinPopHeight);
		}
	}

	/**
	 * rows = ceil(items / columns), and height = rows*itemHeight + (rows-1)*spacing + padding +
	 * margins. For example, 21 items in 7 columns gives 3 rows, and items of 60 with spacing 10
	 * give 200 before padding. This needs a non-empty face list, uses the first face's bitmap
	 * height for every row, and needs margin layout params.
	 */
	private int calcMinFaceGridViewHeight()
	{
		int rows = 0;
		int itemHeight = mFaceManager.getFaces().get(0).bitmap.getHeight();
		int itemNums = mGvFace.getAdapter().getCount();
		int columns = getResources().getInteger(
				R.integer.read_comment_face_columns_count);

		rows = itemNums / columns;
		if (itemNums % columns > 0)
		{
			rows++;
		}

		int spacing = getResources().getDimensionPixelSize(
				R.dimen.read_comment_inputface_grid_vertical_spacing);
		int height = rows * itemHeight + (rows - 1) * spacing
				+ mGvFace.getPaddingTop() + mGvFace.getPaddingBottom();
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mGvFace.getLayoutParams();
		height += p.topMargin + p.bottomMargin;
		return height;
	}

	private class FaceAdapter extends EasyListAdapter<FaceManager.FaceEntry>
	{

		public FaceAdapter(Context context, List<FaceManager.FaceEntry> data)
		{
			super(context, data);
		}

		@Override
		protected EasyViewHolder onCreateViewHolder(Context context,
				ViewGroup root, int viewType)
		{
			return new EasyViewHolder(context, root,
					R.layout.adapter_read_comment_face)
			{
				@Override
				public void onBind(final int position)
				{
					final FaceManager.FaceEntry entry = FaceAdapter.this.getItem(position);
					ImageView iv = (ImageView) findView(R.id.iv_comment_face_list);
					iv.setImageBitmap(entry.bitmap);
					iv.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The last cell works as delete instead of inserting a face.
							if (position == FaceAdapter.this.getCount() - 1)// 最后一个位置为删除按钮
							{
								delClickOnEditText();
							} else
							{
								insertFaceIntoEditText(entry);
							}
						}
					});
				}
			};
		}
	}

	private void insertFaceIntoEditText(FaceManager.FaceEntry entry)
	{
		// For example, 1999 used of 2000 leaves 1, so the face is refused and the tip shows.
		int remain = EDIT_TEXT_MAX_LENGTH - LengthLimitTextWatcher.calculateLength(mEdit.getText());
		if (remain < FACE_VALUE_MAX_LENGTH)
		{
			tipsTooLong();
		} else
		{
			ImageSpan span = new ImageSpan(this, entry.bitmap);
			span.getDrawable().setBounds(0, 0, mImageSpanSize, mImageSpanSize);
			SpannableString spanStr = new SpannableString(entry.label);
			// The span covers the whole label, so the text keeps the label characters but draws
			// them as one square image of mImageSpanSize.
			spanStr.setSpan(span, 0, entry.label.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			int start = mEdit.getSelectionStart();
			// Inserts at the cursor when it lies inside the text; with the cursor at the end or no
			// selection (-1), the face is appended.
			if (start >= 0 && start < mEdit.getEditableText().length())
			{
				mEdit.getEditableText().insert(start, spanStr);
			} else
			{
				mEdit.append(spanStr);
			}
		}
	}

	private void tipsTooLong()
	{
		ToastUtil.show(this, getString(R.string.read_comment_input_too_long_tip,
				"" + EDIT_TEXT_MAX_LENGTH));
		maxMsg.setVisibility(View.VISIBLE);
	}

	private void delClickOnEditText()
	{
		int keyCode = KeyEvent.KEYCODE_DEL;
		// A synthetic soft-keyboard DEL press sends deletion through the same path as a keyboard
		// backspace.
		KeyEvent event = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, keyCode,
				0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
		mEdit.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed()
	{
		onCancelClick();
	}

	private void onCancelClick()
	{
		Intent data = new Intent();
		// The unfinished text goes back so the caller can reopen the editor with it.
		data.putExtra(RESPONSE_INTENT_KEY_COMMENT, mEdit.getText());
		setResult(RESPONSE_CODE_CANCEL, data);
		exit();
	}
	private void realExit()
	{
		Intent data = new Intent();
		data.putExtra(RESPONSE_INTENT_KEY_COMMENT, mEdit.getText());
		setResult(RESPONSE_CODE_CANCEL, data);
		doExit();
	}

	private void onSubmitClick()
	{
		// Trimmed before the network check.
		String content = mEdit.getText().toString().trim();
		if (!NetworkUtil.isNetworkAvailable(this))
		{
			ToastUtil.show(this, R.string.comment_no_net);
		} else
		{
			// Filtered text is trimmed again before the empty check, so emoji-only input is
			// refused even with spaces between.
			String filterEmoji = filterEmoji(content).trim();
			if (TextUtils.isEmpty(filterEmoji))
			{
				ToastUtil.show(this,
						R.string.read_comment_submit_failed_no_content);
			} else
			{
				// Sends the filtered text, not the raw input.
				submitComment(mSid, mTopicId, filterEmoji);

				LogUploader.sendLog("4", "9");
			}
		}
	}

	/**
	 * Drops each char equal to one of the three listed high surrogates together with the char
	 * after it, and drops BMP chars in 2600–26FF, 2301–23FF and 2700–27BF; for example, "a☀b"
	 * (U+2600) becomes "ab".
	 */
	public static String filterEmoji(String source)
	{
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < source.length(); i++)
		{
			char codePoint = source.charAt(i);

			if (codePoint != '\ud83c' && codePoint != '\ud83d' && codePoint != '\ud83e')
			{
				if (!(codePoint >= '\u2600' && codePoint <= '\u26ff'
						|| codePoint > '\u2300' && codePoint <= '\u23ff'
						|| codePoint >= '\u2700' && codePoint <= '\u27bf'))
				{
					buf.append(codePoint);
				}
			} else
			{
				// 跳过代理对的低位
				i++;
			}
		}

		return buf.toString();
	}

	private boolean hasFaces(Spannable text)
	{
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		return ArrayUtil.isNotEmpty(spans);
	}

	/**
	 * With the keyboard up, it finishes at once; otherwise the window slides out and finishes when
	 * the animation ends.
	 */
	private void exit()
	{
		if (mKeyboardVisable)
		{
			doExit();
		} else
		{
			Animation outAnim = AnimationUtils.loadAnimation(this,
					R.anim.read_comment_out_to_bottom);
			// Keeps the window at its end position until finish runs.
			outAnim.setFillAfter(true);
			outAnim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					doExit();
				}
			});

			mViewWindowRoot.startAnimation(outAnim);

			if (mPopWindow.isShowing())
			{
				// An animation style is set before dismissing so the panel leaves with an
				// animation as well.
				mPopWindow
						.setAnimationStyle(R.style.ReadCommentGridFaceStyle);
				mPopWindow.dismiss();
			}
		}
	}

	private void doExit()
	{
		
		finish();
		overridePendingTransition(R.anim.fade_in, 0); // 淡入
	}

	@Override
	public void finish()
	{
		super.finish();
		// Hides the keyboard on every path that finishes this activity.
		KeyboardUtils.hideSoftInput(this, mEdit);
	}

	public void submitComment(final String sid, final long topicId,
			final String content)
	{
		showLoadingDlg();

		CommentServiceProvider.getService().submitComment(sid, topicId, content, title,
				url, new ResponseCallback<ListItem>()
				{
					@Override
					public void onResponse(Response<ListItem> response)
					{
						if (response.isSuccess())
						{
							handleSuccess(response);
						} else
						{
							handleFailure(response);
						}
					}

					public void handleSuccess(Response<ListItem> response)
					{
						// A successful response can still be refused by the body, which then goes
						// through the failure path.
						if (response.getBody().isEnabled())
						{
							dismissLoadingDlg();
							ToastUtil.show(CommentWriteActivity.this,
									R.string.comment_submit_success);
							StatsLogger.logWithExtra("4", "7",
									"commentpage_sendcomment_succeed");
							// The result data is this activity's own intent, so it also carries
							// the original extras.
							getIntent().putExtra(INTENT_KEY_LAST_COMMENT_TEXT,
									content);
							getIntent().putExtra(INTENT_KEY_LAST_COMMENT_ID,
									response.getBody().id);
							getIntent()
									.putExtra(INTENT_KEY_LAST_COMMENT_TOPIC_ID,
											topicId);
							setResult(RESPONSE_CODE_SUBMIT, getIntent());
							// Notifies EventBus subscribers, passing the source id.
							EventBus.getInstance().post(
									new CommentEvent(5, sid));
							doExit();
						} else
						{
							handleFailure(response);
						}
					}

					public void handleFailure(Response<ListItem> response)
					{
						dismissLoadingDlg();
						String errorString = getResources().getString(
								R.string.comment_submit_fail);
						// The server's text is preferred when present; otherwise the generic
						// failure string is shown.
						if (response != null && response.getBody() != null
								&& !TextUtils.isEmpty(response.getBody().getText()))
						{
							errorString = response.getBody().getText();
						}
						ToastUtil.show(CommentWriteActivity.this, errorString);
					}
				});
	}

	private void showLoadingDlg()
	{
		if (mLoadingDlg == null)
		{
			mLoadingDlg = new LoadingDialog(this, mHandler, "评论中...");
		}
		mLoadingDlg.showDialog();
	}

	private void dismissLoadingDlg()
	{
		if (mLoadingDlg != null)
		{
			mLoadingDlg.dismissDialog();
			// Cleared so the next submit builds a new dialog.
			mLoadingDlg = null;
		}
	}
}
