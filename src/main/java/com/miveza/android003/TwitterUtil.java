/*
 * Wraps twitter4j OAuth sign-in and status posting for one Activity, keeping the access token in
 * private SharedPreferences so the constructor can rebuild a ready client. Sign-in runs in order:
 * initAuthorize or startAuthorize sets the connection flags, a background task fetches a request
 * token and opens its authorization URL in the browser, and then verifyCheck, given the Intent
 * that returns to the callback URL, trades the verifier for an access token on a second background
 * task. tweet posts through the same client in the background and stores the outcome in
 * mTweetStatus, which callers poll through tweetProcessStatus. The flags and token fields are
 * shared across these calls, and each task's onPostExecute resets them on the UI thread.
 */
package com.miveza.android003;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterUtil {
	/**
	 * Sent as the OAuth callback when the request token is fetched; verifyCheck only accepts
	 * Intent data whose URI string starts with this value.
	 */
	private static final String CALLBACK_URL = "android003://msd_twitter";

	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	/**
	 * Name of the private preferences file; the two keys below hold the token and its secret.
	 */
	private static final String SAVEDATA_PREF_NAME = "msd_twitter_axs_token";
	private static final String SAVEDATA_TOKEN_KEY = "msd_axsToken";
	private static final String SAVEDATA_TOKEN_SECRET = "msd_axsSecret";

	private Context mContext = null;
	private Activity mActivity = null;

	// Twitterインスタンス
	public Twitter mTwitter = null;
	/**
	 * Lives from the request-token fetch until verifyCheck's exchange ends, and is cleared on
	 * success or failure.
	 */
	private RequestToken mReqToken = null;
	private AccessToken mAxsToken = null;

	// 接続処理フラグ
	private boolean bConnecting = false;
	// 接続処理進行ステータス確認の為の変数
	private boolean bVerifyCheck = false;
	/**
	 * True from the start of authorization until the request-token task finishes;
	 * connectionChancel only has effect while it is set.
	 */
	private boolean bConnectingWait = false;
	// 接続キャンセル要求フラグ
	private boolean bConnectionChancel = false;

	// つぶやき処理進行ステータス。0で未実行、1で成功、-1で失敗
	private int mTweetStatus = 0;


	// コンストラクタ
	public TwitterUtil(Activity activity) {
		super();

		mActivity = activity;
		// アプリケーションコンテキストを取得
		mContext = mActivity.getApplicationContext();
		// With a saved token the client is rebuilt and authorized at once, so isTokenEnable is
		// true and tweet can run without a new sign-in.
		if(loadAccessToken()) {
			createTwitterInstance();
			mTwitter.setOAuthAccessToken(mAxsToken);
		}
	}

	// 認証済みのアクセストークンが存在するかどうかのチェック（つまり接続済みかチェック）
	public boolean isTokenEnable() {
		return (mAxsToken != null);
	}

	// 接続処理中かどうかのチェック
	public boolean isConnecting() {
		return bConnecting;
	}

	// 接続ボタン後での接続処理中かどうかのチェック
	public boolean isConnectingWait() {
		return bConnectingWait;
	}

	// 接続処理ストップ
	// 接続ボタン後の接続処理に入っている状態でのみ（その状態の確認はisConnectingWait()で）有効
	public void connectionChancel() {
		if(bConnectingWait) {
			// Only stops the browser from being opened; it is checked once the request-token task
			// finishes.
			bConnectionChancel = true;
		}
	}

	// つぶやき処理が成功したかどうかのチェック
	// 戻り値：0で未実行、1で成功、-1で失敗
	public int tweetProcessStatus() {
		return mTweetStatus;
	}

	// Twitterインスタンス生成
	private void createTwitterInstance() {
		TwitterFactory fac = new TwitterFactory();
		mTwitter = fac.getInstance();
		mTwitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	}

	// アクセストークン保存
	private void saveAccessToken() {
		if(mAxsToken != null) {
			SharedPreferences pref = mContext.getSharedPreferences(SAVEDATA_PREF_NAME, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			editor.putString(SAVEDATA_TOKEN_KEY, mAxsToken.getToken());
			editor.putString(SAVEDATA_TOKEN_SECRET, mAxsToken.getTokenSecret());
			// commit writes synchronously, so the token is stored before this method returns.
			editor.commit();
			Log.d("TwitterUtil", "saveAccessToken()");
		}
	}

	// アクセストークン読み込み
	private boolean loadAccessToken() {
		boolean ret = false;

		SharedPreferences pref = mContext.getSharedPreferences(SAVEDATA_PREF_NAME, Activity.MODE_PRIVATE);
		String token = pref.getString(SAVEDATA_TOKEN_KEY, null);
		String tokenSecret = pref.getString(SAVEDATA_TOKEN_SECRET, null);

		// Both values must be present; if either is missing, mAxsToken keeps its current value and
		// false is returned.
		if(token != null && tokenSecret != null) {
			mAxsToken = new AccessToken(token, tokenSecret);
			Log.d("TwitterUtil", "loadAccessToken() 読み込みOK");
			ret = true;
		} else {
			Log.d("TwitterUtil", "loadAccessToken() 読み込み失敗");
		}


		return ret;
	}

	// 接続開始準備
	public void initAuthorize() {
		// startAuthorize sets these same flags again before running its task, so calling this
		// first only makes isConnecting and isConnectingWait report true earlier.
		bConnectionChancel = false;
		bConnecting = true;
		bConnectingWait = true;
	}

	// 接続開始（アクセストークン取得の為の）
	public void startAuthorize() {
		Log.d("TwitterUtil", "startAuthorize()");
		try {
			AsyncTask<Void, Void, String> startTask = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... voids) {
					String ret = null;
					try {
						// Each attempt makes a new client and drops the in-memory access token, so
						// only the token from this attempt can end up in use.
						createTwitterInstance();
						mAxsToken = null;

						mReqToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
						Log.d("TwitterUtil", "startAuthorize() : doInBackground 成功");
						ret = mReqToken.getAuthorizationURL();
					} catch (TwitterException e) {
						Log.d("TwitterUtil", "startAuthorize() : doInBackground 失敗");
						Log.d("TwitterUtil", e.getMessage());
					}
					return ret;
				}
				@Override
				protected void onPostExecute(String url) {
					// Cleared whatever the result, which closes the window in which
					// connectionChancel has effect.
					bConnectingWait = false;
					if (url != null) {
						// 接続キャンセルが押されているかチェック
						if(!bConnectionChancel) {
							// ブラウザで認証画面を開く
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							mActivity.startActivity(intent);
						}
					} else {
						// On failure all sign-in state is reset so a later attempt starts from
						// nothing.
						bConnecting = false;
						mReqToken = null;
						mAxsToken = null;
						mTwitter = null;
						bConnectionChancel = false;
					}
				}
			};
			bConnectionChancel = false;
			bConnecting = true;
			bConnectingWait = true;
			startTask.execute();
		} catch (Exception e) {
			Log.d("TwitterUtil", "startAuthorize() : AsyncTask作れなかったらしい");
			bConnecting = false;
		}
	}

	// アクセストークン取得処理
	public void verifyCheck(Intent intent) {
		Log.d("TwitterUtil", "verifyCheck() : メソッド呼び出された");
		if (mTwitter != null && mReqToken != null && intent != null &&
			intent.getData() != null && intent.getData().toString().startsWith(CALLBACK_URL)) {
			String verifier = intent.getData().getQueryParameter("oauth_verifier");
			if (verifier == null) {
				Log.d("TwitterUtil", "verifyCheck() : error!! oauth_verifier nothing.");
				mTwitter = null;
				bConnecting = false;
				mReqToken = null;
			} else {
				// Marks the exchange as running so a later call with a non-callback Intent does
				// not reset the client while the task is still in flight.
				bVerifyCheck = true;
				Log.d("TwitterUtil", "verifyCheck() : 認証確認開始");

				try {
					AsyncTask<String, Void, AccessToken> accessTask = new AsyncTask<String, Void, AccessToken>() {
						@Override
						protected AccessToken doInBackground(String... verifiers) {
							AccessToken ret = null;
							try {
								// A TwitterException is swallowed and leaves ret null, which
								// onPostExecute treats as a failed sign-in.
								ret = mTwitter.getOAuthAccessToken(mReqToken, verifiers[0]);
							} catch (TwitterException e) {
							}
							return ret;
						}
						@Override
						protected void onPostExecute(AccessToken accessToken) {
							if (accessToken != null) {
								mAxsToken = accessToken;
								saveAccessToken();
								Log.d("TwitterUtil", "verifyCheck() : 認証成功");
							} else {
								mAxsToken = null;
								mTwitter = null;
								Log.d("TwitterUtil", "verifyCheck() : 認証失敗");
							}
							// Reset on both paths so the next non-callback verifyCheck call can
							// clear leftover state again.
							bVerifyCheck = false;
							mReqToken = null;
							bConnecting = false;
						}
					};
	
					accessTask.execute(verifier);
				} catch (Exception e) {
					Log.d("TwitterUtil", "verifyCheck() : AsyncTask初期化失敗したらしい");
					bVerifyCheck = false;
					mTwitter = null;
					mAxsToken = null;
					bConnecting = false;
					mReqToken = null;
				}
			}
		} else {
			// Any other Intent, such as coming back from the browser without a callback, ends a
			// pending sign-in unless an exchange is running; a stored token keeps the client
			// usable.
			if(!bVerifyCheck) {
				if(!isTokenEnable()) {
					// 認証処理のため、Twitterのwebページに飛んだのに何の連絡もなく戻ってきた場合
					// や、そもそも一度も接続してない場合
					Log.d("TwitterUtil", "verifyCheck() : bVerifyCheckがfalseでトークンないのでmTwitterはnullに");
					mTwitter = null;
				} else {
					// トークンは存在しているので、接続フラグとかだけfalseに
					Log.d("TwitterUtil", "verifyCheck() : トークンは存在してるので、接続フラグとかだけfalseに");
				}
				bConnecting = false;
				mReqToken = null;
			}
		}
	}

	// つぶやき初期化
	public void initTweet() {
		mTweetStatus = 0;
	}

	// つぶやく処理
	public void tweet(String str) {
		// Returns silently, with no change to mTweetStatus, when not signed in, when there is no
		// client, or while authorization is in progress.
		if (mAxsToken == null || bConnecting  || mTwitter == null) {
			return;
		}
		try {
			AsyncTask<String, Void, Boolean> tweetTask = new AsyncTask<String, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(String... str) {
					boolean result;
					try {
						mTwitter.updateStatus(str[0]);
						result = true;
					} catch (TwitterException e) {
						Log.d("TwitterUtil", "tweet() : ツイート失敗");
						Log.d("TwitterUtil", e.getMessage());
						// The early return yields false, so onPostExecute records -1.
						return false;
					}
					Log.d("TwitterUtil", "tweet() : ツイート成功");
					return result;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						// 成功
						mTweetStatus = 1;
					} else {
						// 失敗
						mTweetStatus = -1;
					}
				}
			};

			// Reset before the task starts, so polling sees 0 until onPostExecute stores 1 or -1.
			mTweetStatus = 0;
			tweetTask.execute(str);
		} catch (Exception e) {
			Log.d("TwitterUtil", "tweet() : AsyncTask初期化失敗したらしい");
		}
	}
}
