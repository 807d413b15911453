/*
 * Lets the user pick a city and returns it to the calling fragment as the activity result. The
 * full list is read from a bundled "city" JSON asset on a background thread and fed to a
 * letter-indexed adapter. A list header shows the located city, a relocate control and the
 * recently chosen cities kept in CityStore. Picking any city sends a switch request; on success
 * the city is added to CityStore and returned through exitWithResult. The header views must exist
 * before locate() runs, and every delayed status update goes through mLocateHandler, which
 * onDestroy clears.
 */
package com.evrovan.weixintopic.read;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.base.ClickGuard;
import com.evrovan.base.view.dlg.LoadingDialog;
import com.evrovan.base.view.swipeback.SwipeBackActivity;
import com.evrovan.log.Logger;
import com.evrovan.pingback.PingBackProviders;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.read.cache.CityStore;
import com.evrovan.weixintopic.read.adapter.ChooseCityListAdapter;
import com.evrovan.weixintopic.read.entity.CityEntity;
import com.evrovan.weixintopic.read.view.LetterSortView;
import com.evrovan.weixintopic.read.view.LoadingView;
import com.taltevel.common.net.http.request.ResponseCallback;
import com.taltevel.common.net.http.request.Response;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.ToastUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseCityActivity extends SwipeBackActivity {

	public static final String INTENT_KEY_CITY_ENTITY	= "intent_key_city_entity";
	
	/**
	 * Milliseconds for two things: the shortest time the "relocating" text stays up after a manual
	 * relocate, and how long a relocate success or failure status shows before it reverts.
	 */
	private static final long LOCATE_DELAY_DURATION     = 2000;
	
	private ListView mListView                          = null;	
	private LetterSortView mLetterSortView              = null;
	
	private ChooseCityListAdapter mListAdapter          = null;
	
	private TextView mTvCurCity                         = null;	
	private TextView mTvLocatingState                   = null;
	
	private LinearLayout mLlUsuallyChooseCityArea       = null;
	private LinearLayout mLlUsuallyChooseCityContainer  = null;
	
	private LoadingView mLoadingView                    = null;
	
	/**
	 * Null until a locate or a switch succeeds; clicking the current-city text while it is null
	 * does nothing, because switchCity returns early.
	 */
	private CityEntity mCurCityEntity                   = null;
	
	/**
	 * Runs every delayed locate-status update on the main thread; the relocate click and onDestroy
	 * clear it so a pending runnable cannot overwrite newer text or touch views after the activity
	 * ends.
	 */
	private Handler mLocateHandler                      = new Handler();
	
	private LoadingDialog mSwitchCityDialog             = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 		
		setContentView(R.layout.activity_read_choose_city);
		
		initView();
		loadCityData();		
		// Runs after initView because locate writes to mTvLocatingState, which genHeaderView
		// creates.
		locate(false);
		
		LogUploader.sendLog("2", "15");
		UmengStats.onEvent("weixin_local_citypage_show");
	}
	
	/**
	 * Starts the picker through the fragment, so the result goes to that fragment's
	 * onActivityResult; it does nothing when the fragment is not attached to an activity.
	 */
	public static void gotoActivityForResult(NewsFragment fragment, int requestCode) {
		if (fragment == null || fragment.getActivity() == null) return ;
		
		Activity srcActivity = fragment.getActivity();	
		
		Intent intent = new Intent();
		intent.setClass(srcActivity, ChooseCityActivity.class);
		fragment.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		mLocateHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private void initView() {
		TextView tvTitle = (TextView) findViewById(R.id.title_tv);
		tvTitle.setText(R.string.change_city_title);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				exit();
			}
		});
				
		mListView = (ListView) findViewById(R.id.lv_read_choose_city_list);
	
		// Added before setAdapter, so every adapter position is one less than the list position.
		mListView.addHeaderView(genHeaderView());
		
		mListAdapter = new ChooseCityListAdapter(this);
		mListView.setAdapter(mListAdapter);		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CityEntity cityEntity = mListAdapter.getItem(position - 1);// offset by the header view
				switchCity(cityEntity);
				
				LogUploader.sendLog("2", "18");
				UmengStats.onEvent("weixin_local_citypage_allcity");
			}
		});
		
		mLetterSortView = (LetterSortView) findViewById(R.id.lsv_read_choose_city_right_letter);
		mLetterSortView.setOnTouchingLetterChangedListener(
				new LetterSortView.OnTouchingLetterChangedListener() {
					
					@Override
					public void onTouchingLetterChanged(String s) {
						if (mListView == null || mListAdapter == null) return ;
						
						// Only the first character of the touched letter is used. A result of -1
						// means no section starts with it, and the list stays where it is. The
						// adapter position is offset by the header view, as in onItemClick.
						int position = mListAdapter.getPositionForSection(s.charAt(0));
						if (position != -1) {
							mListView.setSelection(position + mListView.getHeaderViewsCount());
						}
					}
					
					@Override
					public void onTouchingEnded() {
						
					}
				});			
		
		mLoadingView = (LoadingView) findViewById(R.id.loadingview_read_list_citys);
		// The list and letter bar stay hidden behind the loading view until showCityData receives
		// the parsed asset data.
		mLetterSortView.setVisibility(View.INVISIBLE);
		mListView.setVisibility(View.INVISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);		
	}
	
	private View genHeaderView() {
		View headerView = LayoutInflater.from(this).inflate(R.layout.adapter_read_choose_city_list_header, null);
		
		mTvCurCity = (TextView) headerView.findViewById(R.id.tv_read_city_list_header_current_city);
		if (mCurCityEntity != null) {
			mTvCurCity.setText(mCurCityEntity.getCity());
		}
		ClickGuard.setGuardedClick(mTvCurCity, new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				switchCity(mCurCityEntity);
			}
		});
		
		mTvLocatingState = (TextView) headerView.findViewById(R.id.tv_read_city_list_header_locate_state);
		mTvLocatingState.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				LogUploader.sendLog("2", "16");
				UmengStats.onEvent("weixin_local_citypage_relocate");

				// Drops any pending delayed result or status reset from an earlier locate, so it
				// cannot overwrite the state of this new request.
				mLocateHandler.removeCallbacksAndMessages(null);
				if (NetworkUtil.isNetworkAvailable(ChooseCityActivity.this)) {
					locate(true);
				} else {
					ToastUtil.show(ChooseCityActivity.this, R.string.network_error_please_retry);
				}				
			}
		});
		
		mLlUsuallyChooseCityArea = (LinearLayout) headerView.findViewById(R.id.ll_read_city_list_header_usually_choosed_city_area);
		mLlUsuallyChooseCityContainer = (LinearLayout) headerView.findViewById(R.id.ll_read_city_list_header_usually_choosed_city);		
		loadUsuallyChoosedCityList();
		
		return headerView;
	}
	
	/**
	 * A manual relocate keeps the "relocating" text up for at least LOCATE_DELAY_DURATION: if the
	 * response comes after 500 ms, the result is posted 1500 ms later; if it comes after 2500 ms,
	 * it is shown at once. The first locate from onCreate shows its result right away.
	 */
	private void locate(final boolean isRelocate) {
		final long startTime = System.currentTimeMillis();		

		mTvLocatingState.setText(getString(R.string.change_city_relocating));
		PingBackProviders.getWeixinTopic().locateCity(this, new ResponseCallback<CityEntity>() {
			@Override
			public void onResponse(final Response<CityEntity> response) {
				if (isRelocate) {
					long curDuration = System.currentTimeMillis() - startTime;
					if (curDuration >= LOCATE_DELAY_DURATION) {
						showLocateResult(response.isSuccess(), response.getData(), true);
					} else {
						mLocateHandler.postDelayed(new Runnable() {
							public void run() {
								showLocateResult(response.isSuccess(), response.getData(), true);
							}
						}, LOCATE_DELAY_DURATION - curDuration);
					}
				} else {
					showLocateResult(response.isSuccess(), response.getData(), false);
				}
			}
		});
	}
	
	/**
	 * On success, the located city replaces the current one. On failure, the header keeps any city
	 * it already shows and only the status text changes. If it shows nothing yet, it gets the grey
	 * "locate failed" text. A manual relocate shows its success or failure status for
	 * LOCATE_DELAY_DURATION before going back to the relocate prompt.
	 */
	private void showLocateResult(boolean isLocateSucc, CityEntity cityEntity, boolean isRelocate) {
		if (isLocateSucc) {
			mCurCityEntity = cityEntity;
			
			mTvCurCity.setText(mCurCityEntity.getCity());
			mTvCurCity.setTextColor(getResources().getColor(R.color.text_383838));
			
			if (isRelocate) {
				mTvLocatingState.setText(getString(R.string.change_city_locate_success));
				
				mLocateHandler.postDelayed(new Runnable() {
					public void run() {
						mTvLocatingState.setText(getString(R.string.change_city_relocate));
					}
				}, LOCATE_DELAY_DURATION);				
			} else {
				mTvLocatingState.setText(getString(R.string.change_city_relocate));						
			}
		} else {
			if (TextUtils.isEmpty(mTvCurCity.getText())) {
				mTvCurCity.setText(getString(R.string.change_city_locate_failed));
				mTvCurCity.setTextColor(getResources().getColor(R.color.text_ababab));
				
				mTvLocatingState.setText(getString(R.string.change_city_relocate));
			} else {
				if (isRelocate) {
					mTvLocatingState.setText(getString(R.string.change_city_locate_failed));
					
					mLocateHandler.postDelayed(new Runnable() {
						public void run() {
							mTvLocatingState.setText(getString(R.string.change_city_relocate));
						}
					}, LOCATE_DELAY_DURATION);				
				} else {
					mTvLocatingState.setText(getString(R.string.change_city_relocate));
				}
			}
		}
	}	

	/**
	 * Returns early on null. The current city changes only after the server confirms the switch. A
	 * failed switch dismisses the dialog, shows a toast and keeps the picker open.
	 */
	private void switchCity(final CityEntity cityEntity) {
		if (cityEntity == null) return ;
		
		showSwitchCityLoadingDialog();
		
		PingBackProviders.getWeixinTopic().requestSwitchCity(this, cityEntity.getId(), 
				new ResponseCallback<Boolean>() {
			@Override
			public void onResponse(Response<Boolean> response) {
				if (response.isSuccess()) {
					Logger.logDebug("switchCity -> success.");
					
					mCurCityEntity = cityEntity;
					addUsuallyChooseCity(cityEntity);
					
					hidenSwitchCityLoadingDialog();
					
					exitWithResult();
				} else {
					hidenSwitchCityLoadingDialog();

					ToastUtil.show(ChooseCityActivity.this, R.string.change_city_switch_failed);
				}
			}
		});
	}
	
	private void showSwitchCityLoadingDialog() {
		if (mSwitchCityDialog == null) {
			// Created once and reused for every later switch.
			mSwitchCityDialog = new LoadingDialog(this, new Handler(), getString(R.string.change_city_hint_switching));
		}
		mSwitchCityDialog.showDialog();
	}
	
	private void hidenSwitchCityLoadingDialog() {
		if (mSwitchCityDialog != null) {
			mSwitchCityDialog.dismissDialog();
		}
	}
	
	/**
	 * Stores the city, then reloads the whole recent list from CityStore, so the header shows
	 * whatever order and contents the store keeps.
	 */
	private void addUsuallyChooseCity(CityEntity cityEntity) {
		if (cityEntity == null) return ;
		
		CityStore.add(cityEntity);
		loadUsuallyChoosedCityList();
	}
	
	/**
	 * A null or empty list hides the whole recent-city area. Otherwise the container is emptied
	 * first so that repeated reloads do not stack duplicates. The first item has its middle
	 * divider hidden.
	 */
	private void showUsuallyChoosedCityList(ArrayList<CityEntity> cityList) {
		if (cityList != null && cityList.size() > 0) {
			mLlUsuallyChooseCityArea.setVisibility(View.VISIBLE);
			mLlUsuallyChooseCityContainer.removeAllViews();
			
			View cityItemView = null;
			for (int i = 0; i < cityList.size(); i++) {
				cityItemView = genUsuallyChoosedCityItemView(cityList.get(i));
				if (cityItemView != null) {
					mLlUsuallyChooseCityContainer.addView(cityItemView);
					
					if (i == 0) {
						cityItemView.findViewById(R.id.view_read_city_item_middle_divider).setVisibility(View.GONE);
					}
				}
			}
		} else {
			mLlUsuallyChooseCityArea.setVisibility(View.GONE);
		}
	}
	
	private View genUsuallyChoosedCityItemView(final CityEntity cityEntity) {
		View cityItemView = null;

		if (cityEntity != null) {
			cityItemView = LayoutInflater.from(this).inflate(R.layout.adapter_read_choose_city_list_item, null, false);
			
			// These rows reuse the full-list item layout, so the letter group title is hidden.
			cityItemView.findViewById(R.id.tv_read_city_item_group_title).setVisibility(View.GONE);
			
			((TextView) cityItemView.findViewById(R.id.tv_read_city_item_column_title)).setText(cityEntity.getCity());
			
			cityItemView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					LogUploader.sendLog("2", "17");
					UmengStats.onEvent("weixin_local_citypage_latecity");
					
					switchCity(cityEntity);
				}
			});
		}

		return cityItemView;
	}
	
	private void loadUsuallyChoosedCityList() {
		// Reads the store off the main thread; onPostExecute then updates the header views on the
		// main thread.
		new AsyncTask<Void, Void, ArrayList<CityEntity>>() {
			protected ArrayList<CityEntity> doInBackground(Void... params) {
				return parseCityData(params);
			};
			
			protected void onPostExecute(ArrayList<CityEntity> result) {
				applyCityData(result);
			};

			protected ArrayList<CityEntity> parseCityData(Void... params) {
				return CityStore.getCities();
			}
			
			protected void applyCityData(ArrayList<CityEntity> cityList) {
				showUsuallyChoosedCityList(cityList);
			}
		}.execute();		
	}
	
	private void loadCityData() {
		new AsyncTask<Void, Void, ArrayList<CityEntity>> () {
			protected ArrayList<CityEntity> doInBackground(Void... params) {
				return parseCityData(params);
			};
			
			protected void onPostExecute(ArrayList<CityEntity> result) {
				applyCityData(result);
			};

			// Returns an empty list when the asset cannot be read or has no "citys" array. If
			// parsing throws partway through, the cities already added are kept and the rest are
			// dropped.
			protected ArrayList<CityEntity> parseCityData(Void... params) {
				ArrayList<CityEntity> cityList = new ArrayList<CityEntity>();
				
				try {
					String cityDataStr = getCityDataFromAssets();
					JSONObject obj = new JSONObject (cityDataStr);
					JSONArray cityArr = obj.optJSONArray("citys");
					if (cityArr != null) {
						int length = cityArr.length();
						for (int i = 0; i < length; i++) {
							cityList.add(CityEntity.PARSER.parse(cityArr.optJSONObject(i)));
						}
					}
				} catch (Exception e) {
					
				}
				
				return cityList;
			}
			
			protected void applyCityData(ArrayList<CityEntity> cityList) {
				showCityData(cityList);
			}
			
		}.execute();
	}
	
	/**
	 * Reads the whole asset into one buffer sized by available() and decodes it as UTF-8. It
	 * returns null if opening or reading fails, which makes the JSONObject constructor in
	 * parseCityData throw. The stream is closed in every case.
	 */
	private String getCityDataFromAssets() {
		String cityStr = null;
		InputStream in = null;
		
		try {
			in = getResources().getAssets().open("city");
			
			int length = in.available();
			byte buffer[] = new byte[length];
			in.read(buffer);
			cityStr = EncodingUtils.getString(buffer, "utf-8");
		} catch (Exception e) {
			
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					
				}
			}
		}
					
		return cityStr;
	}
	
	/**
	 * Swaps the loading view for the list and letter bar even when the list is empty.
	 */
	private void showCityData(ArrayList<CityEntity> cityList) {
		mLetterSortView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.GONE);
		if (mListAdapter != null) {
			mListAdapter.setCityData(cityList);
		}
	}
	
	@Override
	public void onBackPressed() {
		exit();
	}
	
	private void exit() {
		finishWithDefaultAnim();
	}
	
	/**
	 * The city extra and the fragment-index data are added only when a current city exists;
	 * RESULT_OK is set either way.
	 */
	private void exitWithResult(){
		Intent intent = new Intent();
		if(mCurCityEntity !=null){
			intent.putExtra(INTENT_KEY_CITY_ENTITY,mCurCityEntity);
			saveFragmentIndexToIntent(intent);
		}
		setResult(RESULT_OK,intent);
		finishWithDefaultAnim();
	}
}
